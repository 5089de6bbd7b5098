/*
 * Values come from OprType at initialization, so callers read them at runtime rather than inlining
 * them.
 */
package kd.hr.hies.common.constant;

import kd.hr.hies.common.enu.OprType;

/**
 * 业务无关的取缓存的key
 */
public interface ImportCacheKeyType {

    String IMPORT = OprType.IMPORT.getValue();

    String EXPORT = OprType.EXPORT.getValue();
}

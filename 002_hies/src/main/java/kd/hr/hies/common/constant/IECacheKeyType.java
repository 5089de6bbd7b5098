/*
 * Literal import and export cache keys. ImportCacheKeyType derives its values from OprType
 * instead.
 */
package kd.hr.hies.common.constant;

/**
 * 业务无关的取缓存的key
 */
public interface IECacheKeyType {

    String IMPORT = "import";

    String EXPORT = "export";
}

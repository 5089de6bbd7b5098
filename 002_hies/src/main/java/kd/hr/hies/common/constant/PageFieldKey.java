/*
 * Its one static method returns nothing: every call throws a NullPointerException with a fixed
 * message.
 */
package kd.hr.hies.common.constant;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 页面缓存使用的key标识
 *
 */
@ExcludeFromJacocoGeneratedReport
public interface PageFieldKey {
    static String pageFieldKey(){
        throw new NullPointerException("pageFieldKey must override");
    }
}

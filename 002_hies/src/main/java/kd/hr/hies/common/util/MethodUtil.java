package kd.hr.hies.common.util;

/**
 * 通用方法
 */
public class MethodUtil {

    /**
     * 服务路由应用：按实体所属应用调用服务；无应用时由模板所在应用处理
     */
    public static String getRouteAppId(String appId) {
        return appId == null || appId.isEmpty() ? "hies" : appId;
    }
}

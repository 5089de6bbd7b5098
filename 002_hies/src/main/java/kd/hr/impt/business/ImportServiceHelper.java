package kd.hr.impt.business;

import kd.bos.permission.api.HasPermOrgResult;

/**
 * 引入引出公共服务
 */
public class ImportServiceHelper {

    /**
     * 实体是否需要加载历史模型插件
     */
    public static boolean needLoadHisModelPlugin(String entityNumber) {
        throw new UnsupportedOperationException("history model");
    }

    /**
     * 当前用户在应用下对实体有权的组织
     */
    public static HasPermOrgResult getEntityHasPermOrg(String entityId, String appPk) {
        return new HasPermOrgResult();
    }
}

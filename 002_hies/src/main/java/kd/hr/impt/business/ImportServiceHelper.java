package kd.hr.impt.business;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 引入引出公共服务
 */
public class ImportServiceHelper {

    /**
     * 实体是否需要加载历史模型插件：有历史版本的实体需要
     */
    public static boolean needLoadHisModelPlugin(String entityNumber) {
        return hasHis(entityNumber);
    }

    /**
     * 实体是否为历史模型：带有 boid 和 iscurrentversion 字段
     */
    public static boolean hasHis(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type != null && type.getProperties().get("iscurrentversion") != null
                && type.getProperties().get("boid") != null;
    }
}

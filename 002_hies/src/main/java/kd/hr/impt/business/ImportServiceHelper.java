package kd.hr.impt.business;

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
}

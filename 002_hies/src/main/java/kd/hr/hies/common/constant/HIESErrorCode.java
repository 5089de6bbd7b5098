/*
 * Error codes kept as three-digit strings, so leading zeros as in 001 are preserved. HIESErrorMsg
 * holds message keys for 900 and 901.
 */
package kd.hr.hies.common.constant;

/**
 * ErrorCode
 */
public interface HIESErrorCode {
    /**
     * 系统异常
     */
    String CODE_001 = "001";

    /**
     * 等待有空余线程超时
     */
    String CODE_900 = "900";
    /**
     * 等待上一个线程池执行完成超时
     */
    String CODE_901 = "901";
    /**
     * CODE_902 has no description, unlike its neighbours in the 900 range.
     */
    String CODE_902 = "902";
    /**
     * 调用二开应用插件失败
     */
    String CODE_903 = "903";
    /**
     * 加密导出需特殊授权,请联系管理员
     */
    String CODE_904 = "904";

    /**
     * 查询权限失败
     */
    String CODE_905 = "905";

    /**
     * 查询有权限的主体字段失败
     */
    String CODE_906 = "906";

    /**
     * 数据登记参考 获取实体集合失败
     */
    String CODE_907 = "907";

    /**
     * 上传文件有敏感词汇
     */
    String CODE_908 = "908";

    /**
     * 执行操作失败请更新执行参数
     */
    String CODE_909 = "909";


    /**
     * 导出数据超过上限
     */
    String CODE_999 = "999";

}

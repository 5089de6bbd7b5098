package kd.hr.hies.common.constant;

/**
 * ErrorMsg
 */
public interface HIESErrorMsg {
    /**
     * 等待线程池执行完成超时
     */
    String MSG_CODE_901 = "waiteThreadPoolFinished_timeout.";
    /**
     * 等待空闲线程超时
     */
    String MSG_CODE_900 = "waiteHasFreePoolThread_timeout.";
}

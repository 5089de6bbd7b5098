/*
 * Task outcomes, each with the string code stored for it and returned by getValue.
 */
package kd.hr.hies.common.enu;

/**
 * 任务结果（hies_taskinfo.result 的取值）
 */
public enum TaskResult {
    SUCCESS("1"),
    FAIL("0");

    private final String value;

    TaskResult(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * The four task states in declaration order, each with the string code stored for it and returned
 * by getValue.
 */
package kd.hr.hies.common.enu;

/**
 * 任务状态（hies_taskinfo.status 的取值）
 */
public enum TaskState {
    WAITING("0"),
    AFOOT("1"),
    FINISHED("2"),
    TERMINATED("3");

    private final String value;

    TaskState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

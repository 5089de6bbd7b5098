/*
 * Holds export error messages in a copy-on-write list, so several threads can append while another
 * iterates it without locking.
 */
package kd.hr.expt.common.dto;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 引出日志
 */
public class ExportLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 系统错误日志，各取数线程都可追加
     */
    private final List<String> errorLogs = new CopyOnWriteArrayList<>();

    public List<String> getErrorLogs() {
        return errorLogs;
    }
}

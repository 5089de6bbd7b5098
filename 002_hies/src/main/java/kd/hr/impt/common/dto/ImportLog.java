/*
 * Collects import error messages per sheet and per bill start row, and is built for concurrent
 * writers.
 */
package kd.hr.impt.common.dto;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 引入日志：按页签、起始行记录错误
 */
public class ImportLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
        // computeIfAbsent is atomic at both levels, so writers for the same sheet and start row
        // share one ImportRowErrorLog; the endIndex of the first write is kept and later ones are
        // ignored.
        rowErrors.computeIfAbsent(sheetName, key -> new ConcurrentHashMap<>())
                .computeIfAbsent(startIndex, key -> new ImportRowErrorLog(startIndex, endIndex))
                .addMsg(msg);
    }
}

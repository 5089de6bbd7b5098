/*
 * Holds the distinct error messages of one bill's row range, in the order first reported.
 */
package kd.hr.impt.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一行（单据）的错误信息
 */
public class ImportRowErrorLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startIndex;
    private final int endIndex;
    private final List<String> msgs = new ArrayList<>();

    public ImportRowErrorLog(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /**
     * Synchronized because the list is a plain ArrayList shared by writers; a repeated message is
     * dropped, so A, B, A keeps A and B.
     */
    public synchronized void addMsg(String msg) {
        if (!msgs.contains(msg)) {
            msgs.add(msg);
        }
    }

    /** 该行的全部错误信息，每条一行 */
    public synchronized String getMsg() {
        // Empty string when no message was added.
        return String.join("\n", msgs);
    }
}

// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.business.service.operatelog;

import java.util.ArrayList;
import java.util.List;

/** The operation log: entries kept in memory. */
public class OperateLogService {
    private static final List<String> LOG = new ArrayList<>();

    public static synchronized void commonWriteLog(String operation, String result, String entity, String appId) {
        LOG.add(appId + "/" + entity + ": " + operation + " - " + result);
    }

    public static synchronized List<String> getLog() { return new ArrayList<>(LOG); }
}

// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.servicehelper.runmode;

import kd.bos.orm.query.QFilter;

/** Run-mode entity blacklist: none here, so the filters stay as given. */
public class RunModeServiceHelper {
    public static QFilter[] getEntityIdBlacklistFilters(QFilter[] filters, String entityIdField) {
        return filters;
    }
}

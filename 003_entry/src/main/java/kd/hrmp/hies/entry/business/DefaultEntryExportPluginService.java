/*
 * Returns a one-element list naming an export plugin class when
 * ImportServiceHelper.needLoadHisModelPlugin accepts the entity id, otherwise null, so callers
 * must check for null before iterating.
 */
package kd.hrmp.hies.entry.business;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.hr.impt.business.ImportServiceHelper;

public class DefaultEntryExportPluginService {

    private static String[] hismodelPlugins = new String[] {"kd.hr.hies.formplugin.HisModelEntryComHRExptPlugin"};

    public static List<String> getDefaultPlugins(String entityId) {
        if(ImportServiceHelper.needLoadHisModelPlugin(entityId)){
            return Arrays.stream(hismodelPlugins).collect(Collectors.toList());
        }
        return null;
    }
}

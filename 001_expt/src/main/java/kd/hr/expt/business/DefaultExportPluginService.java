/*
 * Decides which plugin class names an export loads by default: as soon as ImportServiceHelper says
 * any given entity needs the history-model plugin, that list is returned; empty input gives an
 * empty list, otherwise null.
 */
package kd.hr.expt.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.hr.impt.business.ImportServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 默认加载的插件实现类
 */

public class DefaultExportPluginService {

    private static String[] hismodelPlugins = new String[] {"kd.hr.hies.formplugin.HisModelComHRExptPlugin"};

    public static List<String> getDefaultPlugins(List<String> entitys) {
        if (CollectionUtils.isEmpty(entitys)) {
            return new ArrayList<>(0);
        }
        // 判断是否需要加载历史模型插件
        for (String entity : entitys) {
            // The first entity that needs the plugin ends the loop, so later entities are not
            // checked.
            if (ImportServiceHelper.needLoadHisModelPlugin(entity)) {
                return Arrays.stream(hismodelPlugins).collect(Collectors.toList());
            }
        }
        return null;

    }

}

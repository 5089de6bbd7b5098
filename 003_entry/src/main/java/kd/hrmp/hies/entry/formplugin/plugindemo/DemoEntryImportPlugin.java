/*
 * Import plugin that restricts the template's base-data sheets to one entry and, before
 * validation, reads each row's nested job reference. Any failure during that read is logged and
 * does not stop the loop over rows.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

public class DemoEntryImportPlugin implements HREntryImportPlugin {
    private boolean hasHis = false;
    private static final Log LOGGER = LogFactory.getLog(DemoEntryImportPlugin.class);
    public static final String ENTITY_NAME = "kdtest_hrcs_sampledemo46";
    public static final String UPDATE_ENTITY_FIELD = "kdtest_textfield";

    // 总表的字段标识
    public static final String ENTITY_FIELD = "textfield";
    // 自定义字段字段标识
    public static final String CUS_FIELD = "cusfield";
    // 总表的字段标识中是否控制此字段  Y N
    public static final String CONTROL_FLAG = "controlFlag";

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
    }

    @Override
    public void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {
        // 模板中需要展示的基础资料页签
        Set<String> sets = new HashSet<>();
        // The set holds a single key, so the template gets just that one base-data sheet.
        sets.add("hsasemployee");
        // Hands over a new set on each call.
        args.setDisplayBdSheets(sets);
    }

    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
    }

    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        // Visits every bill row given to the validation step.
        args.getBillDatas().forEach(data -> {
            JSONObject agenu;
            try {
                // Takes hbjm_job and then its agenu value; a missing hbjm_job gives null and the
                // chained get throws, and an agenu that is not a JSON object fails the cast.
                agenu = (JSONObject)data.getData().getJSONObject("hbjm_job").get("agenu");
                // agenu may be absent, so it is checked for null before reading its number.
                if (agenu != null) {
                    agenu.get("number");
                }
            } catch (Exception e) {
                // Catching Exception keeps one bad row from aborting the loop; the error is only
                // logged and the row itself is left unchanged.
                LOGGER.error(e);
            }


        });
    }

}

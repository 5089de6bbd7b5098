/*
 * Export plugin holding only key constants: the total-table field, custom field and control flag,
 * matching DemoEntryImportPlugin's.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

public class DemoEntryExportPlugin implements HREntryExportPlugin {

    // 总表的字段标识
    public static final String ENTITY_FIELD = "textfield";
    // 自定义字段字段标识
    public static final String CUS_FIELD = "cusfield";
    // 总表的字段标识中是否控制此字段  Y N
    public static final String CONTROL_FLAG = "controlFlag";

}

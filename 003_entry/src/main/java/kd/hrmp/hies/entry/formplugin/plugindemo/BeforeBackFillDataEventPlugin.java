/*
 * Before imported rows are back-filled, overwrites the text field in each row's entry entity with
 * a fixed string.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

public class BeforeBackFillDataEventPlugin implements HREntryImportPlugin {

    @Override
    public void beforeBackFillData(BeforeBackFillDataEventArgs args) {
        for (ImportBillData data : args.getRowData()) {
            // Every row must carry an entryentity object; when it is absent this returns null and
            // the put below throws.
            JSONObject fields = data.getData().getJSONObject("entryentity");
            fields.put("textfield", "after edit");
        }

    }

}

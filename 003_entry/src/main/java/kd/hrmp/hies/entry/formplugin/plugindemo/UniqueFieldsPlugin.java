/*
 * Import plugin that, once the import context is initialised, sets a one-element unique-field list
 * holding hsasemployee.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import java.util.ArrayList;
import java.util.List;

import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

public class UniqueFieldsPlugin implements HREntryImportPlugin {
    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // Sized for its single key.
        List<String> list = new ArrayList<>(1);
        list.add("hsasemployee");
        args.setUniqueFields(list);
    }
}

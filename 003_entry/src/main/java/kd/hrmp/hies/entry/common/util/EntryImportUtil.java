/*
 * Helpers for entry import: looking up how a base-data field is matched on import, and sorting
 * fields into single-select and multi-select base-data key sets.
 */
package kd.hrmp.hies.entry.common.util;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.hies.common.constant.BaseInfoFormatConstant;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 分录引入工具
 */
public class EntryImportUtil {

    /**
     * 基础资料字段的引入格式（number、name、number_name、id）：字段上的配置，未配置时为编码
     */
    public static String getF7ImptBaseDataFormat(EntryImportContext importContext, String field) {
        // Only a null value falls back to NUMBER, whether the config map is missing or has no
        // entry for the field. An empty string stored for a field is returned as it is.
        String format = importContext.getF7formatCfg() == null ? null : importContext.getF7formatCfg().get(field);
        return format == null ? BaseInfoFormatConstant.NUMBER : format;
    }

    /**
     * 收集单选、多选基础资料字段的标识
     */
    public static void getAllBDFieldKeys(Collection<IDataEntityProperty> fields, Set<String> baseDataFieldKeys,
                                         Set<String> mulBaseDataFieldKeys) {
        for (IDataEntityProperty field : fields) {
            // The multi-select test comes first, so a field passing both tests goes only into the
            // multi-select set. Other field types are ignored, and the given sets are added to,
            // not cleared.
            if (field instanceof MulBasedataProp) {
                mulBaseDataFieldKeys.add(field.getName());
            } else if (field instanceof BasedataProp) {
                baseDataFieldKeys.add(field.getName());
            }
        }
    }
}

/*
 * Carries the rows about to be written during export, so a plugin handling beforeWriteData can
 * read them or replace them through setRows.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;
import java.util.Map;

import kd.hrmp.hies.entry.core.init.EntryExportContext;

/**
 * 写入数据前事件参数：待写入的行，每行含 obj、rowNum 及 cells（按列标识的 val、seq、style、isNumber）
 */
public class BeforeWriteDataEventArgs extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * The field is transient, so the rows are not serialized with the event. It reads back as null
     * until setRows is called.
     */
    private transient List<Map<String, Object>> rows;

    public BeforeWriteDataEventArgs(EntryExportContext exportContext) {
        super(exportContext);
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}

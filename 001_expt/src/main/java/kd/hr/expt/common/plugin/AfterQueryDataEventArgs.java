/*
 * Holds the export context plus the data read for an export, so an afterQueryData plugin can
 * inspect or replace it. Both lists are plain fields with setters, so a plugin may swap in a new
 * list rather than edit the one it received.
 */
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.expt.common.dto.ExportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 查询数据源后事件参数
 *
 */
@SdkPublic(scriptName = "查询数据源后事件参数")
public class AfterQueryDataEventArgs extends ExportBaseEventArgs {
    private static final long serialVersionUID = 2149435514925113329L;

    private List<DynamicObject> dataList;

    private List<Map<String, Map<Object, DynamicObject>>> queryDataList;

    public AfterQueryDataEventArgs(ExportContext exportData) {
        super(exportData);
    }

    public List<DynamicObject> getDataList(){
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList){
        this.dataList = dataList;
    }

    public List<Map<String, Map<Object, DynamicObject>>> getQueryDataList() {

        return queryDataList;
    }

    public void setQueryDataList(List<Map<String, Map<Object, DynamicObject>>> queryDataList) {

        this.queryDataList = queryDataList;
    }
}

/*
 * Demo plugin for a list export. It changes the confirmation texts, reads the header captions and
 * edits the queried records. Before writing, it gives column 5 of every template row one shared
 * number style and a fixed value. The template rows are a list of maps from column key to a cell
 * map holding "col", "style" and "val" entries.
 */
package kd.hr.expt.formplugin.plugindemo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * 随列表导出插件示例:
 * 1、修改提示信息
 * 2、修改表数据及样式
 */
public class DemoExportByListPlugin extends HRDataBaseList implements HRExportPlugin {

    public static final String ENTITY_NAME = "jnc_course";
    public static final String ENTITY_FIELD = "textfield";
    public static final String CUS_FIELD = "cusfield";
    public static final String CONTROL_FLAG = "controlFlag";


    /**
     * 前置事件，修改提示信息
     */
    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        HRExportPlugin.super.beforeShowConfirmMessage(args);
        // Example: tips "Export 10 rows?" becomes "demoExport 10 rows?" and description "Course"
        // becomes "Coursedemo"; a null tips value yields "demonull".
        args.setTips("demo"+args.getTips());
        args.setEntityNameDesc(args.getEntityNameDesc()+"demo");
    }

    /**
     * 前置，读取表头
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        // Only reads the captions and discards them, so the header is left unchanged.
        args.getFieldCaptions();
    }

    @Override
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
        HRExportPlugin.super.beforeQueryPrimaryKeys(args);
    }

    /**
     * 数据查询完成，修改查询结果
     */
    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        HRExportPlugin.super.afterQueryData(args);

        List<DynamicObject> dataList = args.getDataList();

        for (DynamicObject dynamicObject : dataList) {
            // Edits are made on the list the event args return, so no new list is needed; e.g.
            // number "A01" becomes "A01_777".
            dynamicObject.set("number", dynamicObject.getString("number") + "_777");
            // Property index 1 is addressed by position rather than by name; a value "x" becomes
            // "x_999", and a null value becomes "null_999".
            dynamicObject.set(1,  dynamicObject.get(1) + "_999");
        }
    }

    /**
     * 数据写入前，修改模板数据
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);

        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();

        // An empty row list returns here, because the next step reads row 0.
        if (CollectionUtils.isEmpty(tplDataRows)) {
            return;
        }

        //数据样式生成
        Map<Integer, Map<String, Object>> firstRowDataMap = tplDataRows.get(0);
        // The base style comes only from the cell under key 5 of the first row.
        Map<String, Object> colDataMap = firstRowDataMap.get(5);
        CellStyle oriStyle = (CellStyle)colDataMap.get("style");

        // Built once with precision argument 3, and the same style object is then shared by every
        // matching cell below.
        CellStyle newStyle = args.getSheetStyle().buildNewStyle4DecimalFormat(oriStyle, true, 3);
        //样式重新设置
        for (Map<Integer, Map<String, Object>> tplDataRow : tplDataRows) {
            for (Map.Entry<Integer, Map<String, Object>> integerMapEntry : tplDataRow.entrySet()) {
                Map<String, Object> colMap = integerMapEntry.getValue();
                //修改特定列的样式
                if (colMap.get("col").equals(5)) {
                    colMap.put("style", newStyle);
                    //更换值
                    colMap.put("val", "-111222333.1415");
                }
            }
        }

    }
}

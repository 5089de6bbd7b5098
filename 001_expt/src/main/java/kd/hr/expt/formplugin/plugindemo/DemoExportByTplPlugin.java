/*
 * Template-export demo plugin that adds two columns to the header, renames the queried numbers and
 * overwrites the template's column-2 values. Each header format receives the CONTROL_FLAG and
 * CUS_FIELD field keys, and its following header formats are shifted right by two columns. After
 * the query, each record's number gets "_777" appended. Before writing, every cell whose "col" is
 * 2 is set to "777". DemoDynamicExportByTplPlugin adds this plugin at run time.
 */
package kd.hr.expt.formplugin.plugindemo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

/**
 * 按模板数据插件示例:
 * 1、追加表头
 * 2、修改表数据
 */
public class DemoExportByTplPlugin extends HRDataBaseList implements HRExportPlugin {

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
        // Same text change as the list demo: "demo" goes before the tips and after the entity
        // description.
        args.setTips("demo"+args.getTips());
        args.setEntityNameDesc(args.getEntityNameDesc()+"demo");
    }

    /**
     * 前置，追加表头
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        HRExportPlugin.super.beforeCreateHeaderColumn(args);
        //追加2个表头
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        headerWriterFormats.forEach(x->{
            // Both keys are appended after the format's existing field keys.
            x.getFields().add(CONTROL_FLAG);
            x.getFields().add(CUS_FIELD);
            //动态对表头执行指定偏移
            if(CollectionUtils.isNotEmpty(x.getNext())){
                x.getNext().forEach(n->{
                    // The shift of 2 equals the number of field keys just added; e.g. a following
                    // header that starts at column 4 moves to column 6.
                    n.setStartColNumber(n.getStartColNumber()+2);
                });
            }
        });

    }

    /**
     * 数据查询完成，修改查询结果
     */
    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        HRExportPlugin.super.afterQueryData(args);

        List<DynamicObject> dataList = args.getDataList();

        for (DynamicObject dynamicObject : dataList) {
            // Only the number property changes here; e.g. "C01" becomes "C01_777".
            dynamicObject.set("number", dynamicObject.getString("number") + "_777");
        }
    }

    /**
     * 数据写入前，修改模板数据
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);

        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();

        for (Map<Integer, Map<String, Object>> row : tplDataRows) {
            Iterator<Map.Entry<Integer, Map<String, Object>>> iterator = row.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, Map<String, Object>> next = iterator.next();
                    Map<String, Object> map = next.getValue();
                    // The column is read from the cell map's "col" entry, cast to Integer, rather
                    // than from the entry key.
                    Integer col = (Integer)map.get("col");
                    //替换第2列的值，此时map 是列数据的映射，而非行数据的映射
                    if (col.equals(2)){
                        map.put("val", "777");
                    }
                }
        }

    }
}

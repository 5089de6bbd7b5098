/*
 * Turns the fill colour of every template data cell red just before the export writes it.
 */
package kd.hr.expt.formplugin.plugindemo;

import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;

public class BeforeWriteDataPlugin extends HRDataBaseList implements HRExportPlugin {


    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        args.getTplDataRows().forEach(x->{
            x.forEach((key,val)->{
                CellStyle oriStyle = (CellStyle)val.get("style");
                // For each cell, a new style is built from that cell's original style, its fill
                // colour is set to red, and the cell's "style" entry is replaced with it.
                CellStyle style = args.getSheetStyle().buildNewStyle(oriStyle, true);
                style.setFillForegroundColor( IndexedColors.RED.getIndex());
                val.put("style", style);
            });
        });
    }

}

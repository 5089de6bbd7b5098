/*
 * Redirects a list export to the lc_importtest1 entity, filtered by a value taken from the list's
 * filter panel. Before the confirmation shows, it reads that value, stores it as the extension
 * parameter and switches the form id. It also recounts the matching records for the tips. When
 * primary keys are queried, it turns the same parameter into an enable filter, so the confirmation
 * step must run first.
 */
package kd.hr.expt.formplugin.plugindemo;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 导出其他实体数据插件示例：
 * 按列表过滤值导出 lc_importtest1 的数据
 */
public class ExportOtherEntityDataPlugin extends HRDataBaseList implements HRExportPlugin {

    /**
     * 读取列表过滤值，切换导出实体并重新生成确认提示
     */
    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        FilterContainer filterContainer = view.getControl("filtercontainerap");

        List<FilterKeyValueCollection> filterValueCollection = filterContainer.getCachedFilterValues().getOtherFilterValues().getFilterValueCollection();

        final Object[] val = {null};
        filterValueCollection.forEach(x->{
            // The last filter whose second key/value pair has key "Value" wins. The one-element
            // array lets the lambda assign the value. If no filter matches, val stays null and the
            // parameter becomes the string "null".
            if(x.getFilterKeyValues().get(1).getKey().equals("Value")){
                val[0] = x.getFilterKeyValues().get(1).getValue().get(0);
            }
        });

        args.setExtParams(String.valueOf(val[0]));
        args.setFormId("lc_importtest1");

        //根据参数重新统计总数
        HRBaseServiceHelper helper = new HRBaseServiceHelper("lc_importtest1");
        // The count uses the same enable filter as beforeQueryPrimaryKeys, so the tips report the
        // number of rows that filter selects.
        int count = helper.count("lc_importtest1", new QFilter[]{new QFilter("enable", "=", args.getExtParams())});
        args.setTips(String.format(ResManager.loadKDString("当前操作将引出%1$s张%2$s，确认要继续吗？", HiesExportRes.HRExportPlugin_2.resId(), "hrmp-hies-export"), count, ""));
        args.setEntityNameDesc(ResManager.loadKDString("受控基础资料", HiesExportRes.HRExportPlugin_1.resId(), "hrmp-hies-export"));

    }

    @Override
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
        List<QFilter> list = new LinkedList<>();
        list.add(new QFilter("enable", "=", args.getExtParams()));
        args.setqFilters(list.toArray(new QFilter[0]));

    }
}

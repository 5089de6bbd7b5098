package kd.hr.expt.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.expt.servicehelper.ServiceFactory;

/** The progress form of a running and then finished export task. */
class HRExportProgressPluginTest {

    private static String text(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void showsTheRunningTasksCountsThenTheFinishedTotals() throws Exception {
        DataStore.loadFile("../examples/data/expt-demo.json");
        ListShowParameter list = new ListShowParameter();
        list.setFormId("expt_course");
        ListView listView = new ListView(list, null);
        listView.open();
        Map<String, Object> params = new HashMap<>();
        params.put("taskPkId", 3000000005L);
        params.put("tplpkid", "303");
        params.put("formId", "expt_course");
        params.put("exportModle", "Tpl");
        params.put("exportType", "Filter");
        params.put("isCurrentList", true);
        params.put("pageId", listView.getPageId());
        params.put("requestContext", RequestContext.get());
        params.put("userStartTime", System.currentTimeMillis());
        params.put("opPlugins", HoldingTestPlugin.class.getName());
        String queue = System.setProperty("hr.hies.disableTaskQueue", "false");
        try {
            assertTrue(ServiceFactory.getService(IExportService.class).submitNewTask(params).isSuccess());
            assertTrue(HoldingTestPlugin.HELD.await(10, TimeUnit.SECONDS));

            FormShowParameter p = new FormShowParameter();
            p.setFormId("hies_exportprogress");
            p.setCustomParam("taskPkId", 3000000005L);
            p.setCustomParam("exportFileName", "课程.xlsx");
            FormView progress = new FormView(p, null);
            progress.open();
            assertEquals("正在引出数据… (4/4)", text(progress, "maintitle"));
            assertEquals("99%", text(progress, "progress"));
            assertEquals("课程.xlsx", text(progress, "exportfilename"));
            assertEquals(Boolean.FALSE, progress.visible.get("sucvector"));

            HoldingTestPlugin.RELEASE.countDown();
            long end = System.currentTimeMillis() + 10000;
            while (!"2".equals(BusinessDataServiceHelper.loadSingle(3000000005L, "hies_taskinfo").getString("status"))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            progress.click("btnrefresh");
            assertEquals("引出成功，总计4条数据", text(progress, "maintitle"));
            assertEquals(Boolean.TRUE, progress.visible.get("sucvector"));
            assertEquals(Boolean.FALSE, progress.visible.get("btncancel"));
            assertEquals("#5582F3", progress.controlMetadata.get("exportfilename").get("fc"));
        } finally {
            System.setProperty("hr.hies.disableTaskQueue", queue == null ? "false" : queue);
        }
    }
}

package kd.hr.expt.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.expt.servicehelper.ServiceFactory;
import kd.hr.hies.common.dto.Result;

class ExportServiceImplTest {

    private static final String DEMO = "kd.hr.expt.formplugin.plugindemo.";

    private static Map<String, Object> confirmParams(String opPlugins, String listPlugins) {
        Map<String, Object> params = new HashMap<>();
        params.put("pageId", "page1");
        params.put("opPlugins", opPlugins);
        params.put("listPlugins", listPlugins);
        params.put("displayName", "课程");
        params.put("content", "确认引出？");
        return params;
    }

    @Test
    void confirmMessageCarriesEveryPluginsChanges() {
        Result result = ServiceFactory.getService(IExportService.class)
                .runConfirmPlugin(confirmParams(DEMO + "DemoExportByTplPlugin", DEMO + "DemoExportByListPlugin"));
        assertTrue(result.isSuccess());
        Map<?, ?> data = (Map<?, ?>) result.getData();
        assertEquals("demodemo确认引出？", data.get("content"));
        assertEquals("课程demodemo", data.get("displayName"));
    }

    @Test
    void confirmMessageWithoutPluginsIsUnchanged() {
        Result result = ServiceFactory.getService(IExportService.class).runConfirmPlugin(confirmParams(null, " "));
        Map<?, ?> data = (Map<?, ?>) result.getData();
        assertEquals("确认引出？", data.get("content"));
        assertEquals("课程", data.get("displayName"));
    }

    @Test
    void missingPluginClassGivesCode999() {
        Result result = ServiceFactory.getService(IExportService.class)
                .runConfirmPlugin(confirmParams(DEMO + "NoSuchPlugin", null));
        assertFalse(result.isSuccess());
        assertEquals("999", result.getCode());
    }

    @Test
    void unknownServiceNameThrows() {
        KDBizException e = assertThrows(KDBizException.class, () -> ServiceFactory.getService("INoSuchService"));
        assertTrue(e.getMessage().contains("INoSuchService"));
    }
}

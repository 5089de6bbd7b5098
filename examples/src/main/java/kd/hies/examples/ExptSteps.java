package kd.hies.examples;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.FilterContainer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hies.common.dto.Result;

/**
 * The export part's steps. {"export": {params}} submits an export task as a list page's export
 * operation does: the current view's page id (unless given), the request context, the start time and
 * the task id as a long are added, IExportService.submitNewTask is called through the service
 * dispatcher, and the step waits (at most "wait" seconds, default 30) until the task record is
 * finished or terminated; with "fromConfirm": true the extParam and formId of the last runConfirmPlugin
 * result go on with the task. {"recover": taskId} does the same for IExportService.recoveryTask.
 * {"filter": [[key, [values]], ...]} adds a filter row to the current list's filter panel.
 * The prints: "xlsx:<task id>" the exported file of that task record (every sheet's rows as
 * "row: col=value ..."), "task:<task id>" the task record, "oplog" the operation log.
 */
public class ExptSteps {

    static void register() {
        Runner.STEPS.put("export", s -> {
            JSONObject params = s.getJSONObject("export");
            if (!params.containsKey("pageId") && FormSteps.current != null) {
                params.put("pageId", FormSteps.current.getPageId());
            }
            params.put("requestContext", RequestContext.get());
            params.put("userStartTime", System.currentTimeMillis());
            params.put("taskPkId", params.getLong("taskPkId"));
            if (Boolean.TRUE.equals(params.remove("fromConfirm")) && Runner.last instanceof Result) {
                // what runConfirmPlugin gave back goes on with the task, as the list's export operation does
                Map<?, ?> confirm = (Map<?, ?>) ((Result) Runner.last).getData();
                params.put("extParam", confirm.get("extParam"));
                if (confirm.get("formId") != null) {
                    params.put("formId", confirm.get("formId"));
                }
            }
            submit(params.getLong("taskPkId"), "submitNewTask", params, s);
        });
        Runner.STEPS.put("filter", s -> {
            // a filter row the user entered in the current list's filter panel, as key/value parts
            FilterKeyValueCollection row = new FilterKeyValueCollection();
            for (Object part : s.getJSONArray("filter")) {
                JSONArray kv = (JSONArray) part;
                row.getFilterKeyValues().add(new FilterKeyValue(kv.getString(0), new ArrayList<>(kv.getJSONArray(1))));
            }
            FilterContainer panel = FormSteps.current.getControl("filtercontainerap");
            panel.getCachedFilterValues().getOtherFilterValues().getFilterValueCollection().add(row);
            System.out.println("  filter rows: " + panel.getCachedFilterValues().getOtherFilterValues().getFilterValueCollection().size());
        });
        Runner.STEPS.put("recover", s -> submit(s.getLong("recover"), "recoveryTask", s.getLong("recover"), s));
        Runner.PRINTS.put("xlsx", ExptSteps::xlsx);
        Runner.PRINTS.put("task", ExptSteps::task);
        Runner.PRINTS.put("oplog", arg -> OperateLogService.getLog());
    }

    private static void submit(Long taskId, String method, Object arg, JSONObject step) {
        Runner.last = DispatchServiceHelper.invokeService("kd.hr.expt.servicehelper", "hrcs", "IExportService", method, new Object[]{arg});
        Runner.show(Runner.last);
        long end = System.currentTimeMillis() + 1000L * (step.getInteger("wait") == null ? 30 : step.getInteger("wait"));
        String status = null;
        while (System.currentTimeMillis() < end) {
            status = BusinessDataServiceHelper.loadSingle(taskId, "hies_taskinfo").getString("status");
            if ("2".equals(status) || "3".equals(status)) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        System.out.println("  task " + taskId + " status " + status);
    }

    /** {"print": "task:<id>"}: the task record's state, counts, file and the first line of its error log. */
    static Object task(String taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), "hies_taskinfo");
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new String[]{"status", "result", "totalamount", "sucamount", "failamount", "progress", "downloadfileurl", "pluginrunlog_tag"}) {
            out.put(key, task.get(key));
        }
        String errors = task.getString("systemerrlog_tag");
        out.put("systemerrlog_tag", errors == null ? null : errors.split("\\\\n")[0]);
        return out;
    }

    static Object xlsx(String taskId) {
        String url = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), "hies_taskinfo").getString("downloadfileurl");
        List<String> lines = new ArrayList<>();
        lines.add("file " + url);
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Sheet sheet : wb) {
                lines.add("sheet " + sheet.getSheetName());
                for (Row row : sheet) {
                    StringBuilder text = new StringBuilder("  " + row.getRowNum() + ":");
                    for (Cell cell : row) {
                        text.append(' ').append(cell.getColumnIndex()).append('=').append(formatter.formatCellValue(cell));
                        if (cell.getCellStyle().getFillPattern() != FillPatternType.NO_FILL) {
                            text.append("(fill ").append(IndexedColors.fromInt(cell.getCellStyle().getFillForegroundColor())).append(')');
                        }
                    }
                    lines.add(text.toString());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return String.join("\n", lines);
    }
}

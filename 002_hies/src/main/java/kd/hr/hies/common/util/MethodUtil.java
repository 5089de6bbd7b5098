package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * 通用方法
 */
public class MethodUtil {

    /**
     * 任务在应用缓存中的键：类型_任务id_键，如 "export_100_status"
     */
    public static String getTaskCachePath(String taskId, String oprType, String key) {
        return oprType + "_" + taskId + "_" + key;
    }

    /**
     * 把发起线程的请求上下文（含 traceId）带到当前线程
     */
    public static void syncRequestTraceId(RequestContext rc) {
        if (rc != null && rc != RequestContext.get()) {
            RequestContext.set(rc);
        }
    }

    /**
     * 数组转为可修改的列表；null 得到空列表
     */
    public static <T> List<T> arrayToList(T[] array) {
        if (array == null) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(array));
    }

    /**
     * 模板涉及的全部实体：主实体在前，其后为关联实体
     */
    public static List<String> getTplAllEntitys(DynamicObject tpl) {
        List<String> entitys = new LinkedList<>();
        String main = tpl.getString("entity.id");
        if (StringUtils.isNotEmpty(main)) {
            entitys.add(main);
        }
        DynamicObjectCollection relations = tpl.getDynamicObjectCollection("entityrelation");
        if (relations != null) {
            for (DynamicObject relation : relations) {
                String child = relation.getString("rentity.id");
                if (StringUtils.isNotEmpty(child) && !entitys.contains(child)) {
                    entitys.add(child);
                }
            }
        }
        return entitys;
    }

    /**
     * 当前 JVM 的内存情况（MB）
     */
    public static Object getMemoryConfig() {
        Runtime runtime = Runtime.getRuntime();
        Map<String, Object> map = new HashMap<>(4);
        map.put("maxMemory", runtime.maxMemory() / 1048576);
        map.put("totalMemory", runtime.totalMemory() / 1048576);
        map.put("freeMemory", runtime.freeMemory() / 1048576);
        map.put("processors", runtime.availableProcessors());
        return map;
    }

    /**
     * 按页面参数（FormShowParameter 的 JSON）重新打开页面并恢复页面缓存；列表页面的参数带 billFormId
     */
    public static IFormView recoveryView(String pageJson, Map<String, String> cacheMap) {
        JSONObject json = JSON.parseObject(pageJson);
        FormView view = json.containsKey("billFormId") ? new ListView(json.toJavaObject(ListShowParameter.class), null)
                : new FormView(json.toJavaObject(FormShowParameter.class), null);
        view.open();
        if (cacheMap != null) {
            view.getPageCache().put(cacheMap);
        }
        return view;
    }

    /**
     * 关闭为后台任务重新打开的页面
     */
    public static boolean releaseView(IFormView view) {
        view.close();
        return true;
    }
}

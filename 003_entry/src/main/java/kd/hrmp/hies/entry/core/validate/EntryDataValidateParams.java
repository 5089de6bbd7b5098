/*
 * Shared state given to every validator of one validate run: the starter, the template defaults,
 * the header org values and one BaseDataContainer created with the params.
 */
package kd.hrmp.hies.entry.core.validate;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

/**
 * 校验器共用的参数：引入任务、基础资料容器、模板默认值、组织取值
 */
public class EntryDataValidateParams {

    private final EntryImportStarter importStarter;
    /**
     * One container per params object, and the manager builds one params per run, so all
     * validators and batches share it.
     */
    private final BaseDataContainer baseDataContainer = new BaseDataContainer();
    /** 实体标识 -> {字段: 默认值} */
    private final JSONObject tplFieldDefValue;
    /** 组织字段 -> 组织 id */
    private final Map<String, Object> orgMap;

    public EntryDataValidateParams(EntryImportStarter importStarter, JSONObject tplFieldDefValue, Map<String, Object> orgMap) {
        this.importStarter = importStarter;
        this.tplFieldDefValue = tplFieldDefValue;
        this.orgMap = orgMap;
    }

    public EntryImportStarter getImportStarter() {
        return importStarter;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public JSONObject getTplFieldDefValue() {
        return tplFieldDefValue;
    }

    public Map<String, Object> getOrgMap() {
        return orgMap;
    }

    /**
     * Read through the context on each call, so a change made after the params were built is still
     * seen.
     */
    public boolean isAllowDisableData() {
        return importStarter.getImportContext().isAllowDisableData();
    }
}

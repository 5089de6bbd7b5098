// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.BillParam;

/** Bill parameters by form; a form without configured parameters has none (null). */
public class ParameterHelper {
    private static final Map<String, BillParam> BILL_PARAMS = new ConcurrentHashMap<>();

    public static BillParam getBillParam(String formId) {
        return formId == null ? null : BILL_PARAMS.get(formId);
    }

    public static void setBillParam(String formId, BillParam param) {
        BILL_PARAMS.put(formId, param);
    }
}

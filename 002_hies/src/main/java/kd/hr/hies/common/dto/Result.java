/*
 * Serializable outcome of a service call, holding a success flag, a code, a message and an untyped
 * payload. toString concatenates all four, uses the payload's own toString and prints null for
 * unset values.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;

/**
 * 服务调用结果
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String code;

    private String msg;

    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Result{success=" + success + ", code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}

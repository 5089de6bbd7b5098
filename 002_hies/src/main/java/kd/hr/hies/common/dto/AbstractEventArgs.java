/*
 * Serializable base for plugin event arguments that carries one optional extension parameter
 * string; the no-argument constructor leaves it null until setExtParams is called.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;

/**
 * 引入引出插件事件参数基类
 */
public abstract class AbstractEventArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private String extParams;

    protected AbstractEventArgs() {
    }

    protected AbstractEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}

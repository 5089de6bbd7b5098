/*
 * Serializable set of task fields to write back. Every field is a wrapper type, so null means not
 * set. Counts, cost and progress are stored as Integer but set through int parameters, so once a
 * setter has been called the value cannot be set back to null. status and result hold the enums
 * whose getValue strings are stored.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.Date;

import kd.hr.hies.common.enu.TaskResult;
import kd.hr.hies.common.enu.TaskState;

/**
 * 任务信息：写回 hies_taskinfo 的值，未设置的项保持原值
 */
public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identifies the task record that the other values are written to.
     */
    private Long id;
    private Integer totalamount;
    private Integer sucamount;
    private Integer failamount;
    private Date etime;
    private Integer totalcost;
    private Integer progress;
    private String downloadfileurl;
    private TaskState status;
    private TaskResult result;
    private Date inttime;
    private String performancelog;
    private String systemerrlog;
    private String pluginrunlog;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Integer getTotalamount() { return totalamount; }
    /**
     * The parameter is an int that is autoboxed; passing a null Integer at a call site throws
     * NullPointerException on unboxing.
     */
    public void setTotalamount(int totalamount) { this.totalamount = totalamount; }
    public Integer getSucamount() { return sucamount; }
    public void setSucamount(int sucamount) { this.sucamount = sucamount; }
    public Integer getFailamount() { return failamount; }
    public void setFailamount(int failamount) { this.failamount = failamount; }
    public Date getEtime() { return etime; }
    public void setEtime(Date etime) { this.etime = etime; }
    public Integer getTotalcost() { return totalcost; }
    public void setTotalcost(int totalcost) { this.totalcost = totalcost; }
    public Integer getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public String getDownloadfileurl() { return downloadfileurl; }
    public void setDownloadfileurl(String downloadfileurl) { this.downloadfileurl = downloadfileurl; }
    public TaskState getStatus() { return status; }
    public void setStatus(TaskState status) { this.status = status; }
    public TaskResult getResult() { return result; }
    public void setResult(TaskResult result) { this.result = result; }
    public Date getInttime() { return inttime; }
    public void setInttime(Date inttime) { this.inttime = inttime; }
    public String getPerformancelog() { return performancelog; }
    public void setPerformancelog(String performancelog) { this.performancelog = performancelog; }
    public String getSystemerrlog() { return systemerrlog; }
    public void setSystemerrlog(String systemerrlog) { this.systemerrlog = systemerrlog; }
    public String getPluginrunlog() { return pluginrunlog; }
    public void setPluginrunlog(String pluginrunlog) { this.pluginrunlog = pluginrunlog; }
}

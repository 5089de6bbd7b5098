/*
 * Operation type codes in lowercase: new, update, delete and the combined updateandnew.
 */
package kd.hr.hies.common.constant;

/**
 * 操作类型
 *
 */
public interface OpTypeConstant {
    /**
     * 新增
     */
    String NEW = "new";
    /**
     * 修改
     */
    String UPDATE = "update";
    /**
     * 删除
     */
    String DELETE = "delete";

    String UPDATE_AND_NEW = "updateandnew";
}

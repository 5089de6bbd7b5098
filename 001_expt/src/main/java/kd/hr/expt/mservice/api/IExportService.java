/*
 * Service entry points for submitting an export, rerunning a stored one and running list confirm
 * plug-ins.
 */
package kd.hr.expt.mservice.api;

import java.util.Map;

import kd.hr.hies.common.dto.Result;

/**
 * 引出服务
 */
public interface IExportService {

    Result submitNewTask(Map<String, Object> params);

    Result recoveryTask(Long taskPkid);

    Result runConfirmPlugin(Map<String, Object> mapParam);
}

package kd.hr.expt.common.dto;

import java.io.Serializable;

/**
 * 引出日志
 */
public class ExportLog implements Serializable {

    private static final long serialVersionUID = 1L;
}

package kd.hrmp.hies.entry.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 分录引出工具
 */
public class EntryExportUtil {

    /**
     * 引出文件名（不含扩展名）：模板名，或 表单名_分录名；模板下载用此名，引出时再加时间，如 "名称_20240101120000"
     *
     * @param tplType   模板类型：config 配置的模板，current 当前分录
     * @param formName  表单名称
     * @param entryName 分录名称
     * @param tplName   模板名称
     * @param timeStr   时间文本，为空时取当前时间
     * @param isTplDown 是否模板下载
     */
    public static String getExptFileName(String tplType, String formName, String entryName, String tplName, String timeStr, boolean isTplDown) {
        String name;
        if (StringUtils.isNotBlank(tplName)) {
            name = tplName;
        } else if (StringUtils.isNotBlank(entryName)) {
            name = StringUtils.isNotBlank(formName) ? formName + "_" + entryName : entryName;
        } else {
            name = StringUtils.isNotBlank(formName) ? formName : tplType;
        }
        name = name.replaceAll("[\\\\/:*?\"<>|]", "");
        if (isTplDown) {
            return name;
        }
        return name + "_" + (StringUtils.isNotBlank(timeStr) ? timeStr : new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }
}

/*
 * Sets the must-input and import check values of one template row in the data model; row is the
 * entry row index handed straight to setValue.
 */
package kd.hr.hies.common.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hies.common.constant.TemplateConfConst;

/**
 * 模板工具
 */
public class TemplateUtil {

    public static void setIsMustInputTrue(IDataModel model, int row) {
        model.setValue(TemplateConfConst.FIELD_ISMUSTINPUT, Boolean.TRUE, row);
    }

    public static void setIsMustInputFalse(IDataModel model, int row) {
        model.setValue(TemplateConfConst.FIELD_ISMUSTINPUT, Boolean.FALSE, row);
    }

    public static void setIsImportFalse(IDataModel model, int row) {
        model.setValue(TemplateConfConst.FIELD_ISIMPORT, Boolean.FALSE, row);
    }
}

/*
 * Bundles the texts and ids around a confirmation message so that a beforeShowConfirmMessage
 * plugin can change them.
 */
package kd.hr.expt.common.plugin;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "显示用户提示信息之前事件参数")
public class BeforeShowConfirmMessageEventArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = -2032566082387519975L;

    private String entityNameDesc;

    private String tips;

    private String pageId;

    private String formId;

    /**
     * Built from an extension-parameter string instead of an export context, unlike the other
     * argument classes here; all four text fields stay null until set.
     */
    public BeforeShowConfirmMessageEventArgs(String extParams) {
        super(extParams);
    }

    public String getEntityNameDesc() {
        return entityNameDesc;
    }

    public void setEntityNameDesc(String entityNameDesc) {
        this.entityNameDesc = entityNameDesc;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}

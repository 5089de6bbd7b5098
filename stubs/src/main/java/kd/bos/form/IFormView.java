// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();
    <T extends kd.bos.form.control.Control> T getControl(String key);
    IPageCache getPageCache();
    IFormView getParentView();
    IFormView getView(String pageId);
    FormShowParameter getFormShowParameter();
    String getPageId();
    String getEntityId();
    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    void updateView();
    void updateView(String key);
    void updateView(String key, int row);
    void updateControlMetadata(String key, Map<String, Object> meta);
    void showMessage(String msg);
    void showMessage(String msg, String detail, MessageTypes type);
    void showTipNotification(String msg);
    void showTipNotification(String msg, Integer ms);
    void showErrorNotification(String msg);
    void showFieldTip(FieldTip tip);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
    void showConfirm(String msg, String detail, MessageBoxOptions options, Object types, ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue);
    void showForm(FormShowParameter parameter);
    void download(String url);
    void close();
    void returnDataToParent(Object data);
    void sendFormAction(IFormView view);
    Object invokeOperation(String operateKey);
    void setFormTitle(LocaleString title);
    <T> T getService(Class<T> clazz);
    void createControlIndex(java.util.List<?> items);
}

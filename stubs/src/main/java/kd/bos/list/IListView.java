// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    IListModel getListModel();
}

// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

/** A list page: a form view whose "billlistap" is the list grid. */
public class ListView extends FormView implements IListView {
    public ListView(FormShowParameter p, IFormView parent) { super(p, parent); }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends kd.bos.form.control.Control> T getControl(String key) {
        if ("billlistap".equals(key) && !controls.containsKey(key)) {
            BillList b = new BillList();
            b.setKey(key);
            b.setView(this);
            controls.put(key, b);
        }
        return super.getControl(key);
    }

    @Override
    public IListModel getListModel() { return ((BillList) getControl("billlistap")).getListModel(); }
}

// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/** Base of the form plug-ins: the view sets itself, then calls these events in the host's order. */
public abstract class AbstractFormPlugin implements ClickListener {
    private IFormView view;

    public void setView(IFormView view) { this.view = view; }
    public IFormView getView() { return view; }
    public IDataModel getModel() { return view.getModel(); }
    public IPageCache getPageCache() { return view.getPageCache(); }
    public <T extends Control> T getControl(String key) { return view.getControl(key); }

    public void addClickListeners(String... keys) {
        for (String k : keys) {
            Control c = view.getControl(k);
            if (c != null) c.addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String k : keys) {
            Control c = view.getControl(k);
            if (c instanceof Toolbar && this instanceof ItemClickListener) ((Toolbar) c).addItemClickListener((ItemClickListener) this);
        }
    }

    public void preOpenForm(PreOpenFormEventArgs e) { }
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) { }
    public void initialize() { }
    public void registerListener(EventObject e) { }
    public void getEntityType(GetEntityTypeEventArgs e) { }
    public void onGetControl(OnGetControlArgs e) { }
    public void afterCreateNewData(EventObject e) { }
    public void afterLoadData(EventObject e) { }
    public void afterCopyData(EventObject e) { }
    public void beforeBindData(EventObject e) { }
    public void afterBindData(EventObject e) { }
    public void propertyChanged(PropertyChangedArgs e) { }
    @Override public void beforeClick(BeforeClickEvent e) { }
    @Override public void click(EventObject e) { }
    public void beforeDoOperation(BeforeDoOperationEventArgs e) { }
    public void afterDoOperation(AfterDoOperationEventArgs e) { }
    public void confirmCallBack(MessageBoxClosedEvent e) { }
    public void closedCallBack(ClosedCallBackEvent e) { }
    public void beforeClosed(EventObject e) { }
}

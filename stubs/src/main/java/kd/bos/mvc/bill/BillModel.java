// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.mvc.bill;

import java.util.function.Consumer;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.form.FormDataModel;

/** The model of a bill form. */
public class BillModel extends FormDataModel {
    public BillModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) { super(type, listener); }
}

// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;

public interface IListModel {
    void setNeedKeyFields(boolean need);
    void setListFields(List<String> fields);
    IListDataProvider getProvider();
    void setFilterParameter(FilterParameter parameter);
    int getRealCount();
    int getBillDataCount();
}

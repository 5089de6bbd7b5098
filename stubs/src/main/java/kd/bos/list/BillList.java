// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The grid of a list page: the stored records of the list's entity under the list's filters; selected rows by primary key. */
public class BillList extends AbstractGrid {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListModel listModel = new ListModel();

    /** The list model: fields, filters and counts of the list query. */
    public class ListModel implements IListModel {
        private List<String> listFields;
        private FilterParameter filterParameter;
        private IListDataProvider provider;
        /**
         * The need-key-fields flag is ignored in this stub.
         */
        @Override public void setNeedKeyFields(boolean need) { }
        @Override public void setListFields(List<String> fields) { this.listFields = fields; provider = () -> false; }
        public List<String> getListFields() { return listFields; }
        @Override public IListDataProvider getProvider() { return provider; }
        @Override public void setFilterParameter(FilterParameter p) { this.filterParameter = p; provider = () -> false; }
        /**
         * Both counts rerun the whole primary-key query here, so the real count and the bill count
         * always come out equal.
         */
        @Override public int getRealCount() { return queryBillDataCount(); }
        @Override public int getBillDataCount() { return queryBillDataCount(); }
    }

    public String getEntityId() {
        FormShowParameter p = view.getFormShowParameter();
        return p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
    }

    public IListModel getListModel() { return listModel; }
    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public boolean isSelectedAll() { return state.isSelectAllRows(); }

    /** The head fields of the list's entity. */
    public List<String> getListFields() {
        List<String> out = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(getEntityId()).getProperties()) out.add(p.getName());
        return out;
    }

    /** The list filters of the show parameter. */
    public FilterParameter generalFilterParameter() {
        FormShowParameter p = view.getFormShowParameter();
        ListFilterParameter lf = p instanceof ListShowParameter ? ((ListShowParameter) p).getListFilterParameter() : new ListFilterParameter();
        return new FilterParameter(new ArrayList<>(lf.getQFilters()), lf.getOrderBy());
    }

    private List<Object> primaryKeys() {
        FilterParameter f = listModel.filterParameter != null ? listModel.filterParameter : generalFilterParameter();
        return QueryServiceHelper.queryPrimaryKeys(getEntityId(), f.getQFilters().toArray(new QFilter[0]), f.getOrderBy(), -1);
    }

    public int queryBillDataCount() { return primaryKeys().size(); }

    /** The rows start..start+size of the list. */
    public QueryResult queryBatchData(int start, int size) {
        List<Object> pks = primaryKeys();
        int end = Math.min(pks.size(), start + size);
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityId());
        // Every page reloads all primary keys and slices them: with 10 keys, start 8 and size 5
        // give end 10 and load keys 8 and 9, while start 12 gives an empty page.
        DynamicObject[] rows = start >= end ? new DynamicObject[0] : BusinessDataServiceHelper.load(pks.subList(start, end).toArray(), type);
        DynamicObjectCollection c = new DynamicObjectCollection(type, null);
        c.addAll(Arrays.asList(rows));
        return new QueryResult(c);
    }

    @Override
    public String describe() { return selectedRows.isEmpty() ? "" : "selected=" + selectedRows; }
}

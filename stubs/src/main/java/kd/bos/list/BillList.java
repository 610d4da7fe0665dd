// Stand-in for the platform: BillList.
package kd.bos.list;

public class BillList extends kd.bos.form.control.Control {
    private kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows = new kd.bos.entity.datamodel.ListSelectedRowCollection();

    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public void setSelectedRows(kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows) { this.selectedRows = selectedRows; }

    private String billFormId;

    private kd.bos.orm.query.QFilter filter;

    private String listFilter;

    private String orderBy;

    private int pageRow;

    private kd.bos.entity.filter.FilterParameter queryFilterParameter = new kd.bos.entity.filter.FilterParameter();

    private kd.bos.mvc.list.ListDataProvider listModel;

    private final kd.bos.form.control.AbstractGrid.GridState entryState = new kd.bos.form.control.AbstractGrid.GridState();

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners = new java.util.ArrayList<>();

    private final java.util.List<java.util.function.Consumer<java.util.EventObject>> beforeBindDataListeners = new java.util.ArrayList<>();

    private final java.util.List<java.util.function.Consumer<kd.bos.entity.datamodel.events.BeforePackageDataEvent>> beforePackageDataListeners = new java.util.ArrayList<>();

    private final java.util.List<kd.bos.list.events.CreateListColumnsListener> createListColumnsListeners = new java.util.ArrayList<>();

    private java.util.List<kd.bos.entity.report.CellStyle> cellStyles = new java.util.ArrayList<>();

    /** The entity whose rows the list shows: its own setting, else the form's entity. */
    public String getBillFormId() { return billFormId != null ? billFormId : getView() == null ? null : getView().getEntityId(); }

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    /** The list shows another form's rows (the rows of its entity). */
    public void changeBillFormId(String billFormId) { this.billFormId = billFormId; }

    public void setEntityId(String entityId) { this.billFormId = entityId; }

    /** A filter of the rows for the request that sets it (the next request starts without it: Forms.renew). */
    public void setFilter(kd.bos.orm.query.QFilter filter) { this.filter = filter; }

    public kd.bos.orm.query.QFilter getFilter() { return filter; }

    /** A SQL condition on the list's rows (the entity's table as t1). */
    public void setListFilter(String listFilter) { this.listFilter = listFilter; }

    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }

    public void setPageRow(int pageRow) { this.pageRow = pageRow; }

    public kd.bos.entity.filter.FilterParameter getQueryFilterParameter() { return queryFilterParameter; }

    public void setQueryFilterParameter(kd.bos.entity.filter.FilterParameter queryFilterParameter) { this.queryFilterParameter = queryFilterParameter; }

    public kd.bos.entity.filter.FilterParameter getFilterParameter() { return queryFilterParameter; }

    public kd.bos.form.control.AbstractGrid.GridState getEntryState() { return entryState; }

    private final java.util.List<kd.bos.list.events.ListRowClickListener> rowDoubleClickListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.list.events.ListRowClickListener> rowClickListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.events.PagerClickListener> pagerClickListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> dataBindListeners = new java.util.ArrayList<>();

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener l) { rowClickListeners.add(l); }

    /** A row picked by its id: its number and name are the values of its entity's number and name properties (a bill's: number, name). */
    public static kd.bos.entity.datamodel.ListSelectedRow pickedRow(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object pk) {
        kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(kd.bos.host.Values.coerce(pk, type.getPkType()));
        kd.bos.dataentity.entity.DynamicObject data = type.getTable() == null ? null : kd.bos.host.Orm.loadById(type.getName(), row.getPrimaryKeyValue());
        kd.bos.entity.BasedataEntityType base = type instanceof kd.bos.entity.BasedataEntityType ? (kd.bos.entity.BasedataEntityType) type : null;
        String number = base == null ? "number" : base.getNumberProperty();
        String name = base == null ? "name" : base.getNameProperty();
        if (data != null && number != null && data.containsProperty(number)) {
            row.setNumber(data.getString(number));
        }
        if (data != null && name != null && data.containsProperty(name)) {
            row.setName(data.getString(name));
        }
        return row;
    }

    /** The list control of a form (not the list itself): the rows it shows (id, number, name) and the ones picked. */
    @Override
    public String describe() {
        if (getView() instanceof kd.bos.list.ListView || getBillFormId() == null || kd.bos.host.Registry.entity(getBillFormId()) == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("rows");
        for (kd.bos.dataentity.entity.DynamicObject r : getListModel().getQueryResult().getCollection()) {
            kd.bos.entity.datamodel.ListSelectedRow row = pickedRow(kd.bos.host.Orm.type(getBillFormId()), r.getPkValue());
            sb.append(" [").append(r.getPkValue()).append(' ').append(row.getNumber()).append(' ').append(row.getName()).append(']');
        }
        java.util.List<Object> picked = new java.util.ArrayList<>();
        getSelectedRows().forEach(row -> picked.add(row.getPrimaryKeyValue()));
        return sb.append(picked.isEmpty() ? "" : "; selected " + picked).toString();
    }

    /** The user picks rows of the list control of a form by their ids (a click: its listeners hear listRowClick). */
    public void pick(boolean click, Object... pks) {
        kd.bos.host.Forms.renew(getView());
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(pickedRow(kd.bos.host.Orm.type(getBillFormId()), pk));
        }
        if (click) {
            clickRows(rows);
        } else {
            setSelectedRows(rows);
        }
    }

    /** A click on the rows: they are the selected rows, the first the focused one, and the listeners hear listRowClick. */
    public void clickRows(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        setSelectedRows(rows);
        java.util.List<String> shown = new java.util.ArrayList<>();
        getListModel().getQueryResult().getCollection().forEach(r -> shown.add(String.valueOf(r.getPkValue())));
        entryState.setSelectedRows(rows.stream().mapToInt(r -> shown.indexOf(String.valueOf(r.getPrimaryKeyValue()))).filter(i -> i >= 0).toArray());
        for (kd.bos.list.events.ListRowClickListener l : new java.util.ArrayList<>(rowClickListeners)) {
            l.listRowClick(new kd.bos.list.events.ListRowClickEvent(this, rows));
        }
    }

    public void addPagerClickListener(kd.bos.form.events.PagerClickListener l) { pagerClickListeners.add(l); }

    /** The user goes to another page: the listeners hear pagerClick. */
    public void pagerClick(int pageIndex) {
        setPageIndex(pageIndex);
        for (kd.bos.form.events.PagerClickListener l : new java.util.ArrayList<>(pagerClickListeners)) {
            l.pagerClick(new kd.bos.form.events.PagerClickEvent(this, pageIndex));
        }
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener l) { dataBindListeners.add(l); }

    private final java.util.List<java.util.function.Consumer<kd.bos.form.events.BeforeCreateListDataProviderArgs>> createProviderListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.events.SetFilterListener> setFilterListeners = new java.util.ArrayList<>();

    /** The listener may give the list its own provider of rows. */
    public void addCreateListDataProviderListener(java.util.function.Consumer<kd.bos.form.events.BeforeCreateListDataProviderArgs> l) { createProviderListeners.add(l); }

    /** The list control's listeners may give the list another data provider. */
    public void fireCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) {
        for (java.util.function.Consumer<kd.bos.form.events.BeforeCreateListDataProviderArgs> l : createProviderListeners) {
            l.accept(args);
        }
    }

    /** The listener adds filters each time the rows are read. */
    public void addSetFilterListener(kd.bos.form.events.SetFilterListener l) { setFilterListeners.add(l); }

    public void addListRowDoubleClickListener(kd.bos.list.events.ListRowClickListener l) { rowDoubleClickListeners.add(l); }

    /** A double click on the rows: the listeners hear listRowDoubleClick. */
    public void doubleClickRows(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        setSelectedRows(rows);
        for (kd.bos.list.events.ListRowClickListener l : rowDoubleClickListeners) {
            l.listRowDoubleClick(new kd.bos.list.events.ListRowClickEvent(this, rows));
        }
    }

    private int pageIndex;

    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener l) { hyperClickListeners.add(l); }

    public void addBeforeBindDataListener(java.util.function.Consumer<java.util.EventObject> l) { beforeBindDataListeners.add(l); }

    /** Tells its before-bind-data listeners that the list is about to read its rows (they may set its filter parameter). */
    public void fireBeforeBindData() {
        for (java.util.function.Consumer<java.util.EventObject> l : beforeBindDataListeners) {
            l.accept(new java.util.EventObject(this));
        }
    }

    public void addBeforePackageDataListener(java.util.function.Consumer<kd.bos.entity.datamodel.events.BeforePackageDataEvent> l) { beforePackageDataListeners.add(l); }

    public void addCreateListColumnsListener(kd.bos.list.events.CreateListColumnsListener l) { createListColumnsListeners.add(l); }

    /** The list builds its columns: the listeners may change them. */
    public void fireCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args) {
        for (kd.bos.list.events.CreateListColumnsListener l : new java.util.ArrayList<>(createListColumnsListeners)) {
            l.createListColumns(args);
        }
    }

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> cellStyles) { this.cellStyles = new java.util.ArrayList<>(cellStyles); }

    public java.util.List<kd.bos.entity.report.CellStyle> getCellStyles() { return cellStyles; }

    /** The model of the rows shown: the provider the list read them with. */
    public kd.bos.mvc.list.ListDataProvider getListModel() {
        // the list that is the form reads its rows through the view's provider
        if (getView() instanceof kd.bos.list.ListView && billFormId == null && ((kd.bos.list.ListView) getView()).getProvider() != null) {
            return ((kd.bos.list.ListView) getView()).getProvider();
        }
        if (listModel == null) {
            refreshData();
        }
        return listModel;
    }

    /** The fields the list shows: every field of its entity. */
    public java.util.List<kd.bos.entity.datamodel.ListField> getListFields() {
        // Every property of the entity here, unlike the platform, which gives the fields of the
        // list's own columns.
        java.util.List<kd.bos.entity.datamodel.ListField> fields = new java.util.ArrayList<>();
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : kd.bos.host.Orm.type(getBillFormId()).getProperties()) {
            fields.add(new kd.bos.entity.datamodel.ListField(p.getName()));
        }
        return fields;
    }

    /** Reads the rows again: the list's filters, its filter parameter and its SQL condition, in its order. */
    public void refreshData() {
        if (getView() instanceof kd.bos.list.ListView && billFormId == null && ((kd.bos.list.ListView) getView()).getProvider() != null) {
            // the list that is the form reads its rows again through its view
            ((kd.bos.list.ListView) getView()).refresh();
            return;
        }
        for (java.util.function.Consumer<java.util.EventObject> l : beforeBindDataListeners) {
            l.accept(new java.util.EventObject(this));
        }
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs();
        for (java.util.function.Consumer<kd.bos.form.events.BeforeCreateListDataProviderArgs> l : createProviderListeners) {
            l.accept(providerArgs);
        }
        kd.bos.mvc.list.ListDataProvider p = providerArgs.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider() : providerArgs.getListDataProvider();
        p.setEntityId(getBillFormId());
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        kd.bos.form.events.SetFilterEvent fe = new kd.bos.form.events.SetFilterEvent(this, null);
        for (kd.bos.form.events.SetFilterListener l : setFilterListeners) {
            l.setFilter(fe);
        }
        filters.addAll(fe.getQFilters());
        filters.addAll(fe.getCustomQFilters());
        if (filter != null) {
            filters.add(filter);
        }
        if (queryFilterParameter.getFilter() != null) {
            filters.add(queryFilterParameter.getFilter());
        }
        filters.addAll(queryFilterParameter.getQFilters());
        kd.bos.orm.query.QFilter serializedFilter = null;
        if (listFilter != null && !listFilter.trim().isEmpty()) {
            try {
                // a filter given in its serialized form (QFilter.toSerializedString)
                serializedFilter = kd.bos.orm.query.QFilter.fromSerializedString(listFilter.trim());
            } catch (IllegalArgumentException notSerialized) {
                serializedFilter = null;
            }
        }
        if (serializedFilter != null) {
            filters.add(serializedFilter);
        } else if (listFilter != null && !listFilter.trim().isEmpty()) {
            String table = kd.bos.host.Orm.type(getBillFormId()).getTable();
            java.util.List<Object> ids = kd.bos.db.DB.query(kd.bos.db.DBRoute.basedata, "SELECT t1.fid FROM " + table + " t1 WHERE " + listFilter, null, rs -> {
                java.util.List<Object> l = new java.util.ArrayList<>();
                while (rs.next()) {
                    l.add(rs.getObject(1));
                }
                return l;
            });
            filters.add(new kd.bos.orm.query.QFilter("id", "in", ids));
        }
        p.setQFilters(filters);
        p.setOrderByExpr(orderBy);
        kd.bos.dataentity.entity.DynamicObjectCollection rows = p.getData(0, pageRow);
        for (kd.bos.form.control.events.EntryGridBindDataListener l : dataBindListeners) {
            l.entryGridBindData(new kd.bos.form.control.events.EntryGridBindDataEvent(this, 0));
        }
        for (java.util.function.Consumer<kd.bos.entity.datamodel.events.BeforePackageDataEvent> l : beforePackageDataListeners) {
            l.accept(new kd.bos.entity.datamodel.events.BeforePackageDataEvent(this, rows));
        }
        listModel = p;
    }

    /** Shows the rows again: from the list itself when the list is the form, else from this control's own query. */
    public void refresh() {
        // the list's own list control also when a plugin names the list's entity as its form
        if (getView() instanceof kd.bos.list.ListView && (billFormId == null || "billlistap".equalsIgnoreCase(getKey()) && billFormId.equalsIgnoreCase(getView().getEntityId()))) {
            ((kd.bos.list.ListView) getView()).refresh();
        } else {
            refreshData();
        }
    }

    public void clearSelection() { getSelectedRows().clear(); }

    /** Selects these rows (in place of the selection). */
    public void putSelectedRows(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        kd.bos.entity.datamodel.ListSelectedRowCollection copy = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        copy.addAll(rows);
        getSelectedRows().clear();
        getSelectedRows().addAll(copy);
    }
    /** The primary key of the row the user is on (the first selected row), or null. */
    public Object getFocusRowPkId() { return getSelectedRows().isEmpty() ? null : getSelectedRows().get(0).getPrimaryKeyValue(); }
    /** The type of the entity whose rows the list shows. */
    public kd.bos.entity.MainEntityType getEntityType() { return kd.bos.entity.EntityMetadataCache.getDataEntityType(getBillFormId()); }

    public void setClearSelection(boolean clear) {
        if (clear) {
            clearSelection();
        }
    }

    /** Selects the rows with these indexes among the rows shown. */
    public void selectRows(int[] rowIndexes) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getListModel().getQueryResult().getCollection();
        getSelectedRows().clear();
        for (int row : rowIndexes) {
            if (row >= 0 && row < rows.size()) {
                getSelectedRows().add(new kd.bos.entity.datamodel.ListSelectedRow(rows.get(row).getPkValue()));
            }
        }
    }

    /** Every row shown, as selected rows. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getCurrentListAllRowCollection() {
        kd.bos.entity.datamodel.ListSelectedRowCollection all = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (kd.bos.dataentity.entity.DynamicObject row : getListModel().getQueryResult().getCollection()) {
            all.add(new kd.bos.entity.datamodel.ListSelectedRow(row.getPkValue()));
        }
        return all;
    }

    /** Selects every row shown. */
    public void selectAllRows() {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getListModel().getQueryResult().getCollection();
        getSelectedRows().clear();
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            getSelectedRows().add(new kd.bos.entity.datamodel.ListSelectedRow(row.getPkValue()));
        }
    }

    /** Selects the row with this index among the rows shown. */
    public void selectRows(int row) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getListModel().getQueryResult().getCollection();
        if (row >= 0 && row < rows.size()) {
            getSelectedRows().clear();
            getSelectedRows().add(new kd.bos.entity.datamodel.ListSelectedRow(rows.get(row).getPkValue()));
            entryState.setSelectedRows(new int[] {row});
        }
    }

    /** The row the user is on: the first selected row, or null. */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return getSelectedRows().isEmpty() ? null : getSelectedRows().get(0);
    }

    /** A click on a hyperlink cell of the current row. */
    public void hyperLinkClick(String fieldName) {
        for (kd.bos.form.events.HyperLinkClickListener l : new java.util.ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, fieldName));
        }
    }

    /** Empties the rows shown and the selection. */
    public void clearData() {
        getSelectedRows().clear();
        if (listModel != null) {
            listModel.getQueryResult().setCollection(new kd.bos.dataentity.entity.DynamicObjectCollection());
            listModel.getQueryResult().setDataCount(0);
        }
    }

    /** The filters set on this control: its filter, its filter parameter and its SQL condition (as the ids it selects). */
    public java.util.List<kd.bos.orm.query.QFilter> controlFilters() {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        if (queryFilterParameter.getFilter() != null) {
            filters.add(queryFilterParameter.getFilter());
        }
        filters.addAll(queryFilterParameter.getQFilters());
        kd.bos.orm.query.QFilter serializedFilter = null;
        if (listFilter != null && !listFilter.trim().isEmpty()) {
            try {
                // a filter given in its serialized form (QFilter.toSerializedString), as refreshData reads it
                serializedFilter = kd.bos.orm.query.QFilter.fromSerializedString(listFilter.trim());
            } catch (IllegalArgumentException notSerialized) {
                serializedFilter = null;
            }
        }
        if (serializedFilter != null) {
            filters.add(serializedFilter);
        } else if (listFilter != null && !listFilter.trim().isEmpty() && getBillFormId() != null && kd.bos.host.Registry.entity(getBillFormId()) != null
                && kd.bos.host.Orm.type(getBillFormId()).getTable() != null) {
            String table = kd.bos.host.Orm.type(getBillFormId()).getTable();
            java.util.List<Object> ids = kd.bos.db.DB.query(kd.bos.db.DBRoute.basedata, "SELECT t1.fid FROM " + table + " t1 WHERE " + listFilter, null, rs -> {
                java.util.List<Object> l = new java.util.ArrayList<>();
                while (rs.next()) {
                    l.add(rs.getObject(1));
                }
                return l;
            });
            filters.add(new kd.bos.orm.query.QFilter("id", "in", ids));
        }
        return filters;
    }
}

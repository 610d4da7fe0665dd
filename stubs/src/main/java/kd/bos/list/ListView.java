// Stand-in for the platform: an open list — the rows of its entity, reloaded when the view is updated.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Orm;
import kd.bos.host.Registry;

public class ListView extends kd.bos.mvc.list.ListView implements IListView {
    private List<DynamicObject> rows = new ArrayList<>();
    /** Where the rows come from: the list plugins may give their own provider (beforeCreateListDataProvider). */
    private kd.bos.mvc.list.ListDataProvider provider;
    private final kd.bos.entity.datamodel.ListSelectedRowCollection selected = new kd.bos.entity.datamodel.ListSelectedRowCollection();

    public ListView(Registry.FormDef def, AbstractFormView parent, FormShowParameter showParameter) {
        super(def, parent, showParameter);
    }

    public List<DynamicObject> getRows() { return rows; }

    /** The provider the list reads its rows with (after the first read). */
    public kd.bos.mvc.list.ListDataProvider getProvider() { return provider; }

    /** The filters the tree of a tree list puts on the rows (the clicked node's). */
    private List<kd.bos.orm.query.QFilter> treeFilters = new ArrayList<>();

    public void setTreeFilters(List<kd.bos.orm.query.QFilter> treeFilters) { this.treeFilters = treeFilters; }

    @Override
    public String describeId() {
        return "list " + getDef().id;
    }

    @Override
    public void updateView() {
        super.updateView();
        if (provider == null && !filterContainerInited) {
            // the filter panel is set up before the list first reads its rows
            filterContainerInit();
        }
        if (provider == null) {
            createListColumns();
            kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs();
            for (kd.bos.form.plugin.IFormPlugin p : getPlugins()) {
                if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                    ((kd.bos.list.plugin.AbstractListPlugin) p).beforeCreateListDataProvider(args);
                }
            }
            if (args.getListDataProvider() == null && getControl("billlistap") instanceof BillList) {
                // the listeners of the list control
                ((BillList) getControl("billlistap")).fireCreateListDataProvider(args);
            }
            provider = args.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider() : args.getListDataProvider();
            provider.setEntityId(getDef().model.getName());
            if (getFormShowParameter() instanceof ListShowParameter) {
                provider.setQFilters(new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters()));
            }
            // the list's preset filter of its definition
            getDef().listFilters.forEach((field, value) -> provider.getQFilters().add(new kd.bos.orm.query.QFilter(field, "=", value)));
            baseFilters = new ArrayList<>(provider.getQFilters());
        }
        // the list plugins add their filters (setFilter) each time the rows are read
        // the event comes from the list control when the list has one
        kd.bos.form.events.SetFilterEvent fe = new kd.bos.form.events.SetFilterEvent(getControl("billlistap") instanceof BillList ? getControl("billlistap") : this, null);
        // the filter panel's common values are filters of the list's query (a base-data column's values are ids of its data)
        for (java.util.Map<String, List<Object>> c : commonValues) {
            String field = String.valueOf(c.get("FieldName").get(0));
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = getDef().model.getProperty(field.split("\\.")[0]);
            field = p != null && p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.REF ? field.split("\\.")[0] + ".id" : field;
            List<Object> values = c.get("Value") == null ? List.of() : filterValues(field, c.get("Value"));
            if (!values.isEmpty()) {
                fe.getQFilters().add(new kd.bos.orm.query.QFilter(field, values.size() == 1 ? "=" : "in", values.size() == 1 ? values.get(0) : values));
            }
        }
        for (kd.bos.form.plugin.IFormPlugin p : getPlugins()) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).setFilter(fe);
            }
        }
        if (getDef().model instanceof kd.bos.entity.BasedataEntityType) {
            // a base-data list reads the rows its use org may use (their use range), not the rows whose use org column is it
            fe.getQFilters().replaceAll(f -> "useorg.id".equals(f.getProperty()) && f.getValue() instanceof Long
                    ? kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter(getDef().model.getName(), (Long) f.getValue()) : f);
        }
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(baseFilters);
        filters.addAll(fe.getQFilters());
        filters.addAll(fe.getCustomQFilters());
        filters.addAll(fastFilters);
        // the entity's registered base-data controllers add their core filters (a list shown to pick rows: as an F7)
        List<String> controllerClasses = Registry.controllers(getDef().model.getName());
        if (controllerClasses != null && !controllerClasses.isEmpty()) {
            Object source = null;
            for (kd.bos.form.plugin.IFormPlugin p : getPlugins()) {
                if (source == null && p instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                    source = p;
                }
            }
            ListShowParameter lsp = getFormShowParameter() instanceof ListShowParameter ? (ListShowParameter) getFormShowParameter() : new ListShowParameter();
            if (lsp.getUseOrgId() == null) {
                // a list shown for no use org: use org 0
                lsp.setUseOrgId(0L);
            }
            kd.bos.form.field.events.BaseDataCustomControllerEvent ce = new kd.bos.form.field.events.BaseDataCustomControllerEvent(source, lsp);
            ce.setSourceEnum(lsp.isLookUp() ? kd.bos.form.field.events.BasedataControllerSourceEnum.F7 : kd.bos.form.field.events.BasedataControllerSourceEnum.LIST);
            for (kd.bos.base.IBasedataController controller : kd.bos.base.BasedataHelper.createPlugin(controllerClasses)) {
                controller.buildBaseDataCoreFilter(ce);
            }
            filters.addAll(ce.getQfilters());
        }
        if (getControl("billlistap") instanceof BillList) {
            // the filters a plugin put on the list control (setFilter, setListFilter, its filter parameter; before binding its data)
            ((BillList) getControl("billlistap")).fireBeforeBindData();
            filters.addAll(((BillList) getControl("billlistap")).controlFilters());
        }
        provider.setQFilters(filters);
        if (fe.getOrderBy() != null && !fe.getOrderBy().trim().isEmpty()) {
            // the order a list plugin set in setFilter
            provider.setOrderByExpr(fe.getOrderBy());
        }
        // the first page; the host's page holds up to 10000 rows (a plugin's provider pages as the platform asks)
        // a plain list of a screen of its own (no entity, no provider of a plugin) shows no rows
        rows = provider.getClass() == kd.bos.mvc.list.ListDataProvider.class && kd.bos.host.Registry.entity(provider.getEntityId()) == null
                ? new ArrayList<>() : new ArrayList<>(provider.getData(0, 10000));
        if (!treeFilters.isEmpty()) {
            // Here the tree's filters are tested on the rows in memory after they are read, so the
            // provider never gets them. Rows beyond the first 10000 are never tested. On the
            // platform, the tree list's filter is part of the list's query.
            rows.removeIf(r -> !kd.bos.orm.query.QFilter.testAll(treeFilters.toArray(new kd.bos.orm.query.QFilter[0]), r));
        }
        kd.bos.dataentity.entity.DynamicObjectCollection page = new kd.bos.dataentity.entity.DynamicObjectCollection();
        page.addAll(rows);
        for (kd.bos.form.plugin.IFormPlugin p : getPlugins()) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).beforePackageData(new kd.bos.entity.datamodel.events.BeforePackageDataEvent(this, page));
            }
        }
    }

    @Override
    public void refresh() {
        updateView();
    }

    /** Selects rows of the list by their ids (the list control's selection too). */
    public void select(Object... pks) {
        kd.bos.host.Forms.renew(this);
        selected.clear();
        for (Object pk : pks) {
            selected.add(BillList.pickedRow(getDef().model, pk));
        }
        Object c = getControl("billlistap");
        if (c instanceof BillList) {
            ((BillList) c).setSelectedRows(selected);
        }
    }

    /**
     * In a list opened to pick rows, btnok returns the selected rows to the parent and closes; its click listeners hear
     * beforeClick (a cancel keeps the list open) and click first.
     */
    @Override
    public void click(String key) {
        kd.bos.host.Forms.renew(this);
        if ("btnok".equalsIgnoreCase(key) && getFormShowParameter() instanceof ListShowParameter
                && ((ListShowParameter) getFormShowParameter()).isLookUp()) {
            kd.bos.form.control.Control c = getControl(key);
            if (c != null) {
                kd.bos.form.control.events.BeforeClickEvent before = new kd.bos.form.control.events.BeforeClickEvent(c);
                for (kd.bos.form.control.events.ClickListener l : new ArrayList<>(c.getClickListeners())) {
                    l.beforeClick(before);
                    if (before.isCancel()) {
                        return;
                    }
                }
                for (kd.bos.form.control.events.ClickListener l : new ArrayList<>(c.getClickListeners())) {
                    l.click(new kd.bos.form.control.events.ClickEvent(c));
                }
            }
            kd.bos.entity.datamodel.ListSelectedRowCollection data = new kd.bos.entity.datamodel.ListSelectedRowCollection();
            data.addAll(selected);
            returnDataToParent(data);
            close();
            return;
        }
        super.click(key);
    }

    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() { return selected; }

    /** The filters of the last search's fast filter. */
    private List<kd.bos.orm.query.QFilter> fastFilters = new ArrayList<>();

    /** The filter panel's common values (FieldName, Value): the columns' defaults on open, a search's as its plugins left them. */
    private List<java.util.Map<String, List<Object>>> commonValues = new ArrayList<>();

    /** The filters of the list itself, before its plugins add theirs. */
    private List<kd.bos.orm.query.QFilter> baseFilters = new ArrayList<>();

    /** A click on rows of the list: they are selected and the list plugins hear listRowClick. */
    public void rowClick(Object... pks) {
        kd.bos.host.Forms.renew(this);
        select(pks);
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(this, selected);
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).listRowClick(e);
            }
        }
    }

    /**
     * A click on the link of a row's field: the row is selected (its row key its place in the list) and the list
     * plugins hear billListHyperLinkClick (a BillListHyperLinkClickEvent with the row); unless one cancels, they hear
     * beforeShowBill and the row opens in the list's bill form (billform), else the entity's.
     */
    public void hyperLinkClick(String fieldName, Object pk) {
        kd.bos.host.Forms.renew(this);
        select(pk);
        Object id = selected.get(0).getPrimaryKeyValue();
        int rowIndex = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(id))) {
                rowIndex = i;
            }
        }
        selected.get(0).setRowKey(rowIndex);
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
                new kd.bos.form.events.BillListHyperLinkClickEvent(getControl("billlistap") instanceof BillList ? getControl("billlistap") : this, fieldName, rowIndex, selected.get(0)));
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            kd.bos.bill.BillShowParameter parameter = newShowParameter();
            parameter.setFormId(getDef().billForm != null ? getDef().billForm : getDef().model.getName());
            parameter.setPkId(id);
            parameter.setBillStatus(kd.bos.bill.BillOperationStatus.EDIT);
            showBill(parameter);
        }
    }

    /** The columns the list's plugins added to its own (the rows carry their values, as the data provider gave them). */
    private final List<IListColumn> addedColumns = new ArrayList<>();

    public List<IListColumn> getAddedColumns() { return addedColumns; }

    /**
     * The list builds its columns before it first reads its rows (one for each field of its model and each list column of
     * its definition): the list plugins hear beforeCreateListColumns, then the list control's listeners createListColumns.
     */
    private void createListColumns() {
        Object billList = getControl("billlistap");
        kd.bos.form.events.BeforeCreateListColumnsArgs args = new kd.bos.form.events.BeforeCreateListColumnsArgs(billList instanceof BillList ? billList : this);
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : getDef().model.getProperties()) {
            args.getListColumns().add(new ListColumn(p.getName(), this));
        }
        getDef().listColumns.forEach(field -> args.getListColumns().add(new ListColumn(field, this)));
        List<IListColumn> own = new ArrayList<>(args.getListColumns());
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).beforeCreateListColumns(args);
            }
        }
        if (billList instanceof BillList) {
            ((BillList) billList).fireCreateListColumns(args);
        }
        args.getListColumns().stream().filter(c -> !own.contains(c) && c.getListFieldKey() != null).forEach(addedColumns::add);
    }

    /** Whether the list's filter panel was set up (filterContainerInit). */
    private boolean filterContainerInited;

    /** The list's filter panel (filtercontainerap), else the list itself: the source of its events. */
    private Object filterContainer() {
        return getControl("filtercontainerap") instanceof kd.bos.filter.FilterContainer ? getControl("filtercontainerap") : this;
    }

    /**
     * A list with a filter panel (or whose definition gives its panel's common columns, filter elements): the list plugins
     * hear filterContainerInit with those columns and their default values ("@org": the acting user's org).
     */
    private void filterContainerInit() {
        filterContainerInited = true;
        mobFilterSortInit();
        if (getDef().filterColumns.isEmpty() && filterContainer() == this) {
            return;
        }
        kd.bos.form.events.FilterContainerInitEvent event = new kd.bos.form.events.FilterContainerInitEvent(filterContainer());
        for (java.util.Map.Entry<String, String> c : getDef().filterColumns.entrySet()) {
            kd.bos.filter.CommonFilterColumn column = new kd.bos.filter.CommonFilterColumn();
            column.setFieldName(c.getKey());
            String defaultValue = "@org".equals(c.getValue()) ? String.valueOf(kd.bos.context.RequestContext.get().getOrgId()) : c.getValue();
            column.setDefaultValue(defaultValue == null || defaultValue.isEmpty() ? null : defaultValue);
            event.getCommonFilterColumns().add(column);
        }
        kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(event);
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).filterContainerInit(args);
            }
        }
        event.getCommonFilterColumns().forEach(c -> commonValues.add(filterValue(c.getFieldName(), new ArrayList<>(c.getDefaultValues()))));
    }

    /** A mobile list's plugins hear mobFilterSortInit: the set-up of its filter and sort panel (the columns they add to it). */
    private void mobFilterSortInit() {
        kd.bos.form.events.MobFilterSortInitArgs args = new kd.bos.form.events.MobFilterSortInitArgs(new kd.bos.form.events.MobFilterSortInitEvent(filterContainer()));
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof kd.bos.list.plugin.AbstractMobListPlugin) {
                ((kd.bos.list.plugin.AbstractMobListPlugin) p).mobFilterSortInit(args);
            }
        }
    }

    /**
     * A search in the list's filter panel with the values chosen for its common columns and for its fast filter (field ->
     * values, typed as the entity's fields; a reference's "x.id" as a long): the list plugins hear filterContainerSearchClick,
     * the panel's listeners afterSearchClick, the plugins filterContainerAfterSearchClick; then the list reads its rows again.
     */
    public void filterSearch(java.util.Map<String, List<Object>> common, java.util.Map<String, List<Object>> fast) {
        kd.bos.host.Forms.renew(this);
        kd.bos.form.events.SearchClickEvent e = new kd.bos.form.events.SearchClickEvent(filterContainer());
        List<java.util.Map<String, List<Object>>> custom = new ArrayList<>();
        for (java.util.Map.Entry<String, List<Object>> c : common.entrySet()) {
            List<Object> values = filterValues(c.getKey(), c.getValue());
            e.getCurrentCommonFilter().put(c.getKey(), values);
            custom.add(filterValue(c.getKey(), values));
        }
        e.getFilterValues().put("customfilter", custom);
        if (fast != null && !fast.isEmpty()) {
            List<java.util.Map<String, List<Object>>> fastList = new ArrayList<>();
            for (java.util.Map.Entry<String, List<Object>> c : fast.entrySet()) {
                fastList.add(filterValue(c.getKey(), filterValues(c.getKey(), c.getValue())));
            }
            e.getFilterValues().put("fastfilter", fastList);
        }
        // a mobile list's plugins hear mobFilterSortSearchClick, its panel's values as the texts the client sends
        kd.bos.form.events.SearchClickEvent mob = new kd.bos.form.events.SearchClickEvent(filterContainer());
        List<java.util.Map<String, List<Object>>> mobCustom = new ArrayList<>();
        common.forEach((field, values) -> mobCustom.add(filterValue(field, new ArrayList<>(values.stream().map(String::valueOf).toList()))));
        mob.getFilterValues().put("customfilter", mobCustom);
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof kd.bos.list.plugin.AbstractMobListPlugin) {
                ((kd.bos.list.plugin.AbstractMobListPlugin) p).mobFilterSortSearchClick(new kd.bos.form.events.MobFilterSortSearchClickArgs(mob));
            }
        }
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(e);
        // the fast filter's values as filters of the list: a text contained in the field, another value equal to it
        for (java.util.Map.Entry<String, List<Object>> c : (fast == null ? java.util.Map.<String, List<Object>>of() : fast).entrySet()) {
            kd.bos.orm.query.QFilter f = null;
            for (Object v : filterValues(c.getKey(), c.getValue())) {
                kd.bos.orm.query.QFilter one = new kd.bos.orm.query.QFilter(c.getKey(), v instanceof String ? "like" : "=", v instanceof String ? "%" + v + "%" : v);
                f = f == null ? one : f.or(one);
            }
            if (f != null) {
                args.getFastQFilters().add(f);
            }
        }
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).filterContainerSearchClick(args);
            }
        }
        commonValues = new ArrayList<>(e.getFilterValues().getOrDefault("customfilter", List.of()));
        if (filterContainer() instanceof kd.bos.filter.FilterContainer) {
            ((kd.bos.filter.FilterContainer) filterContainer()).afterSearchClick();
        }
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).filterContainerAfterSearchClick(args);
            }
        }
        fastFilters = new ArrayList<>(args.getFastQFilters());
        if (getTreeListView() instanceof AbstractTreeListView) {
            // a tree list reads its rows through its tree-list filter again (the plugins build it anew for the current node)
            kd.bos.list.plugin.AbstractTreeListPlugin.buildTreeFilter(this);
        }
        refresh();
    }

    /** One column's values in a search's filter values: FieldName and Value. */
    private static java.util.Map<String, List<Object>> filterValue(String field, List<Object> values) {
        java.util.Map<String, List<Object>> value = new java.util.HashMap<>();
        value.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(field)));
        value.put("Value", values);
        return value;
    }

    /** Values of a filter column as the entity's field holds them. */
    private List<Object> filterValues(String field, List<Object> values) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = getDef().model.getProperty(field.split("\\.")[0]);
        String type = p == null ? null : p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.REF
                ? (field.endsWith(".id") ? "long" : null) : p.getJavaType();
        List<Object> typed = new ArrayList<>();
        for (Object v : values) {
            typed.add(type == null ? v : kd.bos.host.Values.coerce(v, type));
        }
        return typed;
    }

    /** The rows the last export of the list wrote, in their order. */
    private DynamicObject[] exported;

    public DynamicObject[] getExported() { return exported; }

    /** The show parameter of the list's form: a base-data entity's form opens with a BaseShowParameter, others with a bill's. */
    private kd.bos.bill.BillShowParameter newShowParameter() {
        return getDef().model instanceof kd.bos.entity.BasedataEntityType ? new kd.bos.base.BaseShowParameter() : new kd.bos.bill.BillShowParameter();
    }

    /** The list plugins hear beforeShowBill (they may cancel or change the form), then the form opens unless one cancelled. */
    private kd.bos.entity.operate.result.OperationResult showBill(kd.bos.bill.BillShowParameter parameter) {
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, parameter);
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).beforeShowBill(e);
            }
        }
        if (!e.isCancel()) {
            showForm(parameter);
        }
        kd.bos.entity.operate.result.OperationResult result = new kd.bos.entity.operate.result.OperationResult();
        result.setSuccess(!e.isCancel());
        return result;
    }

    /** A list's operation runs on its selected rows, and the list shows its rows again afterwards. */
    @Override
    protected kd.bos.entity.operate.result.OperationResult runOperation(String operateKey, kd.bos.form.operate.FormOperate operate) {
        if ("exportlist".equals(operate.getType())) {
            // the list's rows exported: the list plugins hear beforeQueryOfExport with the fields exported (the entity's) and may add
            // fields or set the order, then afterQueryOfExport and may replace or reorder them
            StringBuilder fields = new StringBuilder();
            getDef().model.getProperties().forEach(p -> fields.append(fields.length() == 0 ? "" : ",").append(p.getName()));
            kd.bos.form.events.BeforeQueryOfExportEvent be = new kd.bos.form.events.BeforeQueryOfExportEvent(this, fields.toString());
            for (kd.bos.form.plugin.IFormPlugin p : getPlugins()) {
                if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                    ((kd.bos.list.plugin.AbstractListPlugin) p).beforeQueryOfExport(be);
                }
            }
            // This stub exports the rows already read, sorted in memory when a plugin sets an
            // order. It only records the export in getActions and writes no file. The platform's
            // list export queries the entity's data for the export and produces a file.
            List<DynamicObject> queried = new ArrayList<>(getRows());
            if (be.getOrderBys() != null && !be.getOrderBys().trim().isEmpty()) {
                Orm.sort(getDef().model, queried, be.getOrderBys());
            }
            kd.bos.form.events.AfterQueryOfExportEvent e = new kd.bos.form.events.AfterQueryOfExportEvent(this, queried.toArray(new DynamicObject[0]));
            for (kd.bos.form.plugin.IFormPlugin p : getPlugins()) {
                if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                    ((kd.bos.list.plugin.AbstractListPlugin) p).afterQueryOfExport(e);
                }
            }
            exported = e.getQueryValues() == null ? new DynamicObject[0] : e.getQueryValues();
            StringBuilder ids = new StringBuilder();
            for (DynamicObject o : exported) {
                ids.append(ids.length() == 0 ? "" : ",").append(o.getPkValue());
            }
            getActions().add("export " + exported.length + " rows: " + ids);
            kd.bos.entity.operate.result.OperationResult result = new kd.bos.entity.operate.result.OperationResult();
            result.setSuccess(true);
            return result;
        }
        if ("copy".equals(operate.getType()) && !selected.isEmpty()) {
            // a copy of the first selected row: the list plugins hear beforeShowBill, then the entity's form opens with a copy of its data
            kd.bos.bill.BillShowParameter parameter = newShowParameter();
            parameter.setFormId(getDef().billForm != null ? getDef().billForm : getDef().model.getName());
            parameter.setBillStatus(kd.bos.bill.BillOperationStatus.ADDNEW);
            parameter.setCopyFromPk(selected.get(0).getPrimaryKeyValue());
            return showBill(parameter);
        }
        if ("new".equals(operate.getType())) {
            // a new row: the list plugins hear beforeShowBill, then the entity's form opens with new data
            kd.bos.bill.BillShowParameter parameter = newShowParameter();
            parameter.setFormId(getDef().billForm != null ? getDef().billForm : getDef().model.getName());
            parameter.setBillStatus(kd.bos.bill.BillOperationStatus.ADDNEW);
            kd.bos.entity.datamodel.ITreeModel tree = getTreeListView() == null ? null : getTreeListView().getTreeModel();
            if (tree != null && tree.getGroupProp() != null && !(tree.getGroupProp() instanceof kd.bos.entity.property.ParentBasedataProp)
                    && tree.getCurrentNodeId() != null && tree.getRoot() != null && !tree.getRoot().getId().equals(String.valueOf(tree.getCurrentNodeId()))) {
                // a group tree's list: the new data are of the group focused in the tree
                parameter.setCustomParam("group", tree.getCurrentNodeId());
            }
            return showBill(parameter);
        }
        if (("view".equals(operate.getType()) || "modify".equals(operate.getType())) && !selected.isEmpty()) {
            // the first selected row opens in the list's bill form (billform), else the entity's: to view, or to edit by modify
            kd.bos.bill.BillShowParameter parameter = newShowParameter();
            parameter.setFormId(getDef().billForm != null ? getDef().billForm : getDef().model.getName());
            parameter.setPkId(selected.get(0).getPrimaryKeyValue());
            parameter.setBillStatus("view".equals(operate.getType()) ? kd.bos.bill.BillOperationStatus.VIEW : kd.bos.bill.BillOperationStatus.EDIT);
            return showBill(parameter);
        }
        List<DynamicObject> data = new ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow row : selected) {
            DynamicObject o = kd.bos.host.Orm.loadById(getDef().model.getName(), row.getPrimaryKeyValue());
            if (o != null) {
                data.add(o);
            }
        }
        kd.bos.entity.operate.result.OperationResult result = kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate(operateKey,
                getDef().model.getName(), data.toArray(new DynamicObject[0]), operate.getOption());
        refresh();
        return result;
    }
}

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
        if (provider == null) {
            kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs();
            for (kd.bos.form.plugin.IFormPlugin p : getPlugins()) {
                if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                    ((kd.bos.list.plugin.AbstractListPlugin) p).beforeCreateListDataProvider(args);
                }
            }
            provider = args.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider() : args.getListDataProvider();
            provider.setEntityId(getDef().model.getName());
            if (getFormShowParameter() instanceof ListShowParameter) {
                provider.setQFilters(new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters()));
            }
            baseFilters = new ArrayList<>(provider.getQFilters());
        }
        // the list plugins add their filters (setFilter) each time the rows are read
        kd.bos.form.events.SetFilterEvent fe = new kd.bos.form.events.SetFilterEvent(this, null);
        for (kd.bos.form.plugin.IFormPlugin p : getPlugins()) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).setFilter(fe);
            }
        }
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(baseFilters);
        filters.addAll(fe.getQFilters());
        filters.addAll(fe.getCustomQFilters());
        provider.setQFilters(filters);
        rows = new ArrayList<>(provider.getData(0, 0));
        if (!treeFilters.isEmpty()) {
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
        selected.clear();
        for (Object pk : pks) {
            kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(kd.bos.host.Values.coerce(pk, getDef().model.getPkType()));
            DynamicObject data = getDef().model.getTable() == null ? null : kd.bos.host.Orm.loadById(getDef().model.getName(), row.getPrimaryKeyValue());
            if (data != null && data.containsProperty("number")) {
                row.setNumber(data.getString("number"));
            }
            if (data != null && data.containsProperty("name")) {
                row.setName(data.getString("name"));
            }
            selected.add(row);
        }
        Object c = getControl("billlistap");
        if (c instanceof BillList) {
            ((BillList) c).setSelectedRows(selected);
        }
    }

    /** In a list opened to pick rows, btnok returns the selected rows to the parent and closes. */
    @Override
    public void click(String key) {
        if ("btnok".equalsIgnoreCase(key) && getFormShowParameter() instanceof ListShowParameter
                && ((ListShowParameter) getFormShowParameter()).isLookUp()) {
            kd.bos.entity.datamodel.ListSelectedRowCollection data = new kd.bos.entity.datamodel.ListSelectedRowCollection();
            data.addAll(selected);
            returnDataToParent(data);
            close();
            return;
        }
        super.click(key);
    }

    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() { return selected; }

    /** The filters of the list itself, before its plugins add theirs. */
    private List<kd.bos.orm.query.QFilter> baseFilters = new ArrayList<>();

    /** A click on rows of the list: they are selected and the list plugins hear listRowClick. */
    public void rowClick(Object... pks) {
        select(pks);
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(this, selected);
        for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).listRowClick(e);
            }
        }
    }
}

// Stand-in for the platform: the base of list plugins.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements kd.bos.list.events.ListRowClickListener {

    /** A list plugin hears the items of the list's toolbar. */
    @Override
    public void registerListener(java.util.EventObject e) {
        addItemClickListeners("toolbarap");
    }

    public void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) {
    }

    public void setFilter(kd.bos.form.events.SetFilterEvent e) { }

    public void filterColumnSetFilter(kd.bos.form.events.SetFilterEvent e) { }

    public void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) { }

    public void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) { }

    public void filterContainerAfterSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) { }

    /** Reads the list's rows again. */
    public void reload() {
        getView().updateView();
    }

    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) { }

    public void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent e) { }

    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs args) { }

    public void billClosedCallBack(kd.bos.list.events.BillClosedCallBackEvent e) { }

    public void afterExportFile(kd.bos.form.events.ExportFileEvent e) { }

    public void beforeExportFile(kd.bos.form.events.BeforeExportFileEvent e) { }

    public void beforeQueryOfExport(kd.bos.form.events.BeforeQueryOfExportEvent e) { }

    public void afterQueryOfExport(kd.bos.form.events.AfterQueryOfExportEvent e) { }

    public void listRowClick(kd.bos.list.events.ListRowClickEvent e) { }

    public void chat(kd.bos.list.events.ChatEvent e) { }

    public void listRowDoubleClick(kd.bos.list.events.ListRowClickEvent e) { }

    /** The rows of a page, before the list shows them. */
    public void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) { }

    public void beforeCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args) { }

    /** The rows selected in the list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof kd.bos.list.ListView ? ((kd.bos.list.ListView) getView()).getSelectedRows() : new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    /** A tree list asks for the view of its tree. */
    public void createTreeListView(kd.bos.list.events.CreateTreeListViewEvent e) { }

    /** The primary key of the focused (first selected) row, or null. */
    public Object getFocusRowPkId() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
    }
}

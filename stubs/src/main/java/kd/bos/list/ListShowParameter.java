// Stand-in for the platform: ListShowParameter.
package kd.bos.list;

public class ListShowParameter extends kd.bos.form.FormShowParameter {
    private ListFilterParameter listFilterParameter = new ListFilterParameter(null, null);
    private boolean lookUp;
    private boolean multiSelect;

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter listFilterParameter) { this.listFilterParameter = listFilterParameter; }
    public boolean isLookUp() { return lookUp; }

    private boolean showFilter = true;

    /** Whether the list shows its filter panel. */
    public boolean isShowFilter() { return showFilter; }

    public void setShowFilter(boolean showFilter) { this.showFilter = showFilter; }

    private int f7Style;
    private boolean f7ClickByFilter;

    /** The F7 style of a picking list (0: the default). */
    public int getF7Style() { return f7Style; }

    public void setF7Style(int f7Style) { this.f7Style = f7Style; }

    /** Whether the picking list was opened from a filter field. */
    public boolean isF7ClickByFilter() { return f7ClickByFilter; }

    public void setF7ClickByFilter(boolean f7ClickByFilter) { this.f7ClickByFilter = f7ClickByFilter; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }

    private String billFormId;
    private boolean showTitle = true;
    private Object[] selectedRows = new Object[0];
    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    /** The primary keys of the rows selected when the list opens. */
    public Object[] getSelectedRows() { return selectedRows; }
    public void setSelectedRows(Object[] selectedRows) { this.selectedRows = selectedRows == null ? new Object[0] : selectedRows; }

    /** The entity whose rows the list shows (its form id when not set). */
    public String getBillFormId() { return billFormId != null ? billFormId : getFormId(); }

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    /** The org whose usable rows the list shows (base data), or null. */
    private Long useOrgId;

    public Long getUseOrgId() { return useOrgId; }
    public void setUseOrgId(Long useOrgId) { this.useOrgId = useOrgId; }

    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedRowCollection;
    private boolean hasRight;

    /** The rows shown as already selected. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() { return listSelectedRowCollection; }
    public void setListSelectedRowCollection(kd.bos.entity.datamodel.ListSelectedRowCollection rows) { this.listSelectedRowCollection = rows; }
    /** Whether the list opens without its own permission check. */
    public boolean isHasRight() { return hasRight; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
}

// Stand-in for the platform: ListShowParameter.
package kd.bos.list;

public class ListShowParameter extends kd.bos.form.FormShowParameter {
    private ListFilterParameter listFilterParameter = new ListFilterParameter(null, null);
    private boolean lookUp;
    private boolean multiSelect;

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter listFilterParameter) { this.listFilterParameter = listFilterParameter; }
    public boolean isLookUp() { return lookUp; }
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
}

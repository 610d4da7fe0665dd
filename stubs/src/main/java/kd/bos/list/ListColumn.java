// Stand-in for the platform: a column of a list — its field, and whether rows with it blank can be ordered and filtered.
package kd.bos.list;

/**
 * Holds a list column's field key, the view it was made for and its display settings as plain
 * fields that are read back unchanged; setCaption and setVisible store their values here, and the
 * interface's boolean setVisible stores 1 or 0.
 */
public class ListColumn implements IListColumn {
    private String listFieldKey;
    private boolean blankFieldCanOrderAndFilter;
    private kd.bos.form.IFormView view;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey, kd.bos.form.IFormView view) {
        this.listFieldKey = listFieldKey;
        this.view = view;
    }

    @Override
    public String getListFieldKey() { return listFieldKey; }
    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
    public boolean isBlankFieldCanOrderAndFilter() { return blankFieldCanOrderAndFilter; }

    @Override
    public void setBlankFieldCanOrderAndFilter(boolean value) { this.blankFieldCanOrderAndFilter = value; }

    public kd.bos.form.IFormView getView() { return view; }

    private kd.bos.dataentity.entity.LocaleString caption;
    private String className;
    private String fieldName;
    private String key;
    private String textAlign;
    private kd.bos.dataentity.entity.LocaleString width;
    private String parentViewKey;
    private int seq;
    private int visible;
    private String order;

    public kd.bos.dataentity.entity.LocaleString getCaption() { return caption; }
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) { this.caption = caption; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getTextAlign() { return textAlign; }
    public void setTextAlign(String textAlign) { this.textAlign = textAlign; }
    public kd.bos.dataentity.entity.LocaleString getWidth() { return width; }
    public void setWidth(kd.bos.dataentity.entity.LocaleString width) { this.width = width; }
    public String getParentViewKey() { return parentViewKey; }
    public void setParentViewKey(String parentViewKey) { this.parentViewKey = parentViewKey; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public int getVisible() { return visible; }
    public void setVisible(int visible) { this.visible = visible; }
    public String getOrder() { return order; }
    public void setOrder(String order) { this.order = order; }
}

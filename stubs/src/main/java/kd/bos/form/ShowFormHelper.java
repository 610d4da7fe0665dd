// Stand-in for the platform: ShowFormHelper.
package kd.bos.form;

public class ShowFormHelper {
    /** The parameter of a list opened to pick rows (F7), one or several. */
    public static kd.bos.list.ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    public static kd.bos.list.ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean showTitle) {
        kd.bos.list.ListShowParameter p = createShowListForm(formId, isMultiSelect);
        p.setF7Style(f7Style);
        p.setShowTitle(showTitle);
        return p;
    }

    public static kd.bos.list.ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        return createShowListForm(formId, isMultiSelect, f7Style, false);
    }
}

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
}

// Stand-in for the platform: the base of list views.
package kd.bos.mvc.list;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Registry;

public abstract class AbstractListView extends AbstractFormView {
    protected AbstractListView(Registry.FormDef def, AbstractFormView parent, FormShowParameter showParameter) {
        super(def, parent, showParameter);
    }

    /** The form the list shows (the list's bill form). */
    public String getBillFormId() {
        FormShowParameter p = getFormShowParameter();
        return p instanceof kd.bos.list.ListShowParameter ? ((kd.bos.list.ListShowParameter) p).getBillFormId() : getEntityId();
    }

    /** The entity whose rows the list shows. */
    public String getEntityTypeId() {
        FormShowParameter p = getFormShowParameter();
        if (p instanceof kd.bos.list.ListShowParameter) {
            return ((kd.bos.list.ListShowParameter) p).getBillFormId();
        }
        return getEntityId();
    }
}

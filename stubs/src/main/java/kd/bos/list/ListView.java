// Stand-in for the platform: an open list — the rows of its entity, reloaded when the view is updated.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Orm;
import kd.bos.host.Registry;

public class ListView extends AbstractFormView {
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(Registry.FormDef def, AbstractFormView parent, FormShowParameter showParameter) {
        super(def, parent, showParameter);
    }

    public List<DynamicObject> getRows() { return rows; }

    @Override
    public String describeId() {
        return "list " + getDef().id;
    }

    @Override
    public void updateView() {
        super.updateView();
        rows = Orm.query(getDef().model, null, "id");
    }
}

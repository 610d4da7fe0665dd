// Stand-in for the platform: an operation started from a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private final String operateKey;
    private final IFormView view;
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() { return operateKey; }
    public IFormView getView() { return view; }
    public OperateOption getOption() { return option; }

    /** The operation type the entity registers for this key, else the key. */
    public String getType() {
        kd.bos.host.Registry.OpDef op = view == null || view.getEntityId() == null ? null : kd.bos.host.Registry.op(view.getEntityId(), operateKey);
        return op == null ? operateKey : op.type;
    }

    /** The rows selected in the list the operation runs from. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        return view instanceof kd.bos.list.ListView ? ((kd.bos.list.ListView) view).getSelectedRows() : new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    /** The operation object of the registered type: Save, Donothing, StatusConvert (enable, disable, submit, audit, ...), Delete, New, Modify, Refresh, NewEntry or a plain one. */
    public static FormOperate create(String operateKey, IFormView view) {
        FormOperate plain = new FormOperate(operateKey, view);
        switch (plain.getType()) {
            case "save":
                return new kd.bos.entity.operate.Save(operateKey, view);
            case "donothing":
                return new kd.bos.entity.operate.Donothing(operateKey, view);
            case "enable":
            case "disable":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                return new kd.bos.entity.operate.StatusConvert(operateKey, view);
            case "delete":
                return new kd.bos.entity.operate.Delete(operateKey, view);
            case "new":
                // the entity's own new when its definition declares it, else the form's
                return view != null && view.getEntityId() != null && kd.bos.host.Registry.op(view.getEntityId(), operateKey) != null
                        ? new kd.bos.entity.operate.New(operateKey, view) : new New(operateKey, view);
            case "modify":
                return new Modify(operateKey, view);
            case "refresh":
                return new kd.bos.form.operate.formop.Refresh(operateKey, view);
            case "newentry":
                return new kd.bos.form.operate.formop.NewEntry(operateKey, view);
            default:
                return plain;
        }
    }

    /** The operation's parameters (an openform operation: form, showtype, ...). */
    private final java.util.Map<String, Object> parameter = new java.util.HashMap<>();

    public java.util.Map<String, Object> getParameter() { return parameter; }
}

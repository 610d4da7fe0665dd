// Stand-in for the platform: an operation of a form that works on the form's entity data.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class EntityOperate extends FormOperate {
    public EntityOperate(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}

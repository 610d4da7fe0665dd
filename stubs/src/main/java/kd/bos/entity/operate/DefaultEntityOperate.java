// Stand-in for the platform: the base of the entity operations a form runs (save, status changes, ...).
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends kd.bos.form.operate.EntityOperate {
    public DefaultEntityOperate(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}

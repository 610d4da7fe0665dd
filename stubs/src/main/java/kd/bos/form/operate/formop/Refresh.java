// Stand-in for the platform: the Refresh operation of a form or list.
package kd.bos.form.operate.formop;

import kd.bos.form.IFormView;

public class Refresh extends kd.bos.form.operate.FormOperate {
    public Refresh(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}

// Stand-in for the platform: the New operation of a form or list (new data in a form).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class New extends FormOperate {
    public New(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}

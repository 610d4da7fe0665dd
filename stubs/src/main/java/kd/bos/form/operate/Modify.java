// Stand-in for the platform: the Modify operation of a list (the selected row in its form).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class Modify extends FormOperate {
    public Modify(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}

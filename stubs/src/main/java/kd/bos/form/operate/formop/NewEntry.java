// Stand-in for the platform: the NewEntry operation of a form.
package kd.bos.form.operate.formop;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
    public NewEntry(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}

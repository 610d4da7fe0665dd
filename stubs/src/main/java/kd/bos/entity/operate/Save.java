// Stand-in for the platform: the Save operation of a form.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends DefaultEntityOperate {
    public Save(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}

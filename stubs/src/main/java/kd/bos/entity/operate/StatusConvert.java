// Stand-in for the platform: the StatusConvert operation of a form.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class StatusConvert extends DefaultEntityOperate {
    public StatusConvert(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}

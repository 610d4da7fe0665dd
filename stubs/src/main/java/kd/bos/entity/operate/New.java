// Stand-in for the platform: the New operation an entity declares.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;

public class New extends DefaultEntityOperate {
    public New(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}

// Stand-in for the platform: the Delete operation of an entity.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;

public class Delete extends DefaultEntityOperate {
    public Delete(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}

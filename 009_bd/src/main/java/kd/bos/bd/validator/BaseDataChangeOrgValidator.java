/*
 * Checks the selected rows before transferring them to another org, returning false after showing
 * a tip on the first failure. The creator rule is checked on every row before any assignment query
 * runs; then each row is queried for assignment and the first assigned one is named in the tip.
 * When no rows load, both loops are skipped and the result is true.
 */
package kd.bos.bd.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 新控制模型：组织转让（管理权转让）前的校验。所选数据须由当前组织创建且未被分配，
 * 否则在界面提示
 */
public class BaseDataChangeOrgValidator extends AbstractBaseDataValidator {

    public BaseDataChangeOrgValidator(IFormView view) {
        this.view = view;
    }

    /**
     * @return 校验通过
     */
    public boolean validate(List<Long> ids, long useOrgId) {
        String entity = ((AbstractListView) view).getEntityTypeId();
        DynamicObject[] datas = BusinessDataServiceHelper.load(entity, "id,number,createorg,ctrlstrategy",
                new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject data : datas) {
            DynamicObject createOrg = data.getDynamicObject("createorg");
            // useOrgId is boxed so equals is true only when the primary key is a Long with the
            // same value.
            if (createOrg == null || !Long.valueOf(useOrgId).equals(createOrg.getPkValue())) {
                view.showTipNotification(ResManager.loadKDString("当前组织创建的数据才能转让。", "BaseDataChangeOrgValidator_0",
                        "bos-bd-business"));
                return false;
            }
        }
        for (DynamicObject data : datas) {
            if (BaseDataAssignCheck.assignedDataIds(entity, new DynamicObject[] {data}).contains(data.getPkValue())) {
                view.showTipNotification(data.getString("number") + ResManager.loadKDString(" 数据已分配，不能转让。",
                        "BaseDataChangeOrgValidator_1", "bos-bd-business"));
                return false;
            }
        }
        return true;
    }
}

/*
 * Checks the selected rows before a change-control-strategy click and cancels the click on the
 * first failed rule. Rows are loaded by id and checked in two passes: first each must be created
 * by useOrgId and share the first row's strategy, and only when all pass is each row queried for
 * assignment. At most one message is shown, and the event is cancelled only when a message exists.
 */
package kd.bos.bd.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 新控制模型：变更控制策略前的校验。所选数据须由当前组织创建、控制策略相同且未被分配，
 * 否则在界面提示并取消操作
 */
public class BaseDataChangeCtrlValidator extends AbstractBaseDataValidator {

    /**
     * The click event, kept so validate can cancel it.
     */
    private final BeforeItemClickEvent evt;

    public BaseDataChangeCtrlValidator(BeforeItemClickEvent evt, IFormView view) {
        this.evt = evt;
        this.view = view;
    }

    public void validate(Long useOrgId, List<Long> ids) {
        // The view must be an AbstractListView; any other view type fails this cast.
        String entity = ((AbstractListView) view).getEntityTypeId();
        DynamicObject[] datas = BusinessDataServiceHelper.load(entity, "id,number,createorg,ctrlstrategy",
                new QFilter[] {new QFilter("id", "in", ids)});
        String message = null;
        // The first loaded row sets the strategy that the others must match; with no rows loaded
        // both loops are skipped and nothing is cancelled.
        String ctrlStrategy = datas.length == 0 ? null : datas[0].getString("ctrlstrategy");
        for (DynamicObject data : datas) {
            DynamicObject createOrg = data.getDynamicObject("createorg");
            // A row with no create org fails the same way as a row created by another org.
            if (createOrg == null || !createOrg.getPkValue().equals(useOrgId)) {
                message = ResManager.loadKDString("当前组织创建的数据才能变更控制策略。", "BaseDataChangeCtrlValidator_0",
                        "bos-bd-business");
                break;
            }
            // Example: strategies "2", "2", "5" pass the first two rows and stop on the third.
            if (ctrlStrategy != null && !ctrlStrategy.equals(data.getString("ctrlstrategy"))) {
                message = ResManager.loadKDString("“控制策略”相同的数据才能变更控制策略。", "BaseDataChangeCtrlValidator_1",
                        "bos-bd-business");
                break;
            }
        }
        if (message == null) {
            for (DynamicObject data : datas) {
                // Assignment is queried row by row, so the loop stops at the first assigned row
                // and names it by its number.
                if (BaseDataAssignCheck.assignedDataIds(entity, new DynamicObject[] {data}).contains(data.getPkValue())) {
                    message = data.getString("number") + ResManager.loadKDString(" 数据未分配才能变更控制策略。",
                            "BaseDataChangeCtrlValidator_2", "bos-bd-business");
                    break;
                }
            }
        }
        if (message != null) {
            view.showTipNotification(message);
            evt.setCancel(true);
        }
    }
}

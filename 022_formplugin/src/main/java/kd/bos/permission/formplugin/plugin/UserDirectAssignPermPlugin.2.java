package kd.bos.permission.formplugin.plugin;
import java.util.List;
import kd.bos.bill.IBillPlugin;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;

public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener{
    // 根据当前选中的维度对象构建权限树工具类；返回null时，表示未选中维度对象，无需处理
    private UserFuncPermTreeUtil initialUserFuncPermTreeUtil(String appNum, String permDimType){
        UserFuncPermTreeUtil userFuncPermTreeUtil = null;
        List<Long> dimObjIds = this.getCurSelDimObjIds();
        Long curDimObjId = this.getCurSelDimObjId();
        // A null list and an empty list are treated alike, so no util is built.
        if (dimObjIds != null && dimObjIds.size() > 0) {
            // The tree array keeps the order function, field, data.
            userFuncPermTreeUtil = new UserFuncPermTreeUtil(this.allFuncPermTreeView, new TreeView[]{this.funcPermTreeView, this.fieldPermTreeView, this.dataPermTreeView}, dimObjIds, appNum, permDimType, curDimObjId);
            // Listeners are attached only to a built util; with no selection nothing is
            // registered.
            userFuncPermTreeUtil.initListener();
        }
        return userFuncPermTreeUtil;
    }

}

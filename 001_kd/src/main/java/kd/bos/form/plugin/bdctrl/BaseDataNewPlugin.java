/*
 * Guards the new and copy operations of a base-data list. Before either runs, it reads the
 * organization id cached under createOrg and checks that the current user holds the fixed
 * permission item for that organization in the form's app. It also checks that the organization is
 * among those allowed to create this entity. A failed check cancels the event and shows a tip.
 * Once createOrg is present, the id is also written to the page cache under useOrg unless a check
 * returns early.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class BaseDataNewPlugin extends AbstractListPlugin {

    private static final String CREATEORG = "createOrg";

    /*
     * 触发操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate)e.getSource();
        //单据标识
        String entity = ((AbstractListView)this.getView()).getEntityTypeId();
        //判断传入的Org是否为空
        if (StringUtils.isEmpty(this.getPageCache().get(CREATEORG))) {
            return;
        }
        String userId = RequestContext.get().getUserId();
        // A non-numeric cached value throws NumberFormatException out of this handler; the empty
        // case has already returned above.
        long useOrgId = Long.parseLong(this.getPageCache().get(CREATEORG));
        if ("new".equalsIgnoreCase(op.getOperateKey()) || "copy".equalsIgnoreCase(op.getOperateKey())) {
            //操作是新增或复制
            // 实体数据项
            MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
            String appid = this.getAppId(met);
            //校验有没有业务组织的新增权限
            int checkPermission = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", useOrgId, appid, entity, "47156aff000000ac");
            if (checkPermission != 1) {
                e.cancel = true;
                this.getView().showTipNotification(ResManager.loadKDString("没有当前组织下的操作权限，禁止操作。", "BaseDataNewPlugin_3", "bos-bd-formplugin", new Object[0]));
                return;
            }
            // An empty list means no organization may create this entity, so the event is
            // cancelled; this branch has no return, so execution still reaches the useOrg cache
            // write at the end.
            List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, appid);
            if (createOrgs.isEmpty()) {
                e.cancel = true;
                this.getView().showTipNotification(String.format(ResManager.loadKDString("找不到有权创建“%s”的业务组织，请检查功能权限或者控制规则是否配置正确。", "BaseDataNewPlugin_8", "bos-bd-formplugin", new Object[0]),
                        met.getDisplayName()));
            }else {
                //1 前置校验
                if (this.getPageCache().get(CREATEORG) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择使用组织。", "BaseDataNewPlugin_5", "bos-bd-formplugin", new Object[0]));
                    e.cancel = true;
                    return;
                }//2 组织判断
                else if (!createOrgs.contains(useOrgId) && createOrgs.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。", "BaseDataNewPlugin_6", "bos-bd-formplugin", new Object[0]));
                    e.cancel = true;
                    return;
                }
            }
        }
        this.getPageCache().put("useOrg", String.valueOf(useOrgId));
    }

    /**
     * Turns the app number on the form's show parameter into the app's id; a blank number returns
     * null, and the entity metadata's own app id is used only when the app lookup throws.
     */
    private String getAppId(MainEntityType met) {
        String appid = null;
        String appNumber = this.getView().getFormShowParameter().getAppId();

        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }

        return appid;
    }
}

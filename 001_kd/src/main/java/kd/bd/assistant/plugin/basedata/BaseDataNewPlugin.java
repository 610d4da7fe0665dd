/*
 * Guards the new and copy operations of a base-data list against an organization that may not
 * create the listed entity. The org ID is read from the page cache under "createOrg"; if that
 * entry is empty, the method returns at once and nothing else happens. For new or copy, an empty
 * list of permitted create orgs cancels the operation and shows a tip. If the cached org is not in
 * that list, it is replaced by the first permitted org. For any operation that gets past the
 * empty-cache check, the chosen org is then written back under "useOrg" for forms opened from this
 * list.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 基础资料新增
 */
public class BaseDataNewPlugin extends AbstractListPlugin {
    //授权被使用组织  
    private static final String CREATEORG = "createOrg";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        //注意这里如果列表是作为箱形显示的时候不建议这么获取 否则会取到错误的实体主键
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        //当前实体id
        String entity = listShowParameter.getBillFormId();
        //被使用组织id
        if (StringUtils.isEmpty(this.getPageCache().get(CREATEORG))) {
            return;
        }
        // Long.parseLong throws NumberFormatException if the cached text is not a plain number.
        long useOrgId = Long.parseLong(this.getPageCache().get(CREATEORG));

        // The operation key is compared without regard to case. Every other operation skips these
        // checks and only copies the cached org to "useOrg".
        if ("new".equalsIgnoreCase(op.getOperateKey()) || "copy".equalsIgnoreCase(op.getOperateKey())) {
            List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity);
            if (createOrgs.isEmpty()) {
                // This branch does not return, so "useOrg" is still written below even though the
                // operation is cancelled.
                e.cancel = true;
                MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
                this.getView().showTipNotification(ResManager.loadKDString("找不到有权创建", "BaseDataNewPlugin_7", "bos-bd-formplugin", new Object[0]) + met.getDisplayName() + ResManager.loadKDString("的组织单元，请检查功能权限或者控制规则是否配置正确", "BaseDataNewPlugin_1", "bos-bd-formplugin", new Object[0]));
            } else {
                if (this.getPageCache().get(CREATEORG) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择使用组织", "BaseDataNewPlugin_2", "bos-bd-formplugin", new Object[0]));
                    e.cancel = true;
                    return;
                }
                // If the cached org may not create this entity, the cache is reset to the first
                // permitted org. useOrgId follows the reset.
                if (!createOrgs.contains(useOrgId) && createOrgs.size() > 0) {
                    // Example: cached org 100 with permitted orgs [200, 300] gives useOrgId 200.
                    useOrgId = createOrgs.get(0);
                    this.getPageCache().put(CREATEORG, String.valueOf(useOrgId));
                }
            }
        }
        // This stores the org that the check settled on, so it can differ from the original
        // "createOrg" value after a reset.
        this.getPageCache().put("useOrg", String.valueOf(useOrgId));
    }
}

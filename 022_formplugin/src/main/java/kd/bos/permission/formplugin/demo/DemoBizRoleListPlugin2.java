/*
 * Before the list form opens, writes fixed custom parameters into its show parameter. These are
 * the special-user flag, the dimension key "DIM_CUSTOMER", the edit form number and a control-type
 * name. It sets no dimension object ids, unlike DemoBizRoleListPlugin, so the opened form gets
 * none under that key from here.
 */
package kd.bos.permission.formplugin.demo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class DemoBizRoleListPlugin2 extends AbstractListPlugin {

    private static final String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";
    // 维度标识
    private static final String FSP_DIM = "FormShowParam_dimension";
    // 控制类型名称
    private static final String FSP_CTRLTYPE_NAME = "FormShowParam_CtrlType_Name";
    // 维度对象标识，多个以逗号分隔
    private static final String FSP_DIMOBJIDS = "FormShowParam_dimensionObjIds";
    private static final String FSP_APPNUM = "FormShowParam_appNum";

    // 特殊角色编辑界面的标识
    private static final String FSP_BIZROLE_EDIT_FORMNUM = "formShowParm_BizRoleEditFormNum";

    private static final String FORMSHOWPARM_SHOW_UNABLEINFO = "formShowParm_show_unableInfo";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The base handler runs before the parameters below are set.
        super.preOpenForm(e);

        e.getFormShowParameter().setCustomParam(FSP_SHOWFORSPECIAL, "true");

        e.getFormShowParameter().setCustomParam(FSP_DIM, "DIM_CUSTOMER");

        // Edit form number passed as a plain string; nothing here checks that such a form exists.
        e.getFormShowParameter().setCustomParam(FSP_BIZROLE_EDIT_FORMNUM, "perm_bizrole_edit_inh");

        // Resource id "DemoBizRoleListPlugin2_0" keeps this name apart from the first plugin's
        // entry.
        e.getFormShowParameter().setCustomParam(
            FSP_CTRLTYPE_NAME, ResManager.loadKDString("渠道", "DemoBizRoleListPlugin2_0",
                "bos-permission-formplugin", new Object[0]));

    }
}

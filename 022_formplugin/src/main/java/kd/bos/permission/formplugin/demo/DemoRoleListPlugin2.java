/*
 * Before the role list opens, writes fixed custom parameters into its show parameter. The
 * dimension is "DIM_CUSTOMER", and the assignment and edit form numbers end in "_inh". It also
 * passes menu and control-type names, plus the same "true" flags that hide the include-all
 * checkbox and the field and data permission tabs and make role type mandatory. Unlike
 * DemoRoleListPlugin, it passes no dimension object ids, so the opened form gets none under that
 * key from here.
 */
package kd.bos.permission.formplugin.demo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class DemoRoleListPlugin2 extends AbstractListPlugin {
    private static final String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";
    // 维度标识
    private static final String FSP_DIM = "FormShowParam_dimension";
    // 左边的分配界面
    private static final String FSP_ROLEASSIGNFORMNAME_LEFT = "formShowParm_RoleAssignFormName_left";
    // 右边的分配界面
    private static final String FSP_ROLEASSIGNFORMNAME_RIGHT = "formShowParm_RoleAssignFormName_right";

    // 控制类型名称
    private static final String FSP_CTRLTYPE_NAME = "FormShowParam_CtrlType_Name";
    // 维度对象标识，多个以逗号分隔
    private static final String FSP_DIMOBJIDS = "FormShowParam_dimensionObjIds";
    // 分配菜单显示名称
    private static final String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    private static final String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";
    private static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";

    private static final String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";
    private static final String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";
    // 角色编辑界面的标识
    private static final String FSP_ROLE_EDIT_FORMNUM = "formShowParm_RoleEditFormNum";

    // 是否强制录入角色类型
    private static final String FSP_ROLETYPE_MUSTINPUT = "FormShowParam_roleType_mustInput";

    private static final String FSP_APPNUM = "FormShowParam_appNum";
    private static final String FORMSHOWPARM_SHOW_UNABLEINFO = "formShowParm_show_unableInfo";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The base handler runs first; the parameters below are then added to the same show
        // parameter.
        super.preOpenForm(e);

        e.getFormShowParameter().setCustomParam(FSP_SHOWFORSPECIAL, "true");

        e.getFormShowParameter().setCustomParam(FSP_DIM, "DIM_CUSTOMER");

        // Left and right assignment form numbers are plain strings and are not checked here.
        e.getFormShowParameter().setCustomParam(FSP_ROLEASSIGNFORMNAME_LEFT, "perm_roleorguser_inh");

        e.getFormShowParameter().setCustomParam(FSP_ROLEASSIGNFORMNAME_RIGHT, "perm_roleuserorg_inh");

        // Resource ids "DemoRoleListPlugin2_0" and "_1" keep these menu names apart from
        // DemoRoleListPlugin's entries.
        e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_DIM2USER, ResManager
            .loadKDString("分配渠道用户", "DemoRoleListPlugin2_0", SYSTEM_TYPE, new Object[0]));

        e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_USER2DIM, ResManager
            .loadKDString("分配用户渠道", "DemoRoleListPlugin2_1", SYSTEM_TYPE, new Object[0]));

        e.getFormShowParameter().setCustomParam(FSP_ROLE_EDIT_FORMNUM, "perm_role_edit_inh");

        // Flags are passed as the string "true", not as booleans.
        e.getFormShowParameter().setCustomParam(FSP_HIDE_CHKINCLUDEALL, "true");

        e.getFormShowParameter().setCustomParam(FSP_ROLETYPE_MUSTINPUT, "true");

        e.getFormShowParameter().setCustomParam(
            FSP_CTRLTYPE_NAME, ResManager.loadKDString("渠道", "DemoRoleListPlugin2_2",
                SYSTEM_TYPE, new Object[0]));;

        // The field and data permission tabs are hidden here just as in DemoRoleListPlugin.
        e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB, "true");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB, "true");

    }
}

/*
 * Before the role list opens, writes fixed custom parameters into its show parameter. These set
 * the dimension, the left and right assignment form numbers and the role edit form number. They
 * also supply names for the two assignment menu items and the control type, plus dimension object
 * ids. The remaining flags hide the include-all checkbox and the field and data permission tabs,
 * and make role type mandatory. Every value is a string, and every flag is the text "true".
 */
package kd.bos.permission.formplugin.demo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class DemoRoleListPlugin extends AbstractListPlugin {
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

        e.getFormShowParameter().setCustomParam(FSP_DIM, "DIM_COUNTRY");

        // Left and right assignment forms go under separate keys; each is a form number given as a
        // plain string, not checked here.
        e.getFormShowParameter().setCustomParam(FSP_ROLEASSIGNFORMNAME_LEFT, "ctry_roleorguser");

        e.getFormShowParameter().setCustomParam(FSP_ROLEASSIGNFORMNAME_RIGHT, "ctry_roleuserorg");

        // Each menu name is loaded through ResManager under its own resource id in SYSTEM_TYPE,
        // with the Chinese literal passed as the text.
        e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_DIM2USER, ResManager
            .loadKDString("分配国家用户", "DemoRoleListPlugin_0", SYSTEM_TYPE, new Object[0]));

        e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_USER2DIM, ResManager
            .loadKDString("分配用户国家", "DemoRoleListPlugin_1", SYSTEM_TYPE, new Object[0]));

        e.getFormShowParameter().setCustomParam(FSP_ROLE_EDIT_FORMNUM, "ctry_role_edit");

        // Flags are passed as the string "true", so the reading side must compare text, not a
        // boolean.
        e.getFormShowParameter().setCustomParam(FSP_HIDE_CHKINCLUDEALL, "true");

        e.getFormShowParameter().setCustomParam(FSP_ROLETYPE_MUSTINPUT, "true");

        e.getFormShowParameter().setCustomParam(
            FSP_CTRLTYPE_NAME, ResManager.loadKDString("国家", "DemoRoleListPlugin_2",
                SYSTEM_TYPE, new Object[0]));

        // The dimension object ids go as one string, the same value DemoBizRoleListPlugin passes.
        e.getFormShowParameter().setCustomParam(FSP_DIMOBJIDS, "1000001,1000002");

        // Both the field and the data permission tabs are flagged hidden for this list.
        e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB, "true");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB, "true");

    }
}

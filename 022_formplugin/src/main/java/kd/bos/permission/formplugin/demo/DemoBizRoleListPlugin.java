/*
 * Before the list form opens, writes fixed custom parameters into its show parameter so the opened
 * form can read them. The parameters are a special-user flag, the dimension key, the edit form
 * number, a control-type name and dimension object ids. Every value is passed as a string; the
 * flag is the text "true", not a boolean.
 */
package kd.bos.permission.formplugin.demo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class DemoBizRoleListPlugin extends AbstractListPlugin {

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
        // The base handler runs first; only after it does this method add its own parameters.
        super.preOpenForm(e);

        e.getFormShowParameter().setCustomParam(FSP_SHOWFORSPECIAL, "true");

        e.getFormShowParameter().setCustomParam(FSP_DIM, "DIM_COUNTRY");

        e.getFormShowParameter().setCustomParam(FSP_BIZROLE_EDIT_FORMNUM, "ctry_bizrole_edit");

        // The control-type name is looked up by resource id through ResManager and not passed as a
        // bare literal, so it can vary with language.
        e.getFormShowParameter().setCustomParam(
            FSP_CTRLTYPE_NAME, ResManager.loadKDString("国家", "DemoBizRoleListPlugin_0",
                "bos-permission-formplugin", new Object[0]));

        // The ids go as one string, not a list or array.
        e.getFormShowParameter().setCustomParam(FSP_DIMOBJIDS, "1000001,1000002");

    }
}

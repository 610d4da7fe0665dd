/*
 * Before a user list opens, writes a fixed set of custom parameters onto its show parameter. These
 * parameters tie the list, and the role and permission assignment forms it opens, to one country
 * dimension with a localized caption. They also drop two dimension objects and hide the field and
 * data permission tabs. All values are plain strings: flags are "true" and ids are comma-joined.
 * Each key constant must match, character for character, the key the reading side looks up, as
 * AdminGroupEditPlugin.preOpenForm does with "FormShowParam_ShowForSpecialUser".
 */
package kd.bos.permission.formplugin.demo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class DemoUserListPlugin extends AbstractListPlugin {

    private static final String FSP_SHOWFORSPECIAL= "FormShowParam_ShowForSpecialUser";//自定义参数，指定打开用户列表时显示指定操作列： 授予角色、撤销角色、授予权限、撤销权限

    private static final String FSP_DIM= "FormShowParam_dimension";//自定义参数，指定用户权限分配时的维度标识

    private static final String FSP_FORMNAME_ASSIGNROLE= "formShowParam_formName_assignRole";//自定义参数，指定用户角色分配显示的单据的标识

    private static final String FSP_FORMNAME_ASSIGNPERM= "formShowParam_formName_assignPerm";//自定义参数，指定用户特殊权限分配显示的单据的标识

    private static final String FSP_CTRLTYPE_NAME= "FormShowParam_CtrlType_Name";//自定义参数，指定维度控制类别名称


    private static final String FSP_DIMOBJIDS= "FormShowParam_dimensionObjIds"; //自定义参数，用户权限分配时需要隐藏的维度对象的IDS


    private static final String FSP_HIDE_FIELDPERMTAB= "FormShowParam_Hide_FieldPermTab"; //自定义参数，控制用户权限分配时，是否需要隐藏分配字段权限的页签

    private static final String FSP_HIDE_DATAPERMTAB= "FormShowParam_Hide_DataPermTab"; //自定义参数，控制用户权限分配时，是否需要隐藏分配数据权限的页签

    private static final String FORMSHOWPARM_SHOW_UNABLEINFO = "formShowParm_show_unableInfo"; //自定义参数，控制用户权限功能不可用时的信息

    private static final String FSP_APPNUM = "FormShowParam_appNum";




    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The base handler runs first, then each setCustomParam call stores one value under its
        // own key on the same show parameter, so the order of the calls below does not matter.
        super.preOpenForm(e);
        e.getFormShowParameter().setCustomParam(FSP_SHOWFORSPECIAL, "true");//打开时，允许操作列显示额外操作
        e.getFormShowParameter().setCustomParam(FSP_DIM, "DIM_COUNTRY");//权限分配时维度类型标识
        e.getFormShowParameter().setCustomParam(FSP_FORMNAME_ASSIGNROLE, "ctry_user_assignrole");//角色分配时的单据标识
        e.getFormShowParameter().setCustomParam(FSP_FORMNAME_ASSIGNPERM, "ctry_user_assignperm");//权限分配时的单据标识
        // The caption is resolved through ResManager by resource key and project, so it follows
        // the user's language, with the Chinese text as the default.
        e.getFormShowParameter().setCustomParam(FSP_CTRLTYPE_NAME, ResManager.loadKDString("国家","DemoUserListPlugin_0","bos-permission-formplugin",new Object[0]));//控制类型的名称，用于提示



        // Ids are joined with a bare comma and no spaces, for example "1000001,1000002" names two
        // objects.
        e.getFormShowParameter().setCustomParam(FSP_DIMOBJIDS, "1000001,1000002");//哪些对象需要从用户权限分配时移除，支持多个，用逗号分隔

        e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB, "true");//隐藏用字段权限分配页签

        e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB, "true");//隐藏用数据权限分配页签
    }
}

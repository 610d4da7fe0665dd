/*
 * Follows the same pattern as DemoUserListPlugin, but for a customer dimension and the "_inh" role
 * and permission assignment forms. It sets no list of dimension objects to hide, so the opened
 * forms receive no FormShowParam_dimensionObjIds entry at all. Apart from that, the
 * special-operation flag and both tab-hiding flags are set exactly as in the first demo.
 */
package kd.bos.permission.formplugin.demo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class DemoUserListPlugin2 extends AbstractListPlugin {

    private static final String FSP_SHOWFORSPECIAL= "FormShowParam_ShowForSpecialUser";//自定义参数，指定打开用户列表时显示指定操作列： 授予角色、撤销角色、授予权限、撤销权限

    private static final String FSP_DIM= "FormShowParam_dimension";//自定义参数，指定用户权限分配时的维度标识

    private static final String FSP_FORMNAME_ASSIGNROLE= "formShowParam_formName_assignRole";//自定义参数，指定用户角色分配显示的单据的标识

    private static final String FSP_FORMNAME_ASSIGNPERM= "formShowParam_formName_assignPerm";//自定义参数，指定用户特殊权限分配显示的单据的标识

    private static final String FSP_CTRLTYPE_NAME= "FormShowParam_CtrlType_Name";//自定义参数，指定维度控制类别名称


    private static final String FSP_DIMOBJIDS= "FormShowParam_dimensionObjIds"; //自定义参数，用户权限分配时需要隐藏的维度对象的IDS


    private static final String FSP_HIDE_FIELDPERMTAB= "FormShowParam_Hide_FieldPermTab"; //自定义参数，控制用户权限分配时，是否需要隐藏分配字段权限的页签

    private static final String FSP_HIDE_DATAPERMTAB= "FormShowParam_Hide_DataPermTab"; //自定义参数，控制用户权限分配时，是否需要隐藏分配数据权限的页签

    private static final String FORMSHOWPARM_SHOW_UNABLEINFO = "formShowParm_show_unableInfo"; //自定义参数，控制用户权限功能不可用时的信息



    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCustomParam(FSP_SHOWFORSPECIAL, "true");//打开时，允许操作列显示额外操作
        e.getFormShowParameter().setCustomParam(FSP_DIM, "DIM_CUSTOMER");//权限分配时维度类型标识
        e.getFormShowParameter().setCustomParam(FSP_FORMNAME_ASSIGNROLE, "perm_user_assignrole_inh");//角色分配时的单据标识
        e.getFormShowParameter().setCustomParam(FSP_FORMNAME_ASSIGNPERM, "perm_user_assignperm_inh");//权限分配时的单据标识
        // The resource key DemoUserListPlugin2_0 differs from the first demo's key, so each
        // caption has its own translation entry.
        e.getFormShowParameter().setCustomParam(FSP_CTRLTYPE_NAME, ResManager.loadKDString("渠道","DemoUserListPlugin2_0","bos-permission-formplugin",new Object[0]));//控制类型的名称，用于提示

        e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB, "true");//隐藏用字段权限分配页签

        e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB, "true");//隐藏用数据权限分配页签
    }
}

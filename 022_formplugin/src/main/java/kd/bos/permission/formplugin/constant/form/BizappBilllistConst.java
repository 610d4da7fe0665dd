/*
 * Holds ids for the business-app bill list: its filter control, form and entity, and the close
 * callback of the app picker.
 */
package kd.bos.permission.formplugin.constant.form;

public interface BizappBilllistConst {
    /*控件标识*/
    String FILTER_CONTAINER = "filtercontainerap";
    String BILLLIST_BIZAPP = "perm_bizapp_billlist";
    
    String ENTITY_BIZAPP = "bos_devportal_bizapp";
    
    //callBack
    /**
     * 关闭业务应用选择页面的回调
     */
    String CLSCLBK_SELBIZAPP = "selectBizApp";
}

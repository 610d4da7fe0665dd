/*
 * Holds deprecated string keys for a shared list page: the org toolbar and its new and delete
 * buttons, the close-callback identifiers for the org F7 list and tree-list pickers, and the org
 * entity name.
 */
package kd.bos.orgview.constant;

@Deprecated
public interface MainDataViewConst {
	
	/**
	 * 共享列表上组织工具条
	 */
	public static final String TOOLBAR_ORG = "toolbar_org";
	public static final String TOOLBAT_NEW = "btnnew";
	public static final String TOOLBAT_DEL = "btndel";
	/**
	 * 共享列表上组织新增方案按钮 
	 */
	public static final String BARITEM_NEW = "tblnew";
	
	/**
	 * 共享主数据管理页面快速删除按钮
	 */
	public static final String BARITEM_DELETE = "tbldel";
	
	/**数据关联F7列表回调事件**/
	public static final String CLOSECALLBACK_ORGF7LIST = "OrgF7List";
	
	/**数据关联F7列表回调事件**/
	public static final String CLOSECALLBACK_ORGF7TREELIST = "OrgF7TreeList";
	
	/**
	 * 实体：组织
	 */
	public static final String ENTITY_ORG = "bos_org";
	
}

/*
 * Holds the metadata keys of the forms and entities used by the organization multi-view pages. Two
 * of these values, bos_org_biz and bos_org_viewschema, also appear as literal keys in
 * OrgF7ViewListFormPlugin's queries, so changing one here does not change those lookups.
 */
package kd.bos.orgview.model;

@Deprecated
public class OrgViewEntityType {
    /**
     * 不能随意修改
     * 组织多视图相关业务实体对应的表单元数据标识
     */
    @Deprecated
	public static final String Bos_OrgViewData = "bos_orgviewdata";//组织视图维护实体FID;
    @Deprecated
	public static final String Bos_Org_Biz = "bos_org_biz";//【组织】所有组织业务类型实体
    @Deprecated
	public static final String Bd_OrgTree_AddOrg = "bd_orgtree_addorg";//组织多视图查看界面添加下级组织实体
    @Deprecated
	public static final String Bos_Org = "bos_org";//组织多视图组织详细信息实体;
    @Deprecated
	public static final String Bos_OrgUnit = "bos_orgunit";//组织多视图组织详细信息实体;
    @Deprecated
	public static final String Org_ViewSchema = "bos_org_viewschema";//组织多视图方案实体;
    @Deprecated
	public static final String Org_structure = "bos_org_structure";//组织多视图组织关系表单;
	@Deprecated
	public static final String Org_maindatactlviewedit = "bos_maindatactlviewedit";//字段管控显示列配置;
}

/*
 * Builds the rows of a user permission report by combining three kinds of permission: those
 * granted directly, those disabled for a user, and those inherited through role assignments. Rows
 * whose source is "3" are labelled with the business role name and text, and the other rows get a
 * dash or the role name. query reads the filter panel and builds two parallel conditions, one with
 * entry-entity paths and one with flat paths. It then queries and unions the grant, disabled and
 * role tables, inner-joins app/cloud and user master data, filters by permission status and sorts.
 * For a dimension type other than bos_org it switches to the multi-type entities and left-joins
 * that dimension's number and name.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Report list data plugin whose query method returns the rows for the user permission report; the
 * two private helpers only turn selected basedata rows into id lists for "in" conditions.
 */
public class UserPermissionListDataRpt extends AbstractReportListDataPlugin {
	/**
	 * Resource project key passed to every ResManager.loadKDString call below, so each localized
	 * literal is looked up under this project.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	/**
	 * Used as the algo key for every QueryServiceHelper.queryDataSet call in query.
	 */
	private final String algoKey = getClass().getName();
	/**
	 * Sort columns for the returned dataset; every final select in query produces all seven of
	 * these names, so a rename there must be matched here.
	 */
	private static final String[] orderString = new String[] { "user", "dimtypenum", "cloud", "app", "objtype",
			"permitem", "sourcename" };

	/**
	 * Returns the business-role permtype label already wrapped in single quotes, because addField
	 * takes an expression and the quotes make it a string constant on every row.
	 */
	private String getBizroleDesc() {
		return ResManager.loadKDString("'业务角色'", "UserPermissionListDataRpt_7", SYSTEM_TYPE, new Object[0]);
	}

	public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
		FilterInfo filterInfo = queryParam.getFilter();
		List<Long> orgIds = null;
		List<Long> userIds = null;
		List<String> objTypes = null;
		List<String> apps = null;
		List<String> permList = null;
		List<String> cloudList = null;
		// A null collection means that filter was left empty and adds no condition; a non-null but
		// empty collection still becomes an empty list and its "in" condition is still added.
		DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
		Long dim = filterInfo.getLong("dims");
		DynamicObjectCollection users = filterInfo.getDynamicObjectCollection("users");
		DynamicObjectCollection objectTypes = filterInfo.getDynamicObjectCollection("objecttypes");
		DynamicObjectCollection app = filterInfo.getDynamicObjectCollection("apps");
		DynamicObjectCollection permFilter = filterInfo.getDynamicObjectCollection("permfilter");
		DynamicObjectCollection cloudFilter = filterInfo.getDynamicObjectCollection("cloudfilter");
		int selectPermStatus = filterInfo.getInt("selectpermstatus");
		String selectDimType = filterInfo.getString("selectdimtype");
		if (orgs != null) {
			orgIds = getIdList(orgs);
		}
		if (users != null) {
			userIds = getIdList(users);
		}
		if (objectTypes != null) {
			objTypes = getObjectTypeList(objectTypes);
		}
		if (app != null) {
			apps = getObjectTypeList(app);
		}
		if (permFilter != null) {
			permList = getObjectTypeList(permFilter);
		}
		if (cloudFilter != null) {
			cloudList = getObjectTypeList(cloudFilter);
		}
		// Starts from an always-true 1=1 so each later condition can simply be and-ed on. nFilters
		// uses entryentity paths for the grant entities, and disFuncPermFilter uses the flat paths
		// of the disabled-permission entities.
		QFilter nFilters = new QFilter("1", "=", 1);
		QFilter disFuncPermFilter = new QFilter("1", "=", 1);
		if (userIds != null) {
			nFilters = nFilters.and(new QFilter("user", "in", userIds));
			disFuncPermFilter = disFuncPermFilter.and(new QFilter("user", "in", userIds));
		}
		// Org ids apply only when dims is 0, and a nonzero dims applies only when no orgs were
		// chosen. With both orgs and a nonzero dims, neither condition is added to these two
		// filters.
		if ((orgIds != null && dim.equals(Long.valueOf(0L)))) {
			nFilters = nFilters.and(new QFilter("org.id", "in", orgIds));
			disFuncPermFilter = disFuncPermFilter.and(new QFilter("org.id", "in", orgIds));
		} else if ((orgIds == null && !dim.equals(Long.valueOf(0L)))) {
			nFilters = nFilters.and(new QFilter("dimtypeid", "=", dim));
			disFuncPermFilter = disFuncPermFilter.and(new QFilter("dimtypeid", "=", dim));
		}
		if (objTypes != null) {
			nFilters = nFilters.and(new QFilter("entryentity.entitytype", "in", objTypes));
			disFuncPermFilter = disFuncPermFilter.and(new QFilter("entitytype", "in", objTypes));
		}
		if (permList != null) {
			nFilters = nFilters.and(new QFilter("entryentity.permitem", "in", permList));
			disFuncPermFilter = disFuncPermFilter.and(new QFilter("permitem", "in", permList));
		}
		if (apps != null) {
			nFilters = nFilters.and(new QFilter("entryentity.bizapp", "in", apps));
			disFuncPermFilter = disFuncPermFilter.and(new QFilter("bizapp", "in", apps));
		}
		// With no dimension type chosen the report uses the organization dimension, which decides
		// every later bos_org branch.
		if (StringUtils.isEmpty(selectDimType)) {
			selectDimType = "bos_org";
		}
		// Defaults for the organization case: perm_userperm, org number/name as
		// dimtypenum/dimtypename, and dimtype DIM_ORG.
		DataSet dimTypeDataSet = null;
		String entityName = "perm_userperm";
		String dimtypeFields = " org.number as dimtypenum, org.name as dimtypename, ";
		QFilter dimFilter = new QFilter("dimtype", "=", "DIM_ORG");
		String dimTypeName = PermCommonUtil.getDimTypeName(selectDimType);
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(selectDimType);
		// For another dimension type, the basedata's id, number and name are loaded once as
		// notOrgId/notOrgNum/notOrgName for the left joins below. The grant entity becomes
		// perm_userperm_multype, only dimtypeid is selected, and suitableDimType[0] filters the
		// grant rows; [1] is used later for disabled and role rows.
		if (!selectDimType.equals("bos_org")) {
			BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache
					.getDataEntityType(selectDimType);
			String numberProperty = dataEntityType.getNumberProperty();
			String nameProperty = dataEntityType.getNameProperty();
			dimTypeDataSet = QueryServiceHelper.queryDataSet(algoKey, selectDimType,
					"id as notOrgId," + numberProperty + " as notOrgNum ," + nameProperty + " as notOrgName", null,
					null);
			entityName = "perm_userperm_multype";
			dimtypeFields = " dimtypeid as dimtypeid, ";
			dimFilter = new QFilter("dimtype", "=", suitableDimType[0]);
		}

		// Directly granted permissions: entry rows whose source is not "3". Constant columns give
		// sourcename '-', the direct-grant permtype and the granted permstatus. The includesuborg
		// case expression comes from a resource so its yes/no text is localized.
		DataSet userPermDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName,
				"user.id as userid, user.name as user, " + dimtypeFields
						+ ResManager.loadKDString(
								" case when includesuborg = '0' then '否' else '是' end as includesuborg, entryentity.bizapp.number as appnumber,",
								"UserPermissionListDataRpt_15", SYSTEM_TYPE, new Object[0])
						+ "entryentity.bizapp.name as app, entryentity.entitytype.number as objtype, entryentity.permitem.name as permitem",
				new QFilter[] { nFilters, new QFilter("entryentity.source", "<>", "3"), dimFilter }, null)
				.addField("'-'", "sourcename")
				.addField(
						ResManager.loadKDString("'直接授权'", "UserPermissionListDataRpt_13", SYSTEM_TYPE, new Object[0]),
						"permtype")
				.addField(ResManager.loadKDString("'有权'", "UserPermissionListDataRpt_1", SYSTEM_TYPE, new Object[0]),
						"permstatus");
		// Same grant query restricted to source "3"; the business role name fills sourcename and
		// getBizroleDesc supplies permtype.
		DataSet userBizRolePermDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName,
				"user.id as userid, user.name as user," + dimtypeFields
						+ ResManager.loadKDString(
								" case when includesuborg = '0' then '否' else '是' end as includesuborg, entryentity.bizapp.number as appnumber,",
								"UserPermissionListDataRpt_15", SYSTEM_TYPE, new Object[0])
						+ "entryentity.bizapp.name as app, entryentity.entitytype.number as objtype, entryentity.permitem.name as permitem,entryentity.bizroleid.name as sourcename",
				new QFilter[] { nFilters, new QFilter("entryentity.source", "=", "3"), dimFilter }, null)
				.addField(getBizroleDesc(), "permtype")
				.addField(ResManager.loadKDString("'有权'", "UserPermissionListDataRpt_1", SYSTEM_TYPE, new Object[0]), "permstatus");
		// The union takes a copy so userBizRolePermDataSet itself stays available for the single
		// business role branch further down.
		userPermDataSet = userPermDataSet.union(userBizRolePermDataSet.copy());

		// Replaces dimtypeid with the dimension's number and name by left join, so a row whose
		// dimtypeid has no match is kept with empty values. It also switches to the multi-type
		// disabled-permission entity and suitableDimType[1].
		if (!selectDimType.equals("bos_org")) {
			userPermDataSet = userPermDataSet.leftJoin(dimTypeDataSet.copy()).on("dimtypeid", "notOrgId")
					.select(new String[] { "userid", "user", "notOrgNum", "notOrgName", "includesuborg", "appnumber",
							"app", "objtype", "permitem", "sourcename", "permtype", "permstatus" })
					.finish();
			entityName = "perm_disfunperm_multype";
			dimFilter = new QFilter("dimtype", "=", suitableDimType[1]);
		} else {
			userPermDataSet.select(new String[] { "userid", "user", "dimtypenum", "dimtypename", "includesuborg",
					"appnumber", "app", "objtype", "permitem", "sourcename", "permtype", "permstatus" });
			// The organization case reads perm_disfunperm and filters dimtype on bos_org, not on
			// DIM_ORG as the grant query did.
			entityName = "perm_disfunperm";
			dimFilter = new QFilter("dimtype", "=", "bos_org");
		}

		// Disabled permissions, split on source "3" like the grants: includesuborg is a fixed '-',
		// and permstatus is the disabled literal. They use disFuncPermFilter because these
		// entities keep bizapp, entitytype and permitem directly on the row.
		DataSet userForbiddenPermDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName,
				"user.id as userid, user.name as user," + dimtypeFields
						+ " '-' as includesuborg, bizapp.number as appnumber, bizapp.name as app,entitytype.number as objtype, permitem.name as permitem",
				new QFilter[] { disFuncPermFilter, new QFilter("source", "<>", "3"), dimFilter }, null)
				.addField("'-'", "sourcename")
				.addField(
						ResManager.loadKDString("'禁用权限'", "UserPermissionListDataRpt_14", SYSTEM_TYPE, new Object[0]),
						"permtype")
				.addField(ResManager.loadKDString("'禁用'", "UserPermissionListDataRpt_2", SYSTEM_TYPE, new Object[0]), "permstatus");
		DataSet userBizRoleForbiddenPermDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName,
				"user.id as userid, user.name as user, " + dimtypeFields
						+ " '-' as includesuborg, bizapp.number as appnumber, bizapp.name as app,entitytype.number as objtype, permitem.name as permitem, bizroleid.name as sourcename",
				new QFilter[] { disFuncPermFilter, new QFilter("source", "=", "3"), dimFilter }, null)
				.addField(getBizroleDesc(), "permtype").addField(
						ResManager.loadKDString("'禁用'", "UserPermissionListDataRpt_2", SYSTEM_TYPE, new Object[0]),
						"permstatus");
		// Copied for the same reason as the grant union: userBizRoleForbiddenPermDataSet is reused
		// in the single business role branch.
		userForbiddenPermDataSet = userForbiddenPermDataSet.union(userBizRoleForbiddenPermDataSet.copy());

		// Prepares the role assignment query. The multi-type entity exposes the dimension as
		// itemclass.id and is filtered on itemclasstypefield. In the organization case the org
		// columns and the bos_org dimtype filter set above stay in force.
		if (!selectDimType.equals("bos_org")) {
			userForbiddenPermDataSet = userForbiddenPermDataSet.leftJoin(dimTypeDataSet.copy())
					.on("dimtypeid", "notOrgId").select(new String[] { "userid", "user", "notOrgNum",
							"notOrgName", "includesuborg", "appnumber", "app", "objtype", "permitem", "sourcename",
							"permtype", "permstatus" })
					.finish();
			entityName = "perm_userrole_multype";
			dimtypeFields = " itemclass.id as dimtypeid, ";
			dimFilter = new QFilter("itemclasstypefield", "=", suitableDimType[1]);
		} else {
			userForbiddenPermDataSet.select(new String[] { "userid", "user", "dimtypenum", "dimtypename",
					"includesuborg", "appnumber", "app", "objtype", "permitem", "sourcename", "permtype", "permstatus" });
			entityName = "perm_userrole";
		}

		// Each branch builds the same twelve columns in the same order (user, dimension,
		// includesuborg, app, object, item, source, permtype, permstatus), which the unions depend
		// on.
		userPermDataSet = userPermDataSet.union(userForbiddenPermDataSet);
		// The role permission filter only uses object types, apps and permission items. When none
		// is selected the single array element is null.
		QFilter appAndObjTypeFilter = null;
		if (objTypes != null) {
			appAndObjTypeFilter = new QFilter("roleperm.entity", "in", objTypes);
		}
		if (apps != null) {
			if (appAndObjTypeFilter != null) {
				appAndObjTypeFilter = appAndObjTypeFilter.and(new QFilter("roleperm.bizapp", "in", apps));
			} else {
				appAndObjTypeFilter = new QFilter("roleperm.bizapp", "in", apps);
			}
		}
		if (permList != null) {
			if (appAndObjTypeFilter != null) {
				appAndObjTypeFilter = appAndObjTypeFilter.and(new QFilter("roleperm.permitem", "in", permList));
			} else {
				appAndObjTypeFilter = new QFilter("roleperm.permitem", "in", permList);
			}
		}
		QFilter[] appAndObjTypeFilters = new QFilter[] { appAndObjTypeFilter };
		// Flattens every role's permission entries into one row per entity, app and permission
		// item, keyed by role id for the joins below.
		DataSet roleDataSet = QueryServiceHelper.queryDataSet(algoKey, "perm_roleperm",
				"number, name, roleid.id as role, roleid.name as rolename, roleperm.entity.number as objtype, roleperm.bizapp.number as appnumber, roleperm.bizapp.name as app, roleperm.permitem.name as permitem, enable",
				appAndObjTypeFilters, null);

		// Role assignments are filtered by user and org. The org condition here does not depend on
		// dims, unlike the grant filters.
		QFilter userRoleFilter = null;
		if (userIds != null) {
			userRoleFilter = new QFilter("user", "in", userIds);
		}
		if (orgIds != null) {
			if (userRoleFilter != null) {
				userRoleFilter = userRoleFilter.and(new QFilter("org.id", "in", orgIds));
			} else {
				userRoleFilter = new QFilter("org.id", "in", orgIds);
			}
		}
		// Assignments of enabled roles whose source is not "3"; the role name becomes sourcename.
		DataSet userRoleDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName,
				"user.id as userid, user.name as user, " + dimtypeFields
						+ ResManager.loadKDString(
								" case when includesuborg = '0' then '否' else '是' end as includesuborg, role.id as role, role.name as sourcename",
								"UserPermissionListDataRpt_16", SYSTEM_TYPE, new Object[0]),
				new QFilter[] { userRoleFilter, new QFilter("source", "<>", "3"), new QFilter("role.enable", "=", "1"),
						dimFilter },
				null);
		// Assignments with source "3", where the business role name becomes sourcename instead.
		DataSet userRoleBizRoleDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName,
				"user.id as userid, user.name as user, " + dimtypeFields
						+ ResManager.loadKDString(
								" case when includesuborg = '0' then '否' else '是' end as includesuborg, role.id as role, bizroleid.name as sourcename",
								"UserPermissionListDataRpt_17", SYSTEM_TYPE, new Object[0]),
				new QFilter[] { userRoleFilter, new QFilter("source", "=", "3"), new QFilter("role.enable", "=", "1"),
						dimFilter },
				null);
		DataSet userRolePermDS = null;
		// An inner join on role expands each assignment into one row per permission of that role.
		// An assignment whose role has no matching permission rows, for example after the app
		// filter, produces no report row.
		if (!selectDimType.equals("bos_org")) {
			userRoleDataSet = userRoleDataSet.leftJoin(dimTypeDataSet.copy())
					.on("dimtypeid", "notOrgId")
					.select(new String[] { "userid", "user", "notOrgNum", "notOrgName", "includesuborg", "sourcename",
							"role" })
					.finish();
			userRolePermDS = userRoleDataSet.join(roleDataSet.copy(), JoinType.INNER).on("role", "role")
					.select(new String[] { "userid", "user", "notOrgNum", "notOrgName", "includesuborg", "appnumber",
							"app", "objtype", "permitem", "sourcename" })
					.finish();
		} else {
			userRolePermDS = userRoleDataSet.join(roleDataSet.copy(), JoinType.INNER).on("role", "role")
					.select(new String[] { "userid", "user", "dimtypenum", "dimtypename", "includesuborg", "appnumber",
							"app", "objtype", "permitem", "sourcename" })
					.finish();
		}

		// Role-derived rows get the common-role permtype and are always marked granted.
		userRolePermDS = userRolePermDS
				.addField(ResManager.loadKDString("'通用角色'", "UserPermissionListDataRpt_8", SYSTEM_TYPE, new Object[0]),
						"permtype")
				.addField(ResManager.loadKDString("'有权'", "UserPermissionListDataRpt_1", SYSTEM_TYPE, new Object[0]),
						"permstatus");

		DataSet userBizRoleRolePermDS = null;
		if (!selectDimType.equals("bos_org")) {
			userRoleBizRoleDataSet = userRoleBizRoleDataSet.leftJoin(dimTypeDataSet.copy())
					.on("dimtypeid", "notOrgId")
					.select(new String[] { "userid", "user", "notOrgNum", "notOrgName", "includesuborg", "sourcename",
							"role" })
					.finish();
			// roleDataSet is used here without copy, since this is its last use.
			userBizRoleRolePermDS = userRoleBizRoleDataSet.join(roleDataSet, JoinType.INNER).on("role", "role")
					.select(new String[] { "userid", "user", "notOrgNum", "notOrgName", "includesuborg", "appnumber",
							"app", "objtype", "permitem", "sourcename" })
					.finish();
		} else {
			userBizRoleRolePermDS = userRoleBizRoleDataSet.join(roleDataSet, JoinType.INNER).on("role", "role")
					.select(new String[] { "userid", "user", "dimtypenum", "dimtypename", "includesuborg", "appnumber",
							"app", "objtype", "permitem", "sourcename" })
					.finish();
		}

		userBizRoleRolePermDS = userBizRoleRolePermDS.addField(getBizroleDesc(), "permtype")
				.addField(ResManager.loadKDString("'有权'", "UserPermissionListDataRpt_1", SYSTEM_TYPE, new Object[0]),
						"permstatus");

		userRolePermDS = userRolePermDS.union(userBizRoleRolePermDS.copy());
		// userPermDataSet now holds direct, disabled and role-derived rows together.
		userPermDataSet = userPermDataSet.union(userRolePermDS);
		// With no cloud selected an empty filter array is passed, so every app is loaded.
		QFilter[] cloudFilters = null;
		if (cloudList != null) {
			QFilter cloudQFilter = new QFilter("bizcloud", "in", cloudList);
			cloudFilters = new QFilter[] { cloudQFilter };
		} else {
			cloudFilters = new QFilter[0];
		}

		// App number to cloud name lookup. The inner join on appnumber drops any row whose app is
		// not in this list, which is how the cloud filter takes effect.
		DataSet cloudAppDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_devportal_bizapp",
				"number,name,bizcloud.name as cloud", cloudFilters, null);

		DataSet allUserDataSet = null;
		if (!selectDimType.equals("bos_org")) {
			allUserDataSet = userPermDataSet.join(cloudAppDataSet.copy(), JoinType.INNER).on("appnumber", "number")
					.select(
							new String[] { "userid", "user", "notOrgNum", "notOrgName", "includesuborg", "app",
									"objtype", "permitem", "sourcename", "permtype", "permstatus" },
							new String[] { "cloud" })
					.finish();
		} else {
			allUserDataSet = userPermDataSet.join(cloudAppDataSet.copy(), JoinType.INNER).on("appnumber", "number")
					.select(
							new String[] { "userid", "user", "dimtypenum", "dimtypename", "includesuborg", "app",
									"objtype", "permitem", "sourcename", "permtype", "permstatus" },
							new String[] { "cloud" })
					.finish();
		}
		// User master data supplies work number and localized enable and locked texts. Without a
		// user filter the array holds a single null.
		QFilter userFilter = null;
		if (userIds != null) {
			userFilter = new QFilter("id", "in", userIds);
		}
		DataSet userDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_user",
				"case when enable = '0' then '禁用' else '可用' end as enable, id as id, name as user, number as worknumber,case when islocked = '1' then '是' else '否' end as islocked",
				new QFilter[] { userFilter }, null);

		// In single business role mode the result is rebuilt only from the business-role rows: the
		// source "3" grants, disabled rows and role-derived rows. allUserDataSet is then ignored.
		boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
		DataSet singleBizRoleUserDataSet = null;
		if (isSingleBizRole) {
			// The business-role grant and disabled rows still carry dimtypeid, so they are
			// left-joined to the dimension first. The role-derived rows were already joined, so
			// they are unioned after the lookup, then cloud and user data are joined and notOrg*
			// is renamed to dimtypename/dimtypenum.
			if (!selectDimType.equals("bos_org")) {
				singleBizRoleUserDataSet = userBizRolePermDataSet
						.union(userBizRoleForbiddenPermDataSet)
						.leftJoin(dimTypeDataSet).on("dimtypeid", "notOrgId").select(new String[] { "userid", "user",
								"notOrgNum", "notOrgName", "includesuborg", "appnumber", "app", "objtype",
								"permitem", "sourcename", "permtype", "permstatus" })
						.finish().union(userBizRoleRolePermDS).join(cloudAppDataSet, JoinType.INNER).on("appnumber", "number")
						.select(new String[] { "userid", "user", "notOrgName", "notOrgNum", "includesuborg", "cloud",
								"app", "objtype", "permitem", "sourcename", "permtype", "permstatus",
								"'" + dimTypeName + "' as dimtype" })
						.finish().join(userDataSet, JoinType.INNER).on("userid", "id")
						.select(new String[] { "user", "notOrgName as dimtypename", "notOrgNum as dimtypenum",
								"includesuborg", "cloud", "app", "objtype", "permitem", "sourcename", "permtype",
								"permstatus", "'" + dimTypeName + "' as dimtype" },
								new String[] { "islocked", "enable", "worknumber" })
						.finish();
			} else {
				// In the organization case all three business-role datasets already share the org
				// columns, so they are unioned in one call before the cloud and user joins.
				singleBizRoleUserDataSet = userBizRolePermDataSet
						.union(new DataSet[] { userBizRoleForbiddenPermDataSet, userBizRoleRolePermDS })
						.join(cloudAppDataSet, JoinType.INNER).on("appnumber", "number")
						.select(new String[] { "userid", "user", "dimtypename", "dimtypenum", "includesuborg", "cloud",
								"app", "objtype", "permitem", "sourcename", "permtype", "permstatus",
								"'" + dimTypeName + "' as dimtype" })
						.finish().join(userDataSet, JoinType.INNER).on("userid", "id")
						.select(new String[] { "user", "dimtypename", "dimtypenum", "includesuborg", "cloud", "app",
								"objtype", "permitem", "sourcename", "permtype", "permstatus",
								"'" + dimTypeName + "' as dimtype" },
								new String[] { "islocked", "enable", "worknumber" })
						.finish();
			}
		} else if (!selectDimType.equals("bos_org")) {
			// Adds the user's work number, locked and enable texts and the dimension type name as
			// a constant column. The inner join drops rows whose user is not in userDataSet.
			allUserDataSet = allUserDataSet.join(userDataSet, JoinType.INNER).on("userid", "id")
					.select(new String[] { "user", "notOrgName as dimtypename", "notOrgNum as dimtypenum",
							"includesuborg", "cloud", "app", "objtype", "permitem", "sourcename", "permtype",
							"permstatus", "'" + dimTypeName + "' as dimtype" },
							new String[] { "islocked", "enable", "worknumber" })
					.finish();
		} else {
			allUserDataSet = allUserDataSet.join(userDataSet, JoinType.INNER).on("userid", "id")
					.select(new String[] { "user", "dimtypename", "dimtypenum", "includesuborg", "cloud", "app",
							"objtype", "permitem", "sourcename", "permtype", "permstatus",
							"'" + dimTypeName + "' as dimtype" },
							new String[] { "islocked", "enable", "worknumber" })
					.finish();
		}

		// selectPermStatus 1 returns every row, 2 keeps only granted rows, and any other value
		// keeps only disabled rows. The filter expressions are localized with the same literals
		// the addField calls wrote. For example, 2 keeps a direct grant or role row and drops
		// every disabled-permission row.
		if (selectPermStatus == 1) {
			if (isSingleBizRole) {
				return singleBizRoleUserDataSet.copy().orderBy(orderString);
			}
			return allUserDataSet.copy().orderBy(orderString);
		} else if (selectPermStatus == 2) {
			if (isSingleBizRole) {
				singleBizRoleUserDataSet = singleBizRoleUserDataSet.filter(ResManager.loadKDString("permstatus='有权'",
						"UserPermissionListDataRpt_11", SYSTEM_TYPE, new Object[0]));
				return singleBizRoleUserDataSet.copy().orderBy(orderString);
			}
			allUserDataSet = allUserDataSet.filter(
					ResManager.loadKDString("permstatus='有权'", "UserPermissionListDataRpt_11", SYSTEM_TYPE, new Object[0]));
		} else {
			if (isSingleBizRole) {
				singleBizRoleUserDataSet = singleBizRoleUserDataSet.filter(ResManager.loadKDString("permstatus='禁用'",
						"UserPermissionListDataRpt_12", SYSTEM_TYPE, new Object[0]));
				return singleBizRoleUserDataSet.copy().orderBy(orderString);
			}
			allUserDataSet = allUserDataSet.filter(
					ResManager.loadKDString("permstatus='禁用'", "UserPermissionListDataRpt_12", SYSTEM_TYPE, new Object[0]));
		}

		// Reached for statuses 2 and other values when single business role mode is off, after the
		// filter above.
		return allUserDataSet.orderBy(orderString);
	}

	/**
	 * Reads each selected row's id as a long, keeping selection order and any duplicates; an empty
	 * collection gives an empty list.
	 */
	private List<Long> getIdList(DynamicObjectCollection objList) {
		List<Long> idList = new ArrayList<>();
		for (DynamicObject obj : objList) {
			idList.add(Long.valueOf(obj.getLong("id")));
		}
		return idList;
	}

	/**
	 * Same as getIdList but keeps the id as a string, as the app, object type, permission item and
	 * cloud conditions compare string keys.
	 */
	private List<String> getObjectTypeList(DynamicObjectCollection objList) {
		List<String> idList = new ArrayList<>();
		for (DynamicObject obj : objList) {
			idList.add(String.valueOf(obj.getString("id")));
		}
		return idList;
	}
}

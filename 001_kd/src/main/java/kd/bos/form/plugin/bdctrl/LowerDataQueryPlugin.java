/*
 * Shows, in a list, the records of the base-data entity named by the "entityNumber" show parameter
 * that the org in "useOrgId" can reach, together with the control units that sit beneath it.
 * initialize and search both read that org id into the useOrgId field and then call
 * getIdsByEntityNumberAndUseOrgId. That method gets the org list from getLowerCuOrg and runs a
 * three-part UNION query to collect the record ids. initialize limits the list to those ids and
 * hides one pair of name/number columns. search rebuilds the filter on each Enter, adding LIKE
 * conditions built from the search box.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class LowerDataQueryPlugin extends AbstractListPlugin implements SearchEnterListener {

    /**
     * Set from the "useOrgId" show parameter, which may arrive as an Integer or a Long and is
     * widened to Long; any other type, including a missing value, leaves the list unconfigured
     * after an error notification.
     */
    private Long useOrgId = null;

    public static final String BASEDATAUSEREGSUFFIX = "UseReg";
    public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
    public static final String ENTITYNUMBER = "entityNumber";
    public static final String USEORGID = "useOrgId";

    /**
     * 是否控制单元
     */
    private static final String ISCTRLUNIT = "1";
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";

    @Override
    public void initialize() {
        BillList billList = this.getControl("billlistap");
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        // Each branch re-reads the same custom parameter; it is checked against Integer first,
        // then Long.
        if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Integer) {
            useOrgId = ((Integer) this.getView().getFormShowParameter().getCustomParam(USEORGID)).longValue();
        } else if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Long) {
            useOrgId = (Long) this.getView().getFormShowParameter().getCustomParam(USEORGID);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("业务组织类型异常", "LowerDataQueryPlugin_0", "bos-bd-formplugin", new Object[0]));
            return;
        }

        // Computed once here; search re-runs the same query instead of reusing this set.
        Set<Long> ids = this.getIdsByEntityNumberAndUseOrgId(entityNumber, useOrgId);

        billList.setBillFormId(entityNumber);
        billList.getFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        // Runs when list columns are built, so it needs entityNumber captured from the enclosing
        // method to look up the entity metadata.
        billList.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
                IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
                if (dataEntityType instanceof BasedataEntityType) {
                    BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
                    // A masteridType of 2 sets visibility 0 on the plain name/number columns; any
                    // other value does so on masterid.name/masterid.number instead.
                    if (2 == basedataEntityType.getMasteridType()) {
                        beforeCreateListColumnsArgs.getListColumn("name").setVisible(0);
                        beforeCreateListColumnsArgs.getListColumn("number").setVisible(0);
                    } else {
                        beforeCreateListColumnsArgs.getListColumn("masterid.name").setVisible(0);
                        beforeCreateListColumnsArgs.getListColumn("masterid.number").setVisible(0);
                    }

                }
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {

        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void search(SearchEnterEvent event) {

        BillList billList = this.getControl("billlistap");
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        billList.setBillFormId(entityNumber);
        // 1 marks an entity whose masteridType is 2; later this makes plain number/name search
        // fields be rewritten to their masterid paths.
        int entityType = 0;
        IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            if (2 == basedataEntityType.getMasteridType()) {
                entityType = 1;
            }


        }
        // Same type check as initialize; returning here leaves the previous filter in place and
        // skips the refresh.
        if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Integer) {
            useOrgId = ((Integer) this.getView().getFormShowParameter().getCustomParam(USEORGID)).longValue();
        } else if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Long) {
            useOrgId = (Long) this.getView().getFormShowParameter().getCustomParam(USEORGID);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("业务组织类型异常", "LowerDataQueryPlugin_0", "bos-bd-formplugin", new Object[0]));
            return;
        }

        List<Map<String, Object>> searchFields = event.getSearchFields();
        Set<Long> ids = getIdsByEntityNumberAndUseOrgId(entityNumber, useOrgId);
        QFilter idFilter = new QFilter("id", "in", ids);

        // With no search fields, only the id restriction is set, which replaces any earlier text
        // conditions.
        if (null == searchFields) {

            billList.setFilter(idFilter);

        } else {
            QFilter orFilter = null;
            QFilter filter = null;
            // Every field/value pair becomes a LIKE term, and all terms are ORed; e.g. fields
            // [number, name] with value [abc] give number like %abc% OR name like %abc%. The page
            // cache keeps only the last entry's JSON lists, because each entry overwrites them.
            for (Map<String, Object> map : searchFields) {
                List<String> filedList = (List<String>) map.get("fieldName");
                List<String> textList = (List<String>) map.get("value");
                String filelistStr = SerializationUtils.toJsonString(filedList);
                String textlistStr = SerializationUtils.toJsonString(textList);
                this.getPageCache().put("filedList", filelistStr);
                this.getPageCache().put("searchfiled", textlistStr);

                for (String filed : filedList) {
                    // For entityType 1, "number" becomes "masterid.number" and "name" becomes
                    // "masterid.name" before the terms are built.
                    if (entityType == 1) {
                        if ("number".equals(filed)) {

                            filed = "masterid.number";
                        }
                        if ("name".equals(filed)) {

                            filed = "masterid.name";
                        }

                    }
                    for (int j = 0; j < textList.size(); j++) {

                        if (null == orFilter) {
                            orFilter = new QFilter(filed, "like", "%" + textList.get(j) + "%");
                        }
                        filter = new QFilter(filed, "like", "%" + textList.get(j) + "%");
                        orFilter = QFilter.or(orFilter, filter);
                    }
                }
            }

            // The final filter is the visible-id set ANDed with the OR of all text terms.
            billList.setFilter(idFilter.and(orFilter));

        }

        // Reloads the list with the filter that has just been set.
        billList.refresh();

    }

    /**
     * Builds a UNION of three selects. The first takes status 'C' rows with FCTRLSTRATEGY 5 from
     * the entity's main table. The second takes rows registered in the "<alias>UseReg" table for
     * any listed org. The third takes status 'C' rows with FCTRLSTRATEGY 6 whose forgid is in the
     * list. For example, alias t_x gives tables t_x and t_xUseReg, and orgs [100, 200] are written
     * inline as "(100,200)". UNION removes duplicate ids, and each id is read as a string and
     * parsed to Long.
     */
    private Set<Long> getIdsByEntityNumberAndUseOrgId(String entityNumber, Long useOrgId) {
        List<Long> useOrgIds = this.getLowerCuOrg(useOrgId);
        Set<Long> ids = new HashSet(16);
        //主表
        String t_entity = ORM.create().getDataEntityType(entityNumber).getAlias();
        //使用组织子表
        String t_entityUseReg = ORM.create().getDataEntityType(entityNumber).getAlias() + BASEDATAUSEREGSUFFIX;

        StringBuilder sb = new StringBuilder();
        // getLowerCuOrg always puts useOrgId in its result, so this branch is taken and the empty
        // return below is reached only for an empty list.
        if (useOrgIds.size() > 0) {
            //查询全局共享 5
            sb.append(" select c.fid fdataid from ").append(t_entity);

            sb.append(" c  where c.fstatus ='C' and c.FCTRLSTRATEGY ='5'");//5全局共享

            sb.append(" union");
            //查询使用组织登记的数据
            sb.append(" select t.fdataid from ").append(t_entityUseReg).append(" t");
            sb.append(" inner join ").append(t_entity).append(" c on t.fdataid =c.fid");
            sb.append(" where c.fstatus ='C'");
            sb.append(" and t.fuseorgid in ");
            sb.append("(");
            for (Long useId : useOrgIds) {
                sb.append(useId).append(",");
            }
            // Removes the trailing comma left by the loop, so "(100,200," becomes "(100,200)".
            sb.deleteCharAt(sb.lastIndexOf(","));
            sb.append(")");
            sb.append(" union");
            //查询控制单元共享 6
            sb.append(" select e.fid fdataid from ").append(t_entity);
            sb.append(" e where e.fstatus ='C' and e.FCTRLSTRATEGY ='6'");
            sb.append(" and e.forgid in ");
            sb.append("(");
            for (Long useId : useOrgIds) {
                sb.append(useId).append(",");
            }
            sb.deleteCharAt(sb.lastIndexOf(","));
            sb.append(")");
            String sql = sb.toString();
            // The query runs on the database route of the entity, so both tables must live there.
            String dbRouteKey = ORM.create().getDataEntityType(entityNumber).getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            List<String> result = DB.query(dbRoute, sql, null, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws SQLException {
                    List<String> list = new ArrayList(16);
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                }
            });

            if (result.size() > 0) {
                for (String id : result) {
                    ids.add(Long.valueOf(id));
                }

            }

            return ids;

        }
        return ids;


    }

    /**
     * Starts the result with useOrgId, then finds all subordinate orgs in the entity's
     * control-view scheme. It then loads every enabled, unfrozen control-unit row from the org
     * structure and adds each one whose org is among those subordinates. If useOrgId itself
     * qualifies it appears twice; that only repeats a value in the SQL IN lists.
     */
    private List<Long> getLowerCuOrg(Long useOrgId) {
        List<Long> orgIds = new ArrayList(16);
        orgIds.add(useOrgId);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
        // The control view's number is passed as the view scheme to the subordinate-org lookup.
        String viewSchemaNumber = String.valueOf(ctrlview.get("number"));
        List<Long> allOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewSchemaNumber, orgIds, true);
        //查询控制单元
        String selectProperties = "org.id,isctrlunit";
        QFilter f1 = new QFilter("org.enable", "=", true);
        QFilter f2 = new QFilter("isctrlunit", "=", true);
        QFilter f3 = new QFilter("isfreeze", "=", false);
        DynamicObject[] orgs = BusinessDataServiceHelper.load(ENTITY_ORG_STRUCTURE, selectProperties, new QFilter[]{f1, f2, f3});
        for (DynamicObject org : orgs) {
            Long orgId = (Long) org.getDynamicObject("org").getPkValue();
            // Keeps an org only if it is a control unit and is also a subordinate found in the
            // view above.
            if (org.getBoolean("isctrlunit") && allOrgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;

    }

}

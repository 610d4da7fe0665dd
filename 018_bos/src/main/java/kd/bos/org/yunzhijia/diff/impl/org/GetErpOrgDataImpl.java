/*
 * Builds the ERP-side organization list used in the cloud-hub difference check. getBizData calls
 * getAdminOrgTree, which first calls getAdminOrgViewId to choose the views to read. Each structure
 * row in those views becomes a flat map holding ids, names, parent and cloud-hub ids, a freeze
 * flag and a sort code. The whole list is returned under the key "erp_org".
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.yunzhijia.diff.IGetErpData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GetErpOrgDataImpl implements IGetErpData {

    @Override
    public Map<String, Object> getBizData() {
        Map<String, Object> data = new HashMap<>();

        List<Map<String, Object>> lstOrgs = this.getAdminOrgTree();
        data.put("erp_org", lstOrgs);

        return data;
    }

    private List<Map<String, Object>> getAdminOrgTree() {

        List<Map<String, Object>> orgTreeData = new ArrayList<>();

        // Limits rows to the views returned by getAdminOrgViewId. That method always returns at
        // least one id, so this "in" filter is never empty.
        QFilter viewFilter = new QFilter("view", "in", this.getAdminOrgViewId());
        QFilter[] filters = new QFilter[] {viewFilter};

        String sField = "id,org,enable,org.id orgId,org.name name,fullname,org.fyzjorgid yzjorgid,yzjparentorgid,parent.id parentorgid,parent.name parentname,isfreeze,sortcode";
        // Rows come back ordered by longnumber. Try-with-resources closes the DataSet even when
        // reading a row throws.
        try (DataSet datas = QueryServiceHelper
            .queryDataSet("kd.bos.org.yunzhijia.diff.impl.org.GetErpOrgDataImpl.getAdminOrgTree",
                "bos_org_structure", sField, filters, "longnumber")) {
            Map<String, Object> map;
            String fieldOrgId = "orgId";
            for (Row orgObj : datas) {

                map = new HashMap<>();

                map.put("id", orgObj.getLong("id"));
                map.put("orgid", orgObj.getLong(fieldOrgId));
                // The org id goes under both "orgid" and "orgId", so a reader using either key
                // gets the same value.
                map.put(fieldOrgId, orgObj.getLong(fieldOrgId));
                map.put("enable", orgObj.get("enable"));

                String yzjOrgId = orgObj.getString("yzjorgid");
                // A cloud-hub id of "0" is reported as an empty string, so an unlinked org carries
                // "" rather than "0". A null value stays null.
                map.put("yzjorgid", "0".equals(yzjOrgId) ? "" : yzjOrgId);
                map.put("name", orgObj.get("name"));
                map.put("fullname", orgObj.get("fullname"));

                map.put("parentorgid", orgObj.get("parentorgid"));
                String yzjparentorgid = orgObj.getString("yzjparentorgid");
                yzjparentorgid = "0".equals(yzjparentorgid) ? "" : yzjparentorgid;
                map.put("parentyzjorgid", yzjparentorgid);

                // The cleaned parent cloud-hub id is stored under both "parentyzjorgid" and
                // "yzjparentorgid".
                map.put("yzjparentorgid", yzjparentorgid);
                map.put("parentname", orgObj.get("parentname"));

                map.put("isfreeze", orgObj.getBoolean("isfreeze"));
                map.put("sortcode", orgObj.get("sortcode"));
                orgTreeData.add(map);
            }
        }

        return orgTreeData;
    }

    private List<Long> getAdminOrgViewId() {
        // Selects view schemas with tree type "01" that are flagged as default.
        QFilter ftreetype = new QFilter("treetype", "=", "01");
        QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
        QFilter[] vFilters = new QFilter[] {ftreetype, defaultFilter};
        String selectFields = "id";
        DynamicObjectCollection viewCol = QueryServiceHelper.query("bos_org_viewschema", selectFields, vFilters);
        List<Long> adminOrgViewIds = new ArrayList<>(1);
        // With no matching view, the list falls back to the single id 1. Otherwise it holds every
        // matching view id.
        if (viewCol == null || viewCol.size() == 0) {
            adminOrgViewIds.add(1L);
        } else {
            for (DynamicObject view : viewCol) {
                adminOrgViewIds.add(view.getLong("id"));
            }
        }
        return adminOrgViewIds;
    }

}

/*
 * Before an organization save runs its transaction, the plugin collects the parent organization
 * IDs of the saved records and looks them up in bos_org_structure for view 16. It keeps, as
 * strings, the parents that have no row there or whose row is not flagged as a control unit. After
 * the transaction, each saved organization goes to the add-new handler, and any saved child whose
 * parent was kept joins the same list. The list lives in an instance field shared by the two
 * callbacks, so the before step must run first. A non-empty list is passed to
 * afterSetCtrlUintHandle with view 16.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 组织 - 保存插件
 *
 */
public class OrgSavePlugin extends AbstractOperationServicePlugIn {
    /**
     * Structure view ID, passed as a string to the after-save handler and parsed to a Long for the
     * bos_org_structure filter.
     */
    private final static String MAINDBCTRL_VIEWID = "16";
    /**
     * Organization IDs, as strings, for afterSetCtrlUintHandle; filled in the before step and
     * extended in the after step.
     */
    private List<String> setdToCtrlUint = new ArrayList(16);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        List<Long> parentIdParams = new ArrayList<Long>(16);


        DynamicObject[] orgObjArr = e.getDataEntities();
        // With no entities there is nothing to collect, and the shared list is left as it is.
        if (orgObjArr == null || orgObjArr.length == 0) {
            return;
        }

        //收集上级组织ID
        for (DynamicObject org : orgObjArr) {
            // Organizations without a parent add nothing; the same parent ID is collected more
            // than once when several saved records share it.
            if (null != org.get("parent")) {
                Long parentId = ((DynamicObject) org.get("parent")).getLong("id");
                parentIdParams.add(parentId);
            }
        }

        // Parents found to be non-control, or absent from view 16, are appended to setdToCtrlUint
        // for use after the transaction.
        getIsNotCuOrg(setdToCtrlUint, parentIdParams);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null) {
            return;
        }

        //获取插入的org
        for (DynamicObject obj : objs) {
            // Every saved organization goes to the add-new handler, whatever its parent.
            BaseDataServiceHelper.orgAddnewHandler((Long) obj.getPkValue());
        }

        // IDs are appended while looping, so a record whose parent is another record of this batch
        // is matched only if that parent comes earlier in the array; e.g. with "100" kept, child
        // 200 under it adds "200".
        for (DynamicObject org : objs) {
            if (null != org.get("parent")) {
                String parentId = String.valueOf(((DynamicObject) org.get("parent")).getLong("id"));
                //父组织没有setdToCtrlUint，则子组织也不set
                if (setdToCtrlUint.contains(parentId)) {
                    String orgId = String.valueOf(org.getLong("id"));
                    setdToCtrlUint.add(orgId);
                }
            }
        }
        if (setdToCtrlUint.size() > 0) {
            BaseDataServiceHelper.afterSetCtrlUintHandle(OrgSavePlugin.MAINDBCTRL_VIEWID, setdToCtrlUint);
        }
    }

    /**
     * Appends to parentOrgs the string IDs of parents that are not control units in view 16 or
     * have no row there, using one query on org.id and isctrlunit for all IDs.
     */
    private void getIsNotCuOrg(List<String> parentOrgs, List<Long> parentIdParams) {
        if (CollectionUtils.isEmpty(parentIdParams)) {
            return;
        }

        //查询bos_org_structure表 按parent的ID
        ORM orm = ORM.create();
        final QFilter filter = new QFilter("view.id", "=", Long.valueOf(OrgSavePlugin.MAINDBCTRL_VIEWID));
        final QFilter filter2 = new QFilter("org.id", "in", parentIdParams);
        final QFilter[] filters = {filter, filter2};
        try (DataSet ds = orm.queryDataSet(OrgSavePlugin.class.getName(), "bos_org_structure", "org.id,isctrlunit", filters)) {
            // An empty result adds every requested parent, skipping IDs already in the list.
            if (!ds.iterator().hasNext()) {
                parentIdParams.stream().forEach(parentOrgId -> {
                    if (!parentOrgs.contains(String.valueOf(parentOrgId))) {
                        parentOrgs.add(String.valueOf(parentOrgId));
                    }
                });
            }

            //过滤出不是控制单元的空间组织
            List<Long> resultParentId = new ArrayList(16);
            // Rows with isctrlunit false are kept, and every returned ID is remembered so that
            // parents missing from the result can be found next.
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Long parentOrgId = row.getLong("org.id");
                resultParentId.add(parentOrgId);

                if (!row.getBoolean("isctrlunit")) {
                    //把非控制单元的空间组织加入到控制单元的set范围中
                    parentOrgs.add(String.valueOf(parentOrgId));
                }
            }

            //在空间组织表没有的记录
            for (Long parentId : parentIdParams) {
                // A parent that was requested but not returned by the query is treated like a
                // non-control unit and added as well.
                if (!resultParentId.contains(parentId)) {
                    parentOrgs.add(String.valueOf(parentId));
                }
            }
        }

    }

}

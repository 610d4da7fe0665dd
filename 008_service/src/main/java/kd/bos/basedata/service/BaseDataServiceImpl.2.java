package kd.bos.basedata.service;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Maintains and queries which base data records each org may use. The tables used are named from
 * the entity's alias: alias + "UseReg", alias + "Exc" and alias + "_U".
 */
public class BaseDataServiceImpl extends AbstractBaseDataService implements IBaseDataService {

    private static Log logger=LogFactory.getLog(BaseDataServiceImpl.class);


    /**
     * Rebuilds the "_U" use-range rows for each org in orgIDList. The list must support
     * Iterator.remove, because orgs whose lock cannot be taken are removed from the caller's list
     * and skipped. Exceptions are logged and not rethrown, so the caller never sees a failure.
     */
    public void refreshBaseDataUseRange(String entityID, List<Long> orgIDList) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityID);
        //源数据
        ORM orm = ORM.create();
        DynamicObject dataInfo = orm.newDynamicObject(EntityMetadataCache.getDataEntityType(entityID));
        BillEntityType billEntityType = (BillEntityType)dataInfo.getDataEntityType();
        String billStatusKey=billEntityType.getBillStatus();
        String baseDataTableName=dt.getAlias();
        // For an alias "t_x" these are "t_xUseReg", "t_xExc" and "t_x_U".
        String dataBaseUsingTableName=baseDataTableName+"UseReg";
        String bsaeDataExcTableName=baseDataTableName+"Exc";
        String bsaeDataUseRangeTableName=baseDataTableName+"_U";
        //管控组织
        DynamicObject ctrlview=getCtrlview(entityID);

        //参数集合
        List<Object[]> clearUseRegParamList= new ArrayList<Object[]> ();
        List<Object[]> useRegParamList= new ArrayList<Object[]> ();
        List<Object[]> selfParamList= new ArrayList<Object[]> ();
        List<Object[]> cuOuParamList= new ArrayList<Object[]> ();

        logger.info("orgIDList: "+orgIDList);
        //未取得锁的组织不处理
        for (final Iterator<Long> iterator = orgIDList.iterator(); iterator.hasNext();) {
            final Long orgID = iterator.next();
            // The finally block rebuilds this exact key to unlock, so both formats must stay
            // identical.
            final DLock dl = DLock.create("BD_CTRL_" + entityID +"_"+orgID);
            if (!dl.tryLock()) {
                iterator.remove();
            }
        }

        //开启事务，异常后不影响正常使用逻辑
        try(final TXHandle h=TX.requiresNew()){
            //1.清空数据表中数据
            DBRoute dbRoute = getDBRouteByEntityID(entityID);
            //删除使用范围数据
            for (Long orgID : orgIDList) {
                List paramList =new ArrayList();
                paramList.add(orgID);
                clearUseRegParamList.add(paramList.toArray(new Object[0]));
            }
            StringBuffer clearUseRangeTable = new StringBuffer();
            clearUseRangeTable.append(" delete from ").append(bsaeDataUseRangeTableName)
                    .append(" where fuseorgid = ? ");
            // Deleting first lets a rerun rebuild an org's rows rather than add to them. The
            // inserts below also skip pairs that already exist.
            DB.executeBatch(dbRoute, String.valueOf(clearUseRangeTable), clearUseRegParamList);
            //2.重写虚表
            for(Long orgID : orgIDList)
            {
                //当前组织所有上级
                List<Long> orgIds =new ArrayList<>();
                // Without a control view, or with a null org, orgIds stays empty. Step 2.1 is then
                // skipped, since its IN list would have no placeholders.
                if(ctrlview != null && orgID != null)
                {
                    orgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlview.getString("number"), orgID);
                }
                List paramList =new ArrayList();
                paramList.add(orgID);
                //2.1增加登记数据脚本
                StringBuffer useRangeTable =new StringBuffer();
                //增加登记改用参数
                paramList =new ArrayList ();
                paramList.add(orgID);
                paramList.add(orgID);
                paramList.add(orgID);
                useRegParamList.add(paramList.toArray(new Object[0]));
                //增加自身改用参数
                paramList =new ArrayList ();
                paramList.add(orgID);
                paramList.add(orgID);
                selfParamList.add(paramList.toArray(new Object[0]));
                useRangeTable =new StringBuffer();
                // Strategy '6' records created by any superior org become usable by this org. When
                // the entity stores a bill status, only status C records qualify.
                useRangeTable.append(" insert into ").append(bsaeDataUseRangeTableName).append(" (fdataid, fuseorgid)")
                        .append(" SELECT fid AS fdataid ,? AS fuseorgid FROM ").append(baseDataTableName)
                        .append(" WHERE fctrlstrategy = '6' ");
                if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
                    String status = billEntityType.getProperty(billStatusKey).getAlias();
                    useRangeTable.append(" and ").append(status).append(" = '"+ BillStatus.C.name()+"' ");
                }
                // One placeholder per superior org. For example, 3 superiors give "IN ( ?,?,? )".
                useRangeTable.append(" AND fcreateorgid IN ( ");
                //循环上级组织
                for(int i = 0;i<orgIds.size();i++)
                {
                    if( i > 0)
                    {
                        useRangeTable.append(",");
                    }
                    useRangeTable.append("?");
                }
                useRangeTable.append(" ) ");
                useRangeTable.append(" and not exists(select ").append(bsaeDataUseRangeTableName)
                        .append(".fdataid from ").append(bsaeDataUseRangeTableName).append(" ");
                useRangeTable.append(" where ").append(bsaeDataUseRangeTableName).append(".fuseorgid = ? AND ")
                        .append(baseDataTableName).append(".fid = ").append(bsaeDataUseRangeTableName).append(".fdataid ) ");
                useRangeTable.append(" and not EXISTS( SELECT ").append(bsaeDataExcTableName)
                        .append(".fdataid FROM ").append(bsaeDataExcTableName);
                useRangeTable.append(" WHERE ").append(bsaeDataExcTableName).append(".fuseorgid = ? ");
                useRangeTable.append(" AND ").append(bsaeDataExcTableName).append(".fdataid = ")
                        .append(baseDataTableName).append(".fid)");
                //增加登记改用参数
                if (orgIds != null && orgIds.size() > 0) {
                    // The order must follow the placeholders: the org for the selected column,
                    // then the superiors for IN, then the org for each not-exists. For example,
                    // org 100 with superiors 1 and 10 gives [100, 1, 10, 100, 100].
                    paramList =new ArrayList ();
                    paramList.add(orgID);
                    paramList.addAll(orgIds);
                    paramList.add(orgID);
                    paramList.add(orgID);
                    //2.1执行脚本
                    DB.execute(dbRoute, String.valueOf(useRangeTable), paramList.toArray(new Object[0]));
                }
                //集团或者管控组织
                Long view = 0l;
                // The view id falls back to 16 only when there is no control view or the org is
                // null.
                if(ctrlview != null && orgID != null)
                {
                    view = ctrlview.getLong("id");
                }else
                {
                    view = 16l;//集团;
                }
                Set<Long> orgIDSet = new HashSet<>();
                orgIDSet.add(orgID);
                orgIDSet.addAll(orgIds);
                QFilter viewFilter = new QFilter("view.id", "=", view);
                QFilter orgFilter = new QFilter("org.id", "in", orgIDSet);
                QFilter[] qfilters = null;
                qfilters = new QFilter[] {viewFilter ,orgFilter};
                //查询组织本身，或者向上所有联控的组织
                DynamicObject[] viewOrgs = BusinessDataServiceHelper.load("bos_org_structure", "id,org.id,isctrlunit,longnumber", qfilters, "longnumber desc");
                if(viewOrgs != null && viewOrgs.length > 0)
                {
                    Long viewOrgId = null;
                    Boolean isctrlunit = null;
                    for(DynamicObject viewOrg : viewOrgs)
                    {
                        viewOrgId = viewOrg.getLong("org.id");
                        isctrlunit = viewOrg.getBoolean("isctrlunit");
                        // An org that is itself a control unit queues nothing here.
                        if(viewOrgId.equals(orgID) && isctrlunit)
                        {
                            //是联控本身，不处理
                            break;
                        }
                        if(isctrlunit)
                        {
                            // Values: the target org, the control unit whose "_U" rows are copied,
                            // and the target org again for the not-exists check.
                            paramList =new ArrayList ();
                            paramList.add(orgID);
                            paramList.add(viewOrgId);
                            paramList.add(orgID);
                            cuOuParamList.add(paramList.toArray(new Object[0]));
                            break;
                        }
                    }
                }
            }
            //2.2执行联控使用组织登记表,只有联控组织才执行
            StringBuffer useRangeTable =new StringBuffer();
            // This choice covers the whole batch. Once any org queued a control-unit row, the
            // UseReg and self-created inserts run for none of the orgs.
            if(cuOuParamList.size() > 0)
            {
                useRangeTable =new StringBuffer();
                useRangeTable.append(" insert into ").append(bsaeDataUseRangeTableName).append(" (fdataid, fuseorgid)");
                // Copies the control unit's current "_U" rows to the target org. When the entity
                // stores a bill status, only status C records are copied.
                useRangeTable.append(" select fdataid AS fdataid, ? AS fuseorgid from ").append(bsaeDataUseRangeTableName)
                        .append(" cu ");
                if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
                    String status = billEntityType.getProperty(billStatusKey).getAlias();
                    useRangeTable.append(" inner join ").append(baseDataTableName).append(" d on d.fid = cu.fdataid and d.").append(status)
                            .append(" = '"+ BillStatus.C.name()+"' ");
                }
                useRangeTable.append(" where cu.fuseorgid = ? ");
                useRangeTable.append(" and not exists(select 1 from ").append(bsaeDataUseRangeTableName).append("  ou where ou.fuseorgid = ? ")
                        .append(" and ou.fdataid = cu.fdataid)  ");
                DB.executeBatch(dbRoute, String.valueOf(useRangeTable), cuOuParamList);
            }else
            {
                //2.2执行脚本
                useRangeTable.append(" insert into ").append(bsaeDataUseRangeTableName).append(" (fdataid, fuseorgid)");
                // Copies this org's registered rows from UseReg, skipping pairs already in "_U"
                // and pairs listed in Exc for the org.
                useRangeTable.append(" SELECT fdataid AS fdataid, fuseorgid AS fuseorgid FROM ").append(dataBaseUsingTableName)
                        .append(" WHERE fuseorgid = ? ");
                useRangeTable.append(" and not exists(select ").append(bsaeDataUseRangeTableName)
                        .append(".fdataid from ").append(bsaeDataUseRangeTableName).append(" ");
                useRangeTable.append(" where ").append(bsaeDataUseRangeTableName).append(".fuseorgid = ? AND ").append(dataBaseUsingTableName).append(".fdataid = ")
                        .append(bsaeDataUseRangeTableName).append(".fdataid) ");
                useRangeTable.append(" and not EXISTS( SELECT ").append(bsaeDataExcTableName).append(".fdataid FROM ").append(bsaeDataExcTableName);
                useRangeTable.append(" WHERE ").append(bsaeDataExcTableName).append(".fuseorgid = ? ");
                useRangeTable.append(" AND ").append(bsaeDataExcTableName).append(".fdataid = ").append(dataBaseUsingTableName).append(".fdataid)");
                //需要执行批处理
                DB.executeBatch(dbRoute, String.valueOf(useRangeTable), useRegParamList);

                //2.3执行脚本（将自建的数据加进来）
                useRangeTable =new StringBuffer();
                useRangeTable.append(" insert into ").append(bsaeDataUseRangeTableName).append(" (fdataid, fuseorgid)");
                // Adds every record the org created itself. No status filter and no Exc check
                // apply here.
                useRangeTable.append(" SELECT fid AS fdataid, fcreateorgid AS fuseorgid FROM ").append(baseDataTableName)
                        .append(" WHERE fcreateorgid = ? ");
                useRangeTable.append(" and not exists(select ").append(bsaeDataUseRangeTableName).append(".fdataid from ").append(bsaeDataUseRangeTableName);
                useRangeTable.append(" where ").append(bsaeDataUseRangeTableName).append(".fuseorgid = ? AND ").append(baseDataTableName).append(".fid = ")
                        .append(bsaeDataUseRangeTableName).append(".fdataid ) ");
                //需要执行批处理
                DB.executeBatch(dbRoute, String.valueOf(useRangeTable), selfParamList);
            }
            //更新缓存
            for (Long orgID : orgIDList) {
                // The key is entityID joined directly to orgID with no separator, e.g. "bd_x" +
                // 100 gives "bd_x100". This matches the key format cleared in
                // baseDataSubmitHandler.
                String key = entityID+orgID;
                //将缓存中当前类型的标记更新为true，表示已初始化。
                BaseDataCtrlCache.updateBaseDataUseRange(key, "true");
            }
        }catch (Exception e)
        {
            logger.info("在读写分享环境，刷新基础资料使用范围可能有异常。暂不处理。");
            logger.error(e.getMessage(), e);
        }
        finally
        {
            // 3.锁解锁
            for (Iterator<Long> iterator = orgIDList.iterator(); iterator.hasNext();) {
                Long orgID = iterator.next();
                DLock dl = DLock.create("BD_CTRL_" + entityID +"_"+orgID);
                dl.unlock();
            }
        }
    }


    /**
     * Registers use range for submitted data. The new-model branch does not return, so the
     * grouping below also runs for new-model data.
     */
    public void baseDataSubmitHandler(DynamicObject[] datas) {
        if (datas == null || datas.length == 0) {
            return;
        }
        // 新模型走新逻辑
        if (BaseDataCommonService.isNewModel(datas[0].getDataEntityType().getName())) {
            try {
                BaseDataCommonService baseDataCommonService = new BaseDataCommonService();
                baseDataCommonService.handleSubmitNewCtrlData(datas);
            } catch (Exception e) {
                logger.error("提交数据时，处理位图信息异常", e);
                // The original exception is kept as the cause.
                throw new KDBizException(e, new ErrorCode("500", "submit data fail."));
            }

        }

        //首先对参数进行处理
        //将控制策略相同并且创建组织相同的数据进行打包
        Map<String,List<DynamicObject>> dataMap=new HashMap<String,List<DynamicObject>>(8);
        for(DynamicObject data:datas){
            String ctrlStrategy=data.getString("ctrlstrategy");
            Long createOrgID=getBaseDataCreateOrgId(data);
            // For example, strategy "5" and create org 100 give "5_100". A null create org gives
            // "5_null".
            String key=ctrlStrategy+"_"+createOrgID;
            List<DynamicObject> dataSet;
            if(dataMap.containsKey(key)){
                dataSet=dataMap.get(key);
            }else{
                dataSet=new ArrayList<DynamicObject>();
            }
            dataSet.add(data);
            dataMap.put(key,dataSet);
        }

        //按分组处理
        for(Map.Entry<String, List<DynamicObject>> entry:dataMap.entrySet()){
            // Every element in a group shares the strategy and create org, so the first one stands
            // for the group.
            DynamicObject dataInfo=entry.getValue().get(0);
            String ctrlStrategy  = null;
            String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
            String entityID=dataInfo.getDataEntityType().getName();
            List<Long> useOrgSet = new ArrayList();
            Long createOrgID = getBaseDataCreateOrgId(dataInfo);


            String key = entityID + createOrgID;
            // Clears the cached use range for this entity and creating org before new registration
            // rows are written.
            BaseDataCtrlCacheMrg.clearCache(type, key);

            if (createOrgID != null) {
                useOrgSet.add(createOrgID);
            }
            ctrlStrategy = dataInfo.getString("ctrlstrategy");

            if ("7".equals(ctrlStrategy)) {
                //不用处理
            }
            if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy) || "3".equals(ctrlStrategy) || "4".equals(ctrlStrategy)) {
            }
            if ("5".equals(ctrlStrategy) || "6".equals(ctrlStrategy)) {
            }
            // Groups without a creating org are not registered.
            if (useOrgSet.size() > 0 ) {
                DynamicObject[] dataInfos=entry.getValue().toArray(new DynamicObject[0]);
                saveBaseDataUseReg(dataInfos,createOrgID,0L,useOrgSet,ctrlStrategy);
                saveBaseDataUseRange(dataInfos,useOrgSet);
            }

        }
    }

    /**
     * 审核数据，新模型生成位图
     */
    public void baseDataAuditHandler(DynamicObject[] datas) {
        if (datas == null || datas.length == 0) {
            return;
        }
        String entity = datas[0].getDataEntityType().getName();
        if (BaseDataCommonService.isNewModel(entity)) {
            try {
                kd.bos.bd.service.BaseDataAuditService baseDataAuditService = new kd.bos.bd.service.BaseDataAuditService();
                baseDataAuditService.baseDataAuditHandler(datas);
            } catch (Exception e) {
                logger.error("审核数据生成位图信息失败", e);
                // Exceptions from the new-model path are wrapped. Exceptions from the older path
                // propagate unchanged.
                throw new KDBizException("fail to generate bitmap data on audit operation...");
            }
        } else {
            BaseDataAuditService baseDataAuditService = new BaseDataAuditService();
            baseDataAuditService.baseDataAuditHandler(datas);
        }
    }

    /**
     * Returns null, meaning no filter, when control is off, when createorg cannot be set on the
     * entity, or when property is neither "id" nor "createorg". An "in" filter over an empty set
     * matches nothing.
     */
    public QFilter getBaseDataProFilter(String entityID, Long orgID, String property) {

        //未启用管控则不过滤
        if(!checkBaseDataCtrl(entityID)){
            return null;
        }

        // 新模型走新逻辑
        if (BaseDataCommonService.isNewModel(entityID)) {
            return new BaseDataCommonService().getBaseDataProFilter(entityID, orgID, property);
        }


        //使用范围
        QFilter baseDataPropertyFilter = null;//使用范围返回的对象
        Set<Long> baseDataPropertySet=new HashSet<>();//过滤使用范围的集合

        ORM orm = ORM.create();
        String temp = "";
        switch (property) {
            case "id":
                temp = "fdataid";
                break;
            case "createorg":
                temp = "fcreateorgid";
                break;
            default:
                break;
        }
        final String dbProperty = temp;

        DynamicObject dataInfo = orm.newDynamicObject(EntityMetadataCache.getDataEntityType(entityID));
        DynamicObject createorg=orm.getById("bos_org",orgID);
        try{
            dataInfo.set("createorg",createorg);
        }catch(Exception e)
        {
            return null;
        }
        //基础资料数据中控制策略
        DynamicObject bdctrlstrtgy=getCtrlStrtgy(dataInfo);

        //基础资料默认的控制策略
        DynamicObject defaultCtrlStrtgy=getDefaultCtrlStrtgy(dataInfo);

        if(bdctrlstrtgy ==null && defaultCtrlStrtgy==null){
            //如果数据级与类型级都没有启用控制策略
            //则返回空集合的过滤条件
            baseDataPropertyFilter = new QFilter("id", "in", baseDataPropertySet);
            return baseDataPropertyFilter;
        }


        //数据库路由
        DBRoute dbRoute=getDBRouteByEntityID(entityID);
        //管控组织
        DynamicObject ctrlview=getCtrlview(entityID);
        //基础资料表
        String baseDataTableName=dataInfo.getDataEntityType().getAlias();
        //使用范围登记表,表名规则为基础资料表名+UseReg
        String dataBaseUsingTableName=baseDataTableName+"UseReg";
        //单据状态字段
        BillEntityType billEntityType=(BillEntityType)dataInfo.getDataEntityType();
        String billStatusKey=billEntityType.getBillStatus();

        StringBuilder sb=new StringBuilder();
        try{
            //首先判断数据使用范围登记虚表
            sb.append("select fdataid as fdataid ,fcreateorgid as fcreateorgid from ")
                    .append(dataBaseUsingTableName)
                    .append(" where fuseorgid = ").append(orgID);
            // UNION ALL can return duplicates, but they collapse in the set below.
            sb.append(" UNION ALL ");
            //再加上控制策略为5的数据及本组织创建的数据
            sb.append("select fid as fdataid ,fcreateorgid as fcreateorgid from ")
                    .append(baseDataTableName)
                    .append(" where (fctrlstrategy = '").append("5").append("'");
            if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
                String status = billEntityType.getProperty(billStatusKey).getAlias();
                sb.append(" and ").append(status).append(" = '"+ BillStatus.C.name()+"'");
            }
            // The parentheses matter. Strategy 5 data must be in status C, while data created by
            // this org qualifies whatever its status.
            sb.append(" ) or  fcreateorgid = ").append(orgID);

            baseDataPropertySet=(Set<Long>)DB.query(dbRoute, sb.toString(), null, new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws SQLException {
                    Set<Long> set= new HashSet<>(10);
                    while(rs.next()){
                        // Collects data ids for "id", or creating org ids for "createorg".
                        set.add(rs.getLong(dbProperty));
                    }
                    return set;
                }
            });

            if(ctrlview!=null){
                //加上上级组织的基础资料
                Set<Long> parentOrgBaseDataIdSet=getParentOrgBaseData(orgID,ctrlview.getString("number"),dbRoute,baseDataTableName,dbProperty, billEntityType);
                baseDataPropertySet.addAll(parentOrgBaseDataIdSet);
            }
        }catch(Exception e){
            logger.error(e);
        }

        baseDataPropertyFilter = getBsaeDataExc( orgID, property, baseDataPropertyFilter, baseDataPropertySet, dbProperty, dbRoute, baseDataTableName);

        return baseDataPropertyFilter;
    }

    /**
     * Runs last, so Exc rows for the org remove entries granted by any earlier step. If the Exc
     * query fails, the set is used unchanged.
     */
    private QFilter getBsaeDataExc(Long orgID, String property, QFilter baseDataPropertyFilter, Set<Long> baseDataPropertySet, String dbProperty, DBRoute dbRoute, String baseDataTableName) {
        //从例外登记表中删除可以例外的基础资料
        String bsaeDataExcTableName=baseDataTableName+"Exc";
        try{
            String sql="select fdataid as fdataid ,fcreateorgid as fcreateorgid from "+bsaeDataExcTableName+" where FUseOrgID = " +orgID;
            Set<Long> baseDataOutIdSet=new HashSet<>();
            baseDataOutIdSet=(Set<Long>)DB.query(dbRoute, sql, null, new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws SQLException {
                    Set<Long> set= new HashSet<>(16);
                    while(rs.next()){
                        set.add(rs.getLong(dbProperty));
                    }
                    return set;
                }
            });

            if(baseDataOutIdSet.size()>0){
                for(Long id:baseDataOutIdSet){
                    baseDataPropertySet.remove(id);
                }
            }
        }
        catch(Exception e){
            logger.error(e);
        }

        //将set转为 QFilter
        if("id".equals(property))
        {
            baseDataPropertyFilter = new QFilter("id", "in", baseDataPropertySet);
        }else if("createorg".equals(property))
        {
            // For "createorg", the filter is applied to the entry field entryentity.createorg.
            baseDataPropertyFilter = new QFilter("entryentity.createorg", "in", baseDataPropertySet);
        }
        return baseDataPropertyFilter;
    }

}

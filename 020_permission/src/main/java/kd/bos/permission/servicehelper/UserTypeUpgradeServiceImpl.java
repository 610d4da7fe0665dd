/*
 * After the upgrade SQL runs, rebuilds the t_sec_usertypes link table from the comma-separated
 * usertype field of each bos_user record. getAllUserTypes splits each field into one (user id,
 * type id) pair per entry. upgrade gives each pair a generated long key, then deletes the whole
 * table and batch-inserts the pairs in a new transaction. Failures are rethrown as KDBizException.
 */
package kd.bos.permission.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;

/*
 * 人员类型升级类
 */
public class UserTypeUpgradeServiceImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UserTypeUpgradeServiceImpl.class);

    /**
     * Both deletes have no WHERE clause, so each run replaces the full contents of its table.
     */
    private static final String DELETE_SQL =  "delete from t_sec_usertypes";
    private static final String INSERT_SQL = "insert into t_sec_usertypes (fpkid,fid,fbasedataid) values(?,?,?)";

    private static final String DELETE_HISTORY_SQL = "delete from t_sec_usertypes_h";
    private static final String INSERT_HISTORY_SQL = "insert into t_sec_usertypes_h (fpkid,fid,fbasedataid) values(?,?,?)";


    /**
     * Only bos_user is passed to upgrade, so the history-table branch there is not reached from
     * here. A result is returned only on success, since failures are rethrown.
     */
    public  UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(
                    ResManager.loadKDString("开始执行人员类型数据升级...", "UserTypeUpgradeServiceImpl_0", "bos-mservice-permission"));
            //用户表
            upgrade("bos_user");
            result.setSuccess(true);

            result.setLog(ResManager.loadKDString("完成执行人员类型数据升级...", "UserTypeUpgradeServiceImpl_1", "bos-mservice-permission"));
            return result;
        } catch (Exception e) {
            // The localized prefix is followed by the exception's own message. The result set here
            // is not returned, because this branch throws.
            String errorInfo = ResManager.loadKDString("人员类型数据升级发生异常：", "UserTypeUpgradeServiceImpl_2", "bos-mservice-permission") +  e.getMessage();
            result.setErrorInfo(errorInfo);

            result.setSuccess(false);;
            logger.error(errorInfo, e);
            throw new KDBizException(errorInfo);
        }
    }

    private void upgrade(String entityName) {
        List<Map<String, Object>> userTypeList = getAllUserTypes(entityName);
        int count = userTypeList.size();
        // If there are no type ids at all, the method returns before the transaction and leaves
        // any existing rows in the table untouched.
        if(count == 0){
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(count);
        ORM idGen =   ORM.create();
        // Exactly one key is generated per pair, so pkIndex ends at count and never overruns pks.
        // For example, user 7 with usertype "3,5" yields the rows (k1,7,3) and (k2,7,5).
        long[] pks = idGen.genLongIds(entityName, count);
        int pkIndex = 0;
        for (Map<String, Object> userTypeMapLoop : userTypeList) {
            long pk = pks[pkIndex++];
            paramsList.add(new Object[] {pk,  userTypeMapLoop.get("id") ,userTypeMapLoop.get("usertype")});
        }

        // requiresNew runs the delete and the insert in their own transaction. markRollback below
        // undoes the delete if the insert fails, so the table is not left empty.
        try(TXHandle tx = TX.requiresNew()){
            try {
                // Any entity name other than bos_user writes to the history tables instead.
                if("bos_user".equals(entityName)){
                    DB.execute(DBRoute.base, DELETE_SQL);
                    DB.executeBatch(DBRoute.base, INSERT_SQL, paramsList);
                }else{
                    DB.execute(DBRoute.base, DELETE_HISTORY_SQL);
                    DB.executeBatch(DBRoute.base, INSERT_HISTORY_SQL, paramsList);
                }
            } catch (Exception e) {
                tx.markRollback();
                String errorInfo = ResManager.loadKDString("人员类型数据升级发生异常：", "UserTypeUpgradeServiceImpl_2", "bos-mservice-permission") +  e.getMessage();
                logger.error(errorInfo, e);
                throw new KDBizException(errorInfo);
            }
        }
    }

    private List<Map<String, Object>> getAllUserTypes(final String entityName) {
        DynamicObjectCollection userCol = QueryServiceHelper.query(entityName, "id,usertype", null);
        if(userCol == null){
            return new ArrayList<>();
        }
        int count = userCol.size();
        if(count == 0){
            return new ArrayList<>();
        }

        List<Map<String, Object>> userTypeList = new ArrayList<>(count);
        for(DynamicObject userObj : userCol){
            String userType = userObj.getString("usertype");
            if(StringUtils.isBlank(userType)){
                continue;
            }

            long userId = userObj.getLong("id");
            // Blank pieces, as in "3,,5" or from a trailing comma, are skipped, and the rest are
            // trimmed before parsing. A piece that is not a whole number makes Long.parseLong
            // throw, which aborts the upgrade before any table is touched.
            String[] userTypeArr = userType.split(",");
            for(String userTypeId : userTypeArr){
                if(StringUtils.isBlank(userTypeId)){
                    continue;
                }

                Map<String, Object> userTypeMap = new HashMap<>(2);
                userTypeMap.put("id", userId);
                // Duplicate ids are not merged: "3,3" gives two identical pairs and therefore two
                // rows.
                userTypeMap.put("usertype", Long.parseLong(userTypeId.trim()));
                userTypeList.add(userTypeMap);
            }
        }

        return userTypeList;
    }
}

/*
 * Keeps at least one enterprise WeChat app configured for QR-scan login. A save validator rejects
 * a record that would leave no app flagged. After the save transaction, the record saved with
 * isscan true becomes the only row flagged, and all other rows are reset to 0. The reset runs
 * under the distributed lock base_wx_config_lock so concurrent saves don't interleave their
 * updates.
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description 企业微信维度保存插件处理，当isScan=true时检查所有应用，是否全为false,如果是则保存失败只有为true，同步其它为false
 */
public class WorkWxConfigSavePlugin extends AbstractOperationServicePlugIn  {
    private static final Log logger= LogFactory.getLog(WorkWxConfigSavePlugin.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加保存校验插件
        e.addValidator(new WorkWxConfigSavePlugin.AddValidate());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only the first entity of the operation is examined. Reset errors are logged, not thrown,
        // so the save stands even if the flags aren't updated; the lock is released in finally.
        DLock lock=null;
        try{
            lock=DLock.create("base_wx_config_lock");
            lock.lock();
            if(e.getDataEntities()!=null&&e.getDataEntities().length>0){
                DynamicObject entity= e.getDataEntities()[0];
                Object isDefault=entity.get("isscan");
                if(StringUtils.isNotBlank(isDefault)&&Boolean.parseBoolean(isDefault.toString())){
                    Object number=entity.get("agentid");
                    Object corpId = entity.get("corpid");
                    // 只保留当前应用用于扫码登录，其余应用置为否
                    String sql="update t_bas_wxqyh set fisscan='0' where fid not in (select fid from (select fid from t_bas_wxqyh where fisscan='1' and fagentid=? and fcorpid=?) b)";
                    List<SqlParameter> params = new ArrayList<>(10);
                    params.add(new SqlParameter("FAGENTID", java.sql.Types.VARCHAR, number));
                    params.add(new SqlParameter("FCORPID", java.sql.Types.VARCHAR, corpId));
                    DB.update(DBRoute.base,sql,params.toArray(new SqlParameter[params.size()]));
                }else{
                    logger.error("isDefault:值为:"+isDefault.toString());
                }
            }
        }catch(Exception ignore){
            logger.error("企业微信应用保存异常:",ignore);
        }finally {
            if(lock!=null)lock.unlock();
        }

    }

    /**
     * 保存校验：必须有应用用于扫码登录
     */
    static class AddValidate extends AbstractValidator {
        /**
         * Applies to the save operation only. Each entity is compared with the first stored row
         * whose fisscan is 1. Saving that row's corp id and agent id with isscan false is refused,
         * and with no flagged row any save with false is refused. Example: stored C1/100; saving
         * C1/100 false fails, while C1/200 false passes.
         */
        @Override
        public void validate() {
            // 获取当前操作的标识名称
            String operateKey = this.getOperateKey();
            // 保存时进行校验
            if ("save".equals(operateKey)) {
                // 获取校验数据对象
                for (ExtendedDataEntity dynamicObject : dataEntities) {
                    DynamicObject baseData= dynamicObject.getDataEntity();
                    String agentId = baseData.getString("agentid");
                    String corpId=baseData.getString("corpid");
                    boolean isScan=Boolean.parseBoolean(baseData.getString("isscan"));
                    String sql="select fid,fcorpid, fagentid from t_bas_wxqyh where fisscan='1'";
                    DataSet dataSet= getDefault(sql);
                    try {
                        boolean exist=dataSet.hasNext();
                        if (exist) {
                            Row row=dataSet.next();
                            // Column 0 is fid, so corp id and agent id sit at indexes 1 and 2.
                            String currentCropId=row.getString(1);
                            String currentAgentId =row.getString(2);
                            if (!isScan && agentId.equals(currentAgentId) &&corpId.equals(currentCropId)) {
                                addErrorMessage(dynamicObject,
                                        ResManager.loadKDString("当前必须有应用配置用于扫码登录。",
                                                "WorkWxConfigSavePlugin_1", "bos-base-formplugin",new Object[0]));
                            }
                        } else {
                            if (!isScan) {
                                addErrorMessage(dynamicObject,
                                        ResManager.loadKDString("当前必须有应用配置用于扫码登录。",
                                                "WorkWxConfigSavePlugin_1", "bos-base-formplugin",new Object[0]));
                            }
                        }
                    } finally {
                        dataSet.close();
                    }
                }
            }
        }
    }
    /**
     * Queries the base database route; the caller closes the returned DataSet.
     */
    static DataSet getDefault(String sql){
        return DB.queryDataSet("workWxConfigSavePlugin", DBRoute.base, sql);
    }
}

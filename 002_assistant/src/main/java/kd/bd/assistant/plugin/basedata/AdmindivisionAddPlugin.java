/*
 * Inside the operation transaction, marks the parent of each administrative division in the batch
 * as non-leaf when it is still a leaf, by a direct update on t_bd_admindivision. An entity whose
 * update throws KDBizException is reported and dropped from the entities passed on.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;

/**
 *<p>行政区划保存插件</p>
 * 
 * 保存时，如果上级行政区划是叶子，改为非叶子
 */
public class AdmindivisionAddPlugin extends AbstractOperationServicePlugIn
{
    private static final String PARENT = "parent";
    private static final String ISLEAF = "isleaf";

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e)
    {
        // A null or empty batch returns before the entity list is replaced.
        if (e.getDataEntities() == null || e.getDataEntities().length <= 0)
        {
            return;
        }
        List<DynamicObject> successObjs = new ArrayList<DynamicObject>(10);
        for (DynamicObject obj : e.getDataEntities())
        {
            try
            {
                DynamicObject parent = obj.getDynamicObject(PARENT);
                if (parent != null && parent.getBoolean(ISLEAF))
                {
                    Object pkValue = parent.getPkValue();
                    // The update goes by the parent's primary key; the loaded parent object keeps
                    // its old isleaf value.
                    String updateSql = "UPDATE t_bd_admindivision SET FISLEAF = '0' WHERE FID = ? ";
                    DB.update(DBRoute.basedata, updateSql, new Object[] {pkValue});
                }
                successObjs.add(obj);
            }
            catch (KDBizException exp)
            {
                operationResult.addErrorInfo(buildErrMessage(obj, exp));
            }
        }
        // Only entities that raised no KDBizException go on; other exception types are not caught
        // here.
        e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
    }

    private ValidationErrorInfo buildErrMessage(DynamicObject obj, KDBizException exp)
    {
        Object pkId = obj.getPkValue();
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();
        // Error on the entity's primary key, data and row index 0, with the exception's code and
        // message under a fixed localized title.
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex,
                exp.getErrorCode().getCode(),
                ResManager.loadKDString("新增行政区划修改上级行政区划是否叶子", "AdmindivisionAddPlugin_0",
                    "bos-bd-opplugin", new Object[0]),
                msg, errorLevel);
    }
}

/*
 * Before the disable transaction, finds each country that still has enabled administrative
 * divisions and records an error for it in the operation's validate result. It then drops those
 * countries from the selected rows, so the operation goes on only with the rest. Errors and
 * removals are both keyed by the country numbers collected in the first pass.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>禁用时控制当前级次下的行政区划是否禁用，禁用部分禁用行政区划</p>
 */
public class CountryDisablePlugin extends AbstractOperationServicePlugIn
{
    private static final String ADMINDIVISION = "bd_admindivision";
    private static final String COUNTRY = "country";
    private static final String ENABLE = "enable";
    private static final String NUMBER = "number";
    private static final String DISABLE = "disable";

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e)
    {

        // Holds the country number of each blocked country; it is read twice, to build messages
        // and to filter selected rows, and stays empty when the batch is null or empty.
        List<String> numbers = new ArrayList<String>(10);
        Object pkValue;
        DynamicObject[] dynamics = e.getDataEntities();
        HashSet<Object> errorPkIds = new HashSet<Object>(16);
        if (dynamics != null && dynamics.length != 0)
        {
            for (DynamicObject dynamicObject : dynamics)
            {
                pkValue = dynamicObject.getPkValue();
                QFilter idFilter = new QFilter(COUNTRY, "=", pkValue);
                // Only enabled divisions count, those with enable equal to '1'; a country whose
                // divisions are all disabled passes.
                QFilter enableFilter = new QFilter(ENABLE, "=", '1');
                boolean exists = QueryServiceHelper.exists(ADMINDIVISION,
                    new QFilter[] {idFilter, enableFilter});
                if (exists)
                {
                    numbers.add(dynamicObject.getString(NUMBER));
                    errorPkIds.add(dynamicObject.getPkValue());
                }

            }
            if (numbers.size() != 0)
            {
                OperationResult operationResult = getOperationResult();
                ValidateResultCollection validateResultCollection = new ValidateResultCollection();
                ValidateResult validateResult = new ValidateResult();
                // The result is registered under the key "disable", with the primary keys of the
                // blocked countries as error ids.
                validateResultCollection.addValidateError(DISABLE, validateResult);
                validateResultCollection.setErrorPkIds(errorPkIds);
                List<OperateErrorInfo> operateErrorInfos = new ArrayList<OperateErrorInfo>(10);
                validateResult.setAllErrorInfo(operateErrorInfos);
                operationResult.setValidateResult(validateResultCollection);
                // One error-level message per blocked country, prefixed by its number, e.g. "01: "
                // followed by the localized text asking to disable its divisions first.
                for (int i = 0; i < numbers.size(); i++)
                {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setLevel(ErrorLevel.Error);
                    errorInfo.setMessage(numbers.get(i) + ": " + ResManager.loadKDString(
                        "该国家地区已存在行政区划，请先禁用该级次下所有行政区划。", "CountryDisablePlugin_0",
                        "bos-bd-opplugin", new Object[0]));
                    operateErrorInfos.add(errorInfo);
                }

            }
        }
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        Iterator<ExtendedDataEntity> iterator = selectedRows.iterator();
        while (iterator.hasNext())
        {
            String billNo = iterator.next().getBillNo();
            // Rows are matched by bill number against the collected country numbers, so a blocked
            // country is removed before super runs.
            if (numbers.contains(billNo))
            {
                iterator.remove();
            }
        }
        super.beforeExecuteOperationTransaction(e);
    }

}

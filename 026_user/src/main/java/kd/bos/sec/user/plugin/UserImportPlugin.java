/*
 * Filters imported user rows before the batch import saves them, dropping each row whose user type
 * cannot be matched to an acceptable user type record. beforeSave runs the check first, so the
 * rows it logs as failed are removed from the caller's list in place before the base class saves
 * the rest. Each distinct type value is looked up once per batch, and its message is reused for
 * later rows with the same value.
 */
package kd.bos.sec.user.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Must stay ahead of the super call; otherwise the rejected rows would already have been
        // handed to the base save.
        checkUserType(billdatas, logger);
        super.beforeSave(billdatas, logger);
    }

    private void checkUserType(List<ImportBillData> billdatas, ImportLogger logger) {
        if (CollectionUtils.isEmpty(billdatas)) {
            return;
        }

        int count = billdatas.size();
        // Caches the lookup result per type value for this batch. An empty string marks a value
        // already found valid, so only a missing entry (null) triggers a query.
        Map<String, String> userTypeErrorMap = new HashMap<>(count);
        List<ImportBillData> errorBillDataList = new ArrayList<>(count);

        for (ImportBillData billData : billdatas) {
            JSONObject data = billData.getData();
            JSONObject userTypes = data.getJSONObject("usertypes");
            if (StringUtils.isBlank(userTypes)) {
                continue;
            }

            // importprop names the property used to identify the type, and the value is read from
            // usertypes under that name. Rows missing either one are passed on unchecked.
            Object importprop = userTypes.get("importprop");
            if (StringUtils.isBlank(importprop)) {
                continue;
            }

            String userType = userTypes.getString(importprop.toString());
            if (StringUtils.isBlank(userType)) {
                continue;
            }

            String errorMsg = userTypeErrorMap.get(userType);
            if (errorMsg == null) {
                errorMsg = checkUserType(importprop.toString(), userType);
                userTypeErrorMap.put(userType, errorMsg);
            }

            if (StringUtils.isNotBlank(errorMsg)) {
                errorBillDataList.add(billData);
                Object number = data.get("number");
                if (StringUtils.isNotBlank(number)) {
                    // The row's number is prefixed when present so the log line points at the
                    // user, e.g. "U001:" followed by the message.
                    errorMsg = number + ":" + errorMsg;
                }
                logger.log(billData.getStartIndex(), errorMsg);
                logger.fail();
            }
        }

        // Removal happens after the loop so the list is not changed while it is being iterated.
        billdatas.removeAll(errorBillDataList);
    }

    private String checkUserType(String checkProperty, String checkValue) {
        QFilter categoryFilter = new QFilter("category", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter visibleFilter = new QFilter("isvisible", "=", true);
        // The match property comes from the imported data, so the type is matched on whichever
        // field the import row named.
        QFilter numberFilter = new QFilter(checkProperty, "=", checkValue);
        QFilter[] filters = new QFilter[] {categoryFilter, enableFilter, visibleFilter, numberFilter};

        DynamicObject userTypeObj = BusinessDataServiceHelper.loadSingleFromCache("bos_usertype", filters);
        if (userTypeObj == null) {
            return UserMessage.getMessage("M00070");
        }

        // A type found with primary key "6" gets the same message as a type that was not found.
        if ("6".equals(userTypeObj.getPkValue().toString())) {
            return UserMessage.getMessage("M00070");
        }

        return "";
    }

}

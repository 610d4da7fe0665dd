/*
 * Save operation plugin for appointed dates that adds the appointed-date validator and, inside the
 * transaction, rebuilds the holiday text from the entry rows.
 */
package kd.bd.assistant.plugin.calendar;

import java.text.SimpleDateFormat;

import kd.bd.assistant.plugin.calendar.validator.AppointDateValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 指定日，保存后端操作插件.
 *
 */
public class AppointDateSaveServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        AppointDateValidator validator = new AppointDateValidator();
        // The validator starts with an empty entity array.
        validator.setDataEntities(new ExtendedDataEntity[0]);
        e.addValidator(validator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // Only the first entity of the batch is processed.
        DynamicObject dataEntity = e.getDataEntities()[0];

        // 拼接日期
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        // Each row's date is formatted as yyyy-MM-dd and the parts are joined with commas, the
        // same form the edit plugin splits when binding. A new formatter is created for each row.
        dataEntity.set("holiday", StringUtils.join(collection.stream().map(col -> {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.format(col.getDate("date"));
        }).toArray(), ","));
    }
}

/*
 * Checks that each entity in the batch has a non-blank number, name, account type and balance
 * direction. For each blank field it adds one message, made of the label plus the shared "must not
 * be empty" text.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AccountViewEditValidator extends AbstractValidator
{
    private static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";
    /**
     * Each row is a property key and its localized label; to require another field, add a row
     * here, since the loop walks the table in order.
     */
    private String[][] accountTableControl = new String[][] {
            {"fnumber",
                ResManager.loadKDString("编码", "AccountViewEditValidator_0", BOS_BD_OPPLUGIN, new Object[0])},
            {"fname", ResManager.loadKDString("名称 ", "AccountViewEditValidator_1",
                BOS_BD_OPPLUGIN, new Object[0])},
            {"faccounttype",
                ResManager.loadKDString("科目类型", "AccountViewEditValidator_2", BOS_BD_OPPLUGIN, new Object[0])},
            {"balancedirection", ResManager.loadKDString("余额方向", "AccountViewEditValidator_3",
                BOS_BD_OPPLUGIN, new Object[0])}};

    @Override
    public void validate()
    {
        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            for (int i = 0; i < accountTableControl.length; i++)
            {
                if (StringUtils.isBlank((Object)dataEntity
                        .getObjectByName(accountTableControl[i][0])))
                {
                    // Messages accumulate: an entity with both number and name blank gets two, in
                    // table order.
                    addMessage(dataEntity,
                        accountTableControl[i][1] + ResManager
                                .loadKDString("不允许为空！", "AccountViewEditValidator_4",
                                BOS_BD_OPPLUGIN, new Object[0]));

                }
            }

        }
    }

}

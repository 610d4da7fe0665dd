/*
 * Checks that each entity in the batch has a non-blank number, name and account-book nature. For
 * each blank field it adds one message, made of the field's label and a shared "must not be empty"
 * text.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 账簿类型编辑校验类：必填字段不能为空。
 */
public class AccountBooksTypeEditValidator extends AbstractValidator
{
    private static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";
    /**
     * Pairs of entity property key and localized label; the loop reads index 0 as the key to look
     * up and index 1 as the label that starts the message.
     */
    private String[][] accountControl = new String[][] {
            {"number",
                ResManager.loadKDString("编码", "AccountBooksTypeEditValidator_0", BOS_BD_OPPLUGIN, new Object[0])},
            {"name", ResManager.loadKDString("名称 ", "AccountBooksTypeEditValidator_1",
                BOS_BD_OPPLUGIN, new Object[0])},
            {"accounttype",
                ResManager.loadKDString("账簿性质", "AccountBooksTypeEditValidator_2", BOS_BD_OPPLUGIN,
                    new Object[0])}};

    @Override
    public void validate()
    {
        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            for (int i = 0; i < accountControl.length; i++)
            {
                if (StringUtils.isBlank((Object)dataEntity
                        .getObjectByName(accountControl[i][0])))
                {
                    // An entity missing several fields gets a separate message for each one.
                    addMessage(dataEntity,
                        accountControl[i][1] + ResManager
                                .loadKDString("不允许为空！", "AccountBooksTypeEditValidator_3",
                                BOS_BD_OPPLUGIN, new Object[0]));

                }
            }

        }
    }

}

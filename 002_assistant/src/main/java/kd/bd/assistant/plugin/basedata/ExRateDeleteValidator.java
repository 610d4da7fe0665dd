/*
 * Adds a message for each exchange rate whose organization differs from the current user's default
 * organization, fetched once through BaseDataUtils.getUserDefaultOrgID.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bd.assistant.plugin.util.BaseDataUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>删除校验是否可以删除</p>
 */
public class ExRateDeleteValidator extends AbstractValidator
{
    @Override
    public void validate()
    {
        String currentUserID = RequestContext.get().getUserId();
        String orgId = BaseDataUtils.getUserDefaultOrgID(currentUserID);
        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            Object tarOrgid = dataEntity.getObjectByName("orgid_id");
            // The organization id is compared as a string; a rate with no organization gets no
            // message.
            if (tarOrgid != null && !orgId.equals(tarOrgid.toString()))
            {
                addMessage(dataEntity, ResManager.loadKDString("当前组织不能删除其它组织创建的汇率资料!",
                    "ExRateDeleteValidator_0", "bos-bd-opplugin", new Object[0]));
            }

        }
    }

}

/*
 * Fills the standard fields of a new dynamic object: one generated string id used as both id and
 * master id, status C, the current request user as creator and modifier, current times, and enable
 * set to 1.
 */
package kd.bos.generator.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;

public class CommonUtil {

    public static void buildCommonParam(DynamicObject dataEntity) {
        String id = DBServiceHelper.genStringId();
        dataEntity.set("id", id);
        dataEntity.set("masterid", id);
        dataEntity.set("status", "C");
        String userId = RequestContext.get().getUserId();
        dataEntity.set("creator", userId);
        dataEntity.set("modifier", userId);
        dataEntity.set("createtime", new Date());
        dataEntity.set("modifytime", new Date());
        dataEntity.set("enable", 1);
    }

}

/*
 * Fills creator with the current user id and createdate with the current time when a new payment
 * type record is created.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;

/**
 *
 * @Description 付款类型编辑插件
 */
public class PamentypeEditPagePlugin extends AbstractBillPlugIn implements ClickListener {
    public PamentypeEditPagePlugin() {
    }

    /**
     * 新增初始化逻辑
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel dataModel = this.getModel();
        // 默认创建人
        String createUserId = RequestContext.get().getUserId();
        dataModel.setValue("creator",createUserId);
        // 默认创建时间
        dataModel.setValue("createdate",new Date());
    }

}

package kd.bd.assistant.plugin.basedata;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * On new data, sets the creator and modifier to the current user and both dates to now. Any
 * exception is logged at info level and swallowed, so the form still opens.
 */
public class AccountingItemsEditPlugin extends AbstractFormPlugin implements ClickListener {
    private static final Log logger = LogFactory.getLog(AccountingItemsEditPlugin.class);

    @Override
    public void afterCreateNewData(EventObject event) {
        try {
            IDataModel model = this.getModel();
            String createUserId = RequestContext.get().getUserId();
            model.setValue("creatorid",createUserId);
            // Each date is its own new Date() call, so createdate and modifydate can differ by a
            // few milliseconds.
            model.setValue("createdate",new Date());
            model.setValue("modifierid",createUserId);
            model.setValue("modifydate",new Date());
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and the fields set before the
            // failure keep their values.
            logger.info(e.getMessage());
        }

    }

}

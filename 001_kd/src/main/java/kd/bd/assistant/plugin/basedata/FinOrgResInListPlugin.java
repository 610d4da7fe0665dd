/*
 * Drives a pick list of financial organisations that can also import records. When the list is
 * opened with a "resin" custom parameter, the OK button is hidden and the import button and link
 * are shown. Clicking the import button runs the "resin" operation. While the list is in lookup
 * mode, the number hyperlink is blocked. After a successful import with at least one id, the
 * plugin reports the count, names the imported records that have no bank category, returns the ids
 * to the parent view and closes.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 资金组织引入-选择资金组织列表插件
 */
public class FinOrgResInListPlugin extends AbstractListPlugin {

    /**
     * Control keys whose visibility initialize toggles; RESIN is also the operation key that
     * afterDoOperation matches.
     */
    public static final String BTN_OK = "btnok";
    public static final String BTN_RESIN = "btn_resin";
    public static final String RESIN = "resin";
    public static final String RESINLINK = "resinlink";

    @Override
    public void initialize() {
        super.initialize();
        ListShowParameter showPara = (ListShowParameter) this.getView().getFormShowParameter();
        Object resin = showPara.getCustomParam("resin");
        // Only whether the parameter is present matters; its value is never read.
        boolean isResIn = resin != null;
        // The two modes are exclusive: OK is shown only outside import mode, and the import button
        // and link only inside it.
        this.getView().setVisible(!isResIn, BTN_OK);
        this.getView().setVisible(isResIn, BTN_RESIN, RESINLINK);
        Button resinBtn = this.getControl(BTN_RESIN);
        // When getControl returns null, no click listener is attached and the import can't be
        // started from this button.
        if (resinBtn != null) {
            resinBtn.addClickListener(new ClickListener() {
                @Override
                public void click(EventObject evt) {
                    // 执行引入
                    FinOrgResInListPlugin.this.getView().invokeOperation(RESIN);
                }
            });
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        String fieldName = evt.getHyperLinkClickEvent().getFieldName();
        if (StringUtils.equals("number", fieldName)) {
            ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            boolean lookUp = formShowParameter.isLookUp();
            Object resin = formShowParameter.getCustomParam("resin");
            // Cancels only when both lookup mode and import mode hold; otherwise the number link
            // keeps its default behaviour.
            if (lookUp && resin != null) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // The null check skips operations that report no result.
        if (StringUtils.equals(RESIN, operateKey) && null != result) {
            // A failed import or one with no successful ids shows nothing and leaves the list
            // open.
            if (result.isSuccess() && CollectionUtils.isNotEmpty(result.getSuccessPkIds())) {
                List<Object> successPkIds = result.getSuccessPkIds();
                // 结果正确
                int totalCount = successPkIds.size();
                // Selects bd_finorginfo records whose bebank is one of the imported ids and whose
                // bank_cate is 0, which the message reports as not matched to a bank category.
                QFilter nonBankCateFilter = new QFilter("bank_cate", "=", 0L);
                QFilter idFilter = new QFilter("bebank", "in", successPkIds);
                DynamicObject[] nonBankNumbers = BusinessDataServiceHelper.load("bd_finorginfo", "number", new QFilter[] { nonBankCateFilter, idFilter });
                // totalCount is the number of successful ids; for example, 3 ids give the text
                // with %d replaced by 3.
                String successMsg = String.format(ResManager.loadKDString("已成功引入%d条数据", "FinOrgResInListPlugin_0", "bos-bd-formplugin"), totalCount);
                String messageDetail = "";
                if (nonBankNumbers.length > 0) {
                    // 未匹配到银行类别的数据编码
                    String numberString = Arrays.stream(nonBankNumbers)
                            .map(o -> o.getString("number"))
                            .reduce((s1, s2) -> s1 + ", " + s2).get();
                    // 存在未匹配到银行类别的数据，提醒手工处理
                    messageDetail = String.format(ResManager.loadKDString("所引入数据编码%s未能匹配到银行类别，请手工指定银行类别。",
                            "FinOrgResInListPlugin_1", "bos-bd-formplugin"), numberString);
                }
                this.getView().showMessage(successMsg, messageDetail, MessageTypes.Commit);
                // 返回数据至父页面
                this.getView().returnDataToParent(successPkIds);
                // Closes only after returnDataToParent has handed the ids to the parent view.
                this.getView().close();
            }
        }
    }
}

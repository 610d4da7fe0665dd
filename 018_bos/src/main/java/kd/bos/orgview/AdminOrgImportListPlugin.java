/*
 * Keeps the parent list's edit setup, which opens bos_adminorg modally, and then sets both the
 * form status and the bill status to VIEW, so edit pages from this list open read-only.
 */
package kd.bos.orgview;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;

/**
 * 行政组织列表插件，编辑页面以查看状态打开<br>
 *
 */
public class AdminOrgImportListPlugin extends AdminOrgBaseFormTreeListPlugin {

    @Override
    public void addEditShowFormParameter(BaseShowParameter parameter) {
        // The parent call runs first, so the VIEW status lands on a parameter that already has its
        // form id and show type.
        super.addEditShowFormParameter(parameter);
        if (parameter != null) {
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
        }
    }

}

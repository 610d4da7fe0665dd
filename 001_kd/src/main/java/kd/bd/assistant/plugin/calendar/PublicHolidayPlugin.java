/*
 * Handles the holiday list: the new toolbar button and the number hyperlink each open a modal
 * form, and the list reacts when those forms close. Creating a record takes two modals. A type
 * picker opened with the holidayType callback returns an integer code. closedCallBack maps that
 * code to a form id and opens that form with the refreshList callback, and closing that form
 * reloads the list grid. Editing skips the picker and reads the stored type of the clicked row
 * instead, and getHolidayTypeEntity is the one code-to-form-id map both paths share.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.EventObject;

import kd.bd.assistant.plugin.util.PermissionUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 节假日列表
 */
public class PublicHolidayPlugin extends AbstractListPlugin {
    private static final String TBL_NEW = "tblnew";
    private static final String NUMBER = "number";
    private static final String HOLIDAY_TYPE = "holidayType";
    private static final String REFRESH_LIST = "refreshList";

    /**
     * Codes 1, 2 and 3 are the integers the type picker returns and the type field stores;
     * getHolidayTypeEntity compares against them.
     */
    public enum HolidayType {
        /**
         * 固定时间段
         */
        FIXED_DATE(1),
        /**
         * 指定时间段
         */
        APPOINT_DATE(2),
        /**
         * 每周固定天数
         */
        FIXED_WEEK(3);

        private final int code;

        HolidayType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        this.addItemClickListeners(new String[]{TBL_NEW});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (TBL_NEW.equals(evt.getItemKey())) {
            // The picker opens only when this permission check on public_holiday returns true;
            // otherwise the click does nothing here.
            boolean hasRight = PermissionUtil.hasRight("bos", "public_holiday", "47156aff000000ac");
            if (hasRight) {
                // 弹出界面选择类型新增数据
                showForm("holiday_type", new CloseCallBack(this, HOLIDAY_TYPE));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow row = evt.getCurrentRow();
        if (NUMBER.equals(args.getFieldName())) {
            // Cancelling stops the list's default hyperlink handling, so only the modal edit form
            // built below opens.
            args.setCancel(true);

            Object pkId = row.getPrimaryKeyValue();
            // 显示一个弹窗编辑数据
            BillShowParameter parameter = new BillShowParameter();
            // If the record is not found or its type code is not 1 to 3, the form id passed here
            // is an empty string.
            parameter.setFormId(getPublicHolidayType(pkId));
            parameter.setPkId(pkId);
            // 设置单据为编辑状态
            parameter.setStatus(OperationStatus.EDIT);
            // 打开方式为当前页面模态
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, REFRESH_LIST));
            this.getView().showForm(parameter);
        }
    }

    private String getPublicHolidayType(Object pkId) {
        // The record is loaded from cache under the public_holiday_fixedweek entity name, and only
        // its type field is used.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkId, "public_holiday_fixedweek");
        if (dynamicObject != null) {
            return getHolidayTypeEntity(dynamicObject.getInt("type"));
        }
        return "";
    }

    /**
     * Maps a type code to a form id. The three checks cannot overlap, so code 2 yields
     * public_holiday_appointday, and any code outside 1 to 3 leaves the empty string.
     */
    private static String getHolidayTypeEntity(int code) {
        String type = "";
        if (HolidayType.FIXED_DATE.getCode() == code) {
            type = "public_holiday_fixeddate";
        }
        if (HolidayType.APPOINT_DATE.getCode() == code) {
            type = "public_holiday_appointday";
        }
        if (HolidayType.FIXED_WEEK.getCode() == code) {
            type = "public_holiday_fixedweek";
        }
        return type;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            case HOLIDAY_TYPE:
                // Null return data means the picker closed without a choice, so nothing opens;
                // otherwise the value is unboxed as an int type code.
                if (evt.getReturnData() != null) {
                    int returnData = (int) evt.getReturnData();
                    CloseCallBack callBack = new CloseCallBack(this, REFRESH_LIST);

                    showForm(getHolidayTypeEntity(returnData), callBack);
                }

                break;
            case REFRESH_LIST:
                // The new-record form and the edit form both close with this action id, so closing
                // either one reloads the list control.
                BillList billList = (BillList) this.getControl("billlistap");
                billList.refreshData();
                break;
            default:
                break;
        }
    }

    /**
     * Shared modal opener; the callback passed in decides which closedCallBack branch runs when
     * the form shuts.
     */
    private void showForm(String formId, CloseCallBack callBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // 打开方式为当前页面模态
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(callBack);
        this.getView().showForm(p);
    }
}

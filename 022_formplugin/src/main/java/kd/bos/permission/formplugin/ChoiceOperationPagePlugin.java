/*
 * A dialog that lets the user pick one operation of an entity. `initialize` works out the entity
 * number, then wires the OK button, the Cancel button and row double-clicks to `returnData`.
 * `afterCreateNewData` fills the `operation_list` grid from `PermFormCommonUtil.getOpInfoList`.
 * `returnData` passes either the current row's code, name and type, or a cancel marker, back to
 * the parent, then closes the dialog.
 */
package kd.bos.permission.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.util.StringUtils;

/**
 * 选择操作界面插件（选择一个操作）
 */

public class ChoiceOperationPagePlugin extends AbstractFormPlugin {
    /**
     * Set in `initialize` and read by `refreshList`, so it must be resolved before
     * `afterCreateNewData` runs.
     */
    private String entityNum = null;

    /*
     * 初始化
     */
    @Override
    public void initialize() {
        //初始化实体
        entityNum = (String) this.getView().getFormShowParameter().getCustomParam("paramBizObjectId");
        // The parameter holds a tree node id rather than an entity number, so it is converted;
        // with no parameter, the bill template entity is used.
        if (StringUtils.isNotEmpty(entityNum)) {
            //通过节点id获得对应的实体编码
            entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(entityNum);
        } else {
            //如果没有提供对应实体编码，就填写默认的billtpl
            entityNum = "bos_billtpl";
        }
        //为按钮确定添加点击事件
        Button saveButton = this.getControl("btnok");
        saveButton.addClickListener(new ClickListener() {

            @Override
            public void click(EventObject evt) {
                // OK and double-click both call `returnData(true)`; Cancel sends only the cancel
                // marker.
                returnData(true);
            }
        });

        Button cancelButton = this.getControl("btncancel");
        cancelButton.addClickListener(new ClickListener() {

            @Override
            public void click(EventObject evt) {
                returnData(false);
            }
        });

        //为操作列表施加双击事件
        EntryGrid operationList = (EntryGrid) this.getControl("operation_list");
        operationList.addRowClickListener(new RowClickEventListener() {

            // A single click does nothing here beyond moving the current row that `returnData`
            // later reads.
            @Override
            public void entryRowClick(RowClickEvent evt) {

            }

            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                returnData(true);
            }
        });
    }

    /**
     * 在界面绑定数据后，刷新界面内容
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.refreshList("operation_list");
    }

    /**
     * 刷新界面内容
     *
     * @param listOperationList 要刷新的控件名称
     */
    private void refreshList(String listOperationList) {
        // The list is rebuilt from scratch on each call.
        List<Map<String, String>> opInfoList = PermFormCommonUtil.getOpInfoList(entityNum);

        //更新前，先把原始界面给清空
        this.getModel().deleteEntryData("operation_list");

        // An empty operation list leaves the grid empty.
        if (opInfoList.size() > 0) {
            //加载相应的操作
            this.getModel().batchCreateNewEntryRow("operation_list", opInfoList.size());
            for (int i = 0; i < opInfoList.size(); i++) {
                Map<String, String> opInfo = opInfoList.get(i);
                // Each row is made current and then filled by index, so after the loop the last
                // row is current; pressing OK without choosing a row returns the last operation.
                this.getModel().setEntryCurrentRowIndex("operation_list", i);
                this.getModel().setValue("operation_code", opInfo.get("operation_code"), i);
                this.getModel().setValue("operation_name", opInfo.get("operation_name"), i);
                this.getModel().setValue("operation_type", opInfo.get("operation_type"), i);
            }
        }
    }

    /**
     * 将选择的内容返回父界面
     *
     * @param save 是否保存
     */
    private void returnData(boolean save) {
        Map<String, Object> returnData = new HashMap<>();
        //设置保存的结果
        returnData.put("returnDataResult",
                save ? "returnDataSave" : "returnDataCancel");
        if (save) {
            IDataModel iDataModel = this.getModel();
            //获得当前操作列表中的操作内容
            int currentOperationListIndex = iDataModel.getEntryCurrentRowIndex("operation_list");
            String operationKey = (String) this.getModel().getValue("operation_code",
                    currentOperationListIndex);
            String operationName = (String) this.getModel().getValue("operation_name",
                    currentOperationListIndex);
            String operationType = (String) this.getModel().getValue("operation_type",
                    currentOperationListIndex);
            Map<String, String> operationInfo = new HashMap<>();
            operationInfo.put("infoOperationKey", operationKey);
            operationInfo.put("infoOperationName", operationName);
            operationInfo.put("infoOperationType", operationType);
            returnData.put("returnDataSelectedOperationInfo", operationInfo);
        }
        // The data is handed to the parent before the dialog closes, so it is available in the
        // parent's close callback.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

}

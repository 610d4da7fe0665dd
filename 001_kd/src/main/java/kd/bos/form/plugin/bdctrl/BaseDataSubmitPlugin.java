/*
 * Handles the submit operation for base data. Before the transaction, each valid entity's
 * management organisation is set to its creating organisation unless it already matches. Inside
 * the transaction, entities under the new control model get their bitmap index and source id
 * generated. After the transaction, new-model submits marked as new data go to the common
 * service's bitmap handling, while old-model entities go to the legacy submit handler.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.Iterator;
import java.util.List;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 提交操作，处理管理组织及位图信息。
 */
public class BaseDataSubmitPlugin extends AbstractOperationServicePlugIn {

    /**
     * Used only to log failures of the new-model bitmap handling after the transaction.
     */
    private static final Log LOGGER = LogFactory.getLog(BaseDataSubmitPlugin.class);
    private static final String CREATEORG = "createorg";

    /**
     * Adds the fields the later hooks read from the loaded entities. The org reset reads createorg
     * and org, and the new model also needs the bitmap index, source index and source data.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparepropertyseventargs) {
        preparepropertyseventargs.getFieldKeys().add("ctrlstrategy");
        preparepropertyseventargs.getFieldKeys().add("org");
        preparepropertyseventargs.getFieldKeys().add(CREATEORG);
        // 新版控制模式下获取下述属性用于进行位图映射以及源数据获取
        if (BaseDataCommonService.isNewModel(this.billEntityType.getName())) {
            preparepropertyseventargs.getFieldKeys().add("bitindex");
            preparepropertyseventargs.getFieldKeys().add("srcindex");
            preparepropertyseventargs.getFieldKeys().add("sourcedata");
        }

    }

    /**
     * Each org field may hold a loaded DynamicObject or a raw Long id, and any other value leaves
     * its id at 0. Example: createorg 100 and org 100 skip the entity, while org 0 or org 200 with
     * createorg 100 writes org_id = 100.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
        if (objs == null) {
            return;
        }
        Iterator<ExtendedDataEntity> iter = objs.iterator();
        ExtendedDataEntity entity;
        while (iter.hasNext()) {
            entity = iter.next();
            DynamicObject createorg = null;
            DynamicObject adminorg = null;
            //新建时，业务组织默认设置成创建组织
            Long createOrgId = 0L, adminOrgId = 0L;
            // A value of 0 means no organisation was found for that field.
            DynamicObject obj = entity.getDataEntity();
            if (obj.get(CREATEORG) instanceof DynamicObject) {
                createorg = obj.getDynamicObject(CREATEORG);
                createOrgId = (Long) createorg.getPkValue();
            } else if (obj.get(CREATEORG) instanceof Long) {
                createOrgId = (Long) obj.get(CREATEORG);
            }
            if (obj.get("org") instanceof DynamicObject) {
                adminorg = obj.getDynamicObject("org");
                adminOrgId = (Long) adminorg.getPkValue();
            } else if (obj.get("org") instanceof Long) {
                adminOrgId = (Long) obj.get("org");
            }
            //管理组织不为空，并且和创建组织相同，不需要修改管理组织
            if (adminOrgId != 0L && adminOrgId.equals(createOrgId)) {
                // The management org is already the creating org, so nothing is written.
                continue;
            }
            // Setting org_id directly replaces the management org reference by id. If createorg
            // was absent too, this writes 0.
            obj.set("org_id", createOrgId);
        }
    }

    /**
     * Runs inside the transaction, so the generated bitmap index and source id are saved together
     * with the submit.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 提交操作会生成位图以及映射源数据id
        DynamicObject[] dataEntities = e.getDataEntities();
        // Nothing is generated for an empty batch. Past this check, the first entity's type name
        // is used for the whole batch.
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        String entityId = dataEntities[0].getDataEntityType().getName();
        if (BaseDataCommonService.isNewModel(entityId)) {
            new BaseDataCommonService().generateBaseDataBitIndexAndSourceId(dataEntities, entityId);
        }
    }

    /**
     * 新版控制模式下，根据提交新数据的场景值处理位图信息；旧模式下按原方式处理提交
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null) {
            return;
        }
        if (BaseDataCommonService.isNewModel(this.billEntityType.getName())) {
            // The new_submit option arrives as text. When it is absent, the default "false" skips
            // all new-model bitmap handling.
            Boolean isNewData = Boolean.valueOf(this.operateOption.getVariableValue("new_submit", String.valueOf(false)));
            if (!isNewData) {
                return;
            }
            // On any exception the error is logged and every entity in the batch gets its own
            // error entry keyed by its primary key, instead of the exception propagating.
            try {
                new BaseDataCommonService().handleSubmitNewCtrlData(objs);
            } catch (Exception ex) {
                LOGGER.error("提交数据时，处理位图信息异常", ex);
                OperateErrorInfo errorInfo;
                for (DynamicObject obj : objs) {
                    errorInfo = new OperateErrorInfo("", ErrorLevel.Error, obj.getPkValue());
                    errorInfo.setMessage(ResManager.loadKDString("提交处理位图信息发生异常。", "BaseDataSubmitPlugin_0", "bos-bd-formplugin", new Object[0]));
                    this.operationResult.addErrorInfo(errorInfo);
                }
            }
        } else {
            // Old control model: the entities go to the legacy submit handler, with no error
            // handling here.
            BaseDataServiceHelper.baseDataSubmitHandler(objs);
        }

    }
}

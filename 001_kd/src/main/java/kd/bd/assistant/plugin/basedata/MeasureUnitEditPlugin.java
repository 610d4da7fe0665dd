/*
 * Stops an existing measurement unit from being saved with a smaller precision while other data
 * refers to it. Before a save in edit status, the precision on the form is compared with the
 * stored value loaded from bd_measureunits. Only a decrease calls tryValidate, which asks the
 * reference checker about the stored record and builds a message naming the referencing entity and
 * field. A non-null message is shown as a tip and cancels the save.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Iterator;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MeasureUnitEditPlugin extends AbstractFormPlugin {

    private static final String FIELD_UNITID = "id";

    private static final String FIELD_PRECISION = "precision";

    private static final String FORM_BD_MEASUREUNITS = "bd_measureunits";

    private static final String OP_SAVE = "save";

    /**
     * 保存时核对，精度改小时是否已被引用
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations whose source is not a FormOperate pass through unchecked.
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        AbstractOperate oper = (AbstractOperate) args.getSource();
        OperationStatus op = this.getView().getFormShowParameter().getStatus();
        // Only the edit status is checked; any other form status skips the precision check.
        boolean isEdit = OperationStatus.EDIT.equals(op);
        boolean isSave = oper.getOperateKey().equals(OP_SAVE);

        if (isEdit && isSave) {
            Object unitId = this.getModel().getValue(FIELD_UNITID);
            // The precision field must hold a non-null Integer, since it is compared by unboxing.
            Integer newPrecision = (Integer) this.getModel().getValue(FIELD_PRECISION);
            // 查询原始数据
            DynamicObject unitObj = BusinessDataServiceHelper.loadSingle(unitId, FORM_BD_MEASUREUNITS);
            // Compares against the saved value rather than what the form first showed. With a
            // stored value of 4, a new value of 2 triggers the reference check, while 4 or 6 saves
            // without one.
            Integer precision = unitObj.getInt(FIELD_PRECISION);
            boolean isNewPrecisionSmaller = newPrecision < precision;
            if (isNewPrecisionSmaller) {
                // The stored object is passed because its primary key and entity type drive the
                // reference lookup.
                String error = tryValidate(new DynamicObject[]{unitObj});
                // 如果被引用了
                boolean isRefered = error != null;
                if (isRefered) {
                    this.getView().showTipNotification(error);
                    args.setCancel(true);
                }
            }

        }
    }


    /**
     * Returns null when no record is referenced, otherwise the message for the first referenced
     * record, and it stops there. A fresh checker is created for each record.
     */
    private String tryValidate(DynamicObject[] dataEntities) {
        String error = null;

        int length = dataEntities.length;

        BaseDataCheckRefrence checker = null;
        for (int i = 0; i < length; i++) {
            DynamicObject dataObj = dataEntities[i];
            Object idValue = dataObj.getPkValue();
            String entityName = dataObj.getDataEntityType().getName();
            checker = new BaseDataCheckRefrence();
            BaseDataCheckRefrenceResult refrenceResult = checker
                    .checkRef((BasedataEntityType) EntityMetadataCache.getDataEntityType(entityName),
                            idValue);

            if (refrenceResult.isRefence()) {
                MainEntityType refMainType = EntityMetadataCache
                        .getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
                String billName = (refMainType).getDisplayName().toString();
                // Falls back to the raw referencing column name when no field alias matches it.
                String fieldName = refrenceResult.getRefenceKey().getRefCol();

                Iterator<?> fieldIterator = refMainType.getAllFields().values().iterator();
                while (fieldIterator.hasNext()) {
                    IDataEntityProperty property = (IDataEntityProperty) fieldIterator.next();
                    // Matches field aliases against the referencing column to show the field's
                    // display name instead of the column name.
                    if (property instanceof IFieldHandle && StringUtils.equals(property.getAlias(),
                            refrenceResult.getRefenceKey().getRefCol())) {
                        fieldName = ((IFieldHandle) property).getDisplayName().toString();
                        break;
                    }
                }

                error = String.format(ResManager.loadKDString("存在引用：[%s]的字段[%s]引用了此资料数据，单位精度值不能被改小，保存失败！",
                        "MeasureUnitEditPlugin_0",
                        "bos-bd-formplugin"), billName, fieldName);
                return error;
            }
        }
        return error;
    }

}

/*
 * Customizes batch import of exchange-rate records. getOverrideFieldsConfig builds the list of
 * fields offered for override by filtering the bill form's runtime metadata and matching it
 * against the runtime entity properties, with isPropertyImport doing the match. save walks the
 * imported rows and drops and logs each row that has neither or both of the direct and indirect
 * rates, or a rate that is non-numeric or zero. For each surviving row it fills in the missing
 * rate as the reciprocal of the given one and maps the enable and status texts to codes, then
 * hands the surviving rows to the base save.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;

/**
 * 导入新增汇率插件
 */
public class ExRateImportPlugin extends BatchImportPlugin {

    /**
     * JSON keys of an imported row: the direct rate is read from excval and the indirect rate from
     * indirectexrate.
     */
    private final static String INDIRECT_EXRATE = "indirectexrate";
    private final static String EXCVAL = "excval";
    private final static String EXCTABLE = "exctable";
    private final static String ORGCUR = "orgcur";
    private final static String CUR = "cur";
    private final static String BD_EXRATE_TREE = "bd_exrate_tree";
    private final static String EFFECTDATE = "effectdate";


    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        String billFormId = this.getBillFormId();
        // Resolves the form number to a metadata id, then loads the runtime entity metadata, whose
        // items carry the field classes and import features that the filter below inspects.
        String entityId = MetadataDao.getIdByNumber(billFormId, MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();

        // 排除不必要的
        List<EntityItem<?>> newItems = entityItems.stream().filter(item -> {
            // Only Field items are kept. A field must have a non-blank field name and be marked
            // importable, and the listed field kinds are dropped even when importable.
            boolean valid = item instanceof Field;
            if (valid) {
                Field f = (Field) item;
                valid = !StringUtils.isBlank(f.getFieldName()) && f.getFeatures().isImportable()
                        && !(f instanceof BillStatusField) // 单据状态
                        && !(f instanceof CheckBoxField) // 复选框字段
                        && !(f instanceof RadioField) // 单选框字段
                        && !(f instanceof RadioGroupField) // 单选框组字段
                        && !(f instanceof ModifierField) // 修改人
                        && !(f instanceof PictureField) // 图片
                        && !(f instanceof UserAvatarField) // 用户头像
                        && !(f instanceof IconField) // 图标字段
                        && !(f instanceof AttachmentCountField) // 附件数量
                        && !(f instanceof AttachmentField) // 附件
                        && !(f instanceof PrintCountField); // 打印次数
            }
            return valid;
        }).collect(Collectors.toList());

        // Output order follows the runtime entity properties, not the metadata item order.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (isPropertyImport(newItems, p)) {
                // Requires each matched property to be a DynamicProperty, since the cast would
                // otherwise throw. The label is the display name and the value is the property
                // name.
                ComboItem comboItem = new ComboItem(((DynamicProperty) p).getDisplayName(), p.getName());
                // Items are shown but cannot be toggled.
                comboItem.setItemVisible(true);
                comboItem.setDisable(true);
                items.add(comboItem);
            }
        }
        return items;
    }

    /**
     * Linear search over the kept items. It returns true when the property name equals a kept
     * item's key, or is the start or end key of a kept date-range field, so both halves of a date
     * range count through their one field.
     */
    private boolean isPropertyImport(List<EntityItem<?>> newItems, IDataEntityProperty p) {
        for (EntityItem<?> item : newItems) {
            // 判断日期范围字段
            if (item instanceof DateRangeField) {
                DateRangeField field = (DateRangeField) item;
                if (field.getStartDateFieldKey().equals(p.getName()) || field.getEndDateFieldKey().equals(p.getName())) {
                    return true;
                }
            }
            if (p.getName().equals(item.getKey())){
                return true;
            }
        }
        return false;
    }

    /**
     * Empty body: the row checks and value mapping are done in save.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    @Override
    protected ApiResult save(List<ImportBillData> billdatas, ImportLogger logger) {
        // Rows are checked one by one. Each failing row is logged and removed, and the remaining
        // rows are passed to super.save.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        // Removal goes through the iterator so the list can shrink while it is walked, and a
        // removed row never reaches super.save.
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            JSONObject jsonObject = billData.getData();
            // startIndex is the row position written into every failure log entry.
            int startIndex = billData.getStartIndex();

            String exrate = jsonObject.getString(EXCVAL);
            String indirectExrate = jsonObject.getString(INDIRECT_EXRATE);
            // 直接汇率和间接汇率都没有填写
            if (StringUtils.isEmpty(exrate) && StringUtils.isEmpty(indirectExrate)) {
                logger.fail().log(startIndex, ResManager.loadKDString("请录入直接汇率或者间接汇率",
                        "ExRateImportPlugin_1", "bos-bd-formplugin", new Object[]{}));
                iterator.remove();
                continue;
            }
            // 直接汇率和间接汇率都填写
            if (!StringUtils.isEmpty(exrate) && !StringUtils.isEmpty(indirectExrate)) {
                logger.fail().log(startIndex, ResManager.loadKDString("不支持同时录入直接汇率和间接汇率",
                        "ExRateImportPlugin_2", "bos-bd-formplugin", new Object[]{}));
                iterator.remove();
                continue;
            }

            // 填写直接汇率
            if (!StringUtils.isEmpty(exrate)) {

                // Accepts an optional minus sign, digits, and an optional fraction with at least
                // one digit: "6.5" and "-2" pass, while "1e3", ".5", "1." and "+1" fail.
                boolean matches = Pattern.matches("^(-?\\d+)(\\.\\d+)?$", exrate);
                if (!matches) {
                    logger.fail().log(startIndex, ResManager.loadKDString("直接汇率值应为数字",
                            "ExRateImportPlugin_3", "bos-bd-formplugin", new Object[]{}));
                    iterator.remove();
                    continue;
                }

                // The text is re-read as a BigDecimal. compareTo ignores scale, so "0", "0.0" and
                // "0.000" are all rejected as zero, while negative values pass both checks.
                BigDecimal excval = jsonObject.getBigDecimal(EXCVAL);
                boolean flag = excval == null
                        || BigDecimal.ZERO.setScale(excval.scale()).compareTo(excval) == 0;
                if (flag) {
                    logger.fail().log(startIndex, ResManager.loadKDString("直接汇率不应为0",
                            "ExRateImportPlugin_4", "bos-bd-formplugin", new Object[]{}));
                    iterator.remove();
                    continue;
                }

                // The indirect rate is the reciprocal rounded half-up to 10 places, e.g. excval
                // 6.5 gives 1/6.5 = 0.1538461538. It fills the indirect field, which was empty.
                BigDecimal inderectRate = BigDecimal.ONE.divide(excval, 10,
                        BigDecimal.ROUND_HALF_UP);
                jsonObject.put(INDIRECT_EXRATE, inderectRate);
            }

            // 填写间接汇率
            if (!StringUtils.isEmpty(indirectExrate)) {
                // Same number pattern as the direct rate.
                boolean matches = Pattern.matches("^(-?\\d+)(\\.\\d+)?$", indirectExrate);
                if (!matches) {
                    logger.fail().log(startIndex, ResManager.loadKDString("间接汇率值应为数字",
                            "ExRateImportPlugin_5", "bos-bd-formplugin", new Object[]{}));
                    iterator.remove();
                    continue;
                }

                BigDecimal indirectEx = jsonObject.getBigDecimal(INDIRECT_EXRATE);
                boolean flag = indirectEx == null
                        || BigDecimal.ZERO.setScale(indirectEx.scale()).compareTo(indirectEx) == 0;
                if (flag) {
                    logger.fail().log(startIndex, ResManager.loadKDString("间接汇率不应为0",
                            "ExRateImportPlugin_6", "bos-bd-formplugin", new Object[]{}));
                    iterator.remove();
                    continue;
                }

                // Mirror of the direct case: excval becomes 1 divided by the indirect rate to 10
                // places, e.g. 0.125 gives 8.0000000000. This branch and the direct one never both
                // run for one row, because rows with both rates were removed above.
                BigDecimal inderectRate = BigDecimal.ONE.divide(indirectEx, 10,
                        BigDecimal.ROUND_HALF_UP);
                jsonObject.put(EXCVAL, inderectRate);

            }

            // The text columns are replaced in place by the codes from enable and status.
            jsonObject.put("enable", enable(jsonObject.getString("enable")));
            jsonObject.put("status", status(jsonObject.getString("status")));


        }

        // Only rows that passed every check are saved; the logger already holds the failures.
        return super.save(billdatas, logger);
    }

    /**
     * Blank text, or text equal to the localized 可用 string, gives '1'; any other text gives '0'.
     * The comparison is exact, so extra spaces give '0'.
     */
    private char enable(String enable) {
        if (StringUtils.isEmpty(enable)) {
            return '1';
        }
        if (ResManager.loadKDString("可用", "ExRateImportPlugin_15", "bos-bd-formplugin", new Object[]{})
                .equals(enable)) {
            return '1';
        }
        return '0';
    }

    /**
     * Blank or unrecognized text gives 'C'. The localized 已提交 text gives 'B' and 暂存 gives 'A',
     * compared exactly as in enable.
     */
    private char status(String status) {
        if (StringUtils.isEmpty(status)) {
            return 'C';
        }
        if (ResManager.loadKDString("已提交", "ExRateImportPlugin_16", "bos-bd-formplugin", new Object[]{})
                .equals(status)) {
            return 'B';
        }
        if (ResManager.loadKDString("暂存", "ExRateImportPlugin_17", "bos-bd-formplugin", new Object[]{})
                .equals(status)) {
            return 'A';
        }
        return 'C';
    }

}

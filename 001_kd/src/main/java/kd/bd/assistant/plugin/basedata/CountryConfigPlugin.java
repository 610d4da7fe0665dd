/*
 * Maintains one bd_country_config record in EDIT status, with rows of countries. Before the form
 * opens, it loads the stored records and points the form at the first one. A Donothing operation
 * checks every row for a missing or repeated country and then saves the whole record. Country
 * cells of rows already stored are locked after binding and after each Donothing. A newly added
 * row is kept editable by storing its index in the page cache under "index", which afterAddRow
 * writes and afterDoOperation reads for NewEntry.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CountryConfigPlugin extends AbstractFormPlugin {

    public static final String BD_COUNTRY_CONFIG = "bd_country_config";

    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        BaseShowParameter formShowParameter = (BaseShowParameter) e.getFormShowParameter();
        formShowParameter.setStatus(OperationStatus.EDIT);

        final DynamicObject[] load = BusinessDataServiceHelper.load(
                // 实体
                BD_COUNTRY_CONFIG,
                // 属性
                "", null);

        // With no stored record, no primary key is set and the form opens in EDIT status without
        // one.
        if (load == null || load.length == 0) {
            return;
        }
        // 默认打开第0条数据
        formShowParameter.setPkId(load[0].getPkValue());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Saving happens here, before the operation runs, and a failed check cancels it. Other
        // operation types pass through untouched.
        if (source instanceof Donothing) {
            final DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryentity = (DynamicObjectCollection) dataEntity.get(ENTRY_ENTITY);

            if (!validEntryEntity(entryentity)) {
                args.setCancel(true);
                return;
            }
            SaveServiceHelper.save(new DynamicObject[] {dataEntity});
        }
    }

    /**
     * 验证分录国家编码是否为空或重复
     */
    private Boolean validEntryEntity(DynamicObjectCollection entryentity) {
        // 16 is only the starting capacity of the set, not a limit.
        int length = 16;
        Set<String> existNumberSet = new HashSet<>(length);
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            DynamicObject country = dynamicObject.getDynamicObject("country");

            if (country == null) {
                // The message shows a 1-based row number, so the third row (i = 2) is reported as
                // row 3.
                String s = ResManager.loadKDString("第", "CountryConfigPlugin_0", "bos-bd-formplugin");
                getView().showTipNotification(s + (i + 1)
                    + ResManager.loadKDString("国家编码不能为空", "CountryConfigPlugin_1", "bos-bd-formplugin"));
                return Boolean.FALSE;
            }

            String number = country.getString("number");
            String name = country.getLocaleString("name").getLocaleValue();
            // Only the country number is compared. The first repeat stops the check and is
            // reported as number-name.
            if (!existNumberSet.add(number)) {
                getView().showTipNotification(number + "-" + name
                    + ResManager.loadKDString("配置已存在", "CountryConfigPlugin_2", "bos-bd-formplugin"));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first added row's index is stored, so when several rows arrive at once, only
        // that row is enabled here.
        this.getPageCache().put("index", e.getRowDataEntities()[0].getRowIndex() + "");
        getView().setEnable(Boolean.TRUE, Integer.parseInt(this.getPageCache().get("index")), "country");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        Object source = afterDoOperationEventArgs.getSource();
        if (source instanceof Donothing) {
            // lockCell reloads from the database, so it locks the rows the save just stored.
            lockCell();
            this.getView().updateView();
        }
        if (source instanceof NewEntry) {
            // Relies on afterAddRow having stored "index" first; without it,
            // Integer.parseInt(null) throws NumberFormatException.
            this.getView().setEnable(Boolean.TRUE, Integer.parseInt(this.getPageCache().get("index")), "country");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        lockCell();
    }

    /**
     * Locks the country cell on rows 0 to n-1, where n is the number of rows in the stored record,
     * not in the form. Example: three stored rows lock rows 0 to 2, and an unsaved fourth row
     * stays editable.
     */
    private void lockCell() {
        final DynamicObject[] load =
                BusinessDataServiceHelper.load(BD_COUNTRY_CONFIG, ENTRY_ENTITY, null);

        if (load == null || load.length == 0) {
            return;
        }

        final DynamicObjectCollection entryentity = load[0].getDynamicObjectCollection(ENTRY_ENTITY);
        for (int i = 0; i < entryentity.size(); i++) {
            getView().setEnable(Boolean.FALSE, i, "country");
        }
    }
}

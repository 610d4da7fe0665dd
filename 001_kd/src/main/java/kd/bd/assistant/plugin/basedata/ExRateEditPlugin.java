/*
 * Backs the exchange-rate edit form, whose direct rate (excval) and indirect rate (indirectexrate)
 * are kept as reciprocals to 10 decimal places. propertyChanged runs lockSrcTarCur, then
 * exratePropertyChanged, on every field change. The rate fields stay disabled and zeroed until
 * source currency, target currency, rate table and effective date are all filled. The isFirst
 * field stops the reciprocal write from feeding back into another calculation, and only initialize
 * sets it back to true. A save is cancelled when both rates are zero or empty.
 */
package kd.bd.assistant.plugin.basedata;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 外币汇率编辑页面插件
 */
public class ExRateEditPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(ExRateEditPlugin.class);

    /**
     * Rate-table reference field, whose table supplies the target currency on new data.
     */
    private static final String EXCTABLE = "exctable";
    private static final String INDIRECTEXRATE = "indirectexrate";
    private static final String EXCVAL = "excval";
    private static final String ORGCUR = "orgcur";
    private static final String CUR = "cur";
    private static final String BD_EXRATE_TREE = "bd_exrate_tree";
    private static final String EFFECTDATE = "effectdate";

    /**
     * 仅首次触发的汇率变更时同步计算另一汇率，避免两个汇率字段相互触发
     */
    private boolean isFirst = true;

    @Override
    public void initialize() {
        // Resets the guard for each new plugin instance.
        isFirst = true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only the Save operation is checked, and other operations pass through.
        if (source instanceof Save) {
            //当直接汇率、间接汇率同为0时，不能提交
            BigDecimal exrate = (BigDecimal) this.getModel().getValue(EXCVAL);
            BigDecimal indirectExrate = (BigDecimal) this.getModel().getValue(INDIRECTEXRATE);
            // Comparison uses compareTo, so zero at any scale counts as zero. A null rate counts
            // as zero and blocks the save.
            if ((exrate == null || BigDecimal.ZERO.setScale(10).compareTo(exrate) == 0)
                    && (indirectExrate == null || BigDecimal.ZERO.setScale(10).compareTo(indirectExrate) == 0)) {
                this.getView().showTipNotification(ResManager.loadKDString("直接汇率、间接汇率不能同时为空。",
                        "ExRateEditPlugin_0", "bos-bd-formplugin", new Object[0]));
                // 取消提交，本次提交被拦截
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化时根据外币汇率表返回币别
        DynamicObject exratetableItem = (DynamicObject) this.getModel().getValue(EXCTABLE);
        if (Objects.nonNull(exratetableItem)) {
            QFilter qfilter = new QFilter("id", "=", exratetableItem.get("id"));
            // Queries the table's currency id under the alias curid and replaces the local
            // variable with that result row.
            exratetableItem = QueryServiceHelper.queryOne("bd_exratetable", "cur.id curid", new QFilter[]{qfilter});
            this.getModel().setValue(CUR, exratetableItem.get("curid"));
        }
        // 字段权限管控
        lockSrcTarCur();
    }

    @Override
    public void afterCopyData(EventObject event) {
        super.afterCopyData(event);
        // A copied record starts with both rates cleared, so new rates must be entered before it
        // can be saved.
        this.getModel().setValue(EXCVAL, null);
        this.getModel().setValue(INDIRECTEXRATE, null);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        // Runs the lock check first, so rates are zeroed and disabled before the reciprocal sync
        // sees the change.
        lockSrcTarCur();
        exratePropertyChanged(changeArgs);
    }

    /**
     * 直接汇率、间接汇率互斥编辑：一个有非0值时另一个只读
     */
    private void enabledExratePropertyChanged(PropertyChangedArgs changeArgs) {
        BigDecimal excval = null;
        BigDecimal indirectexrate = null;
        String property = changeArgs.getProperty().getName();
        switch (property) {
            case EXCVAL:
                excval = (BigDecimal) changeArgs.getChangeSet()[0].getNewValue();
                // A non-zero direct rate disables the indirect one. Zero or null re-enables it and
                // repeats the lock check, which may disable both again.
                if (excval != null && BigDecimal.ZERO.setScale(10).compareTo(excval) != 0) {
                    getView().setEnable(Boolean.FALSE, INDIRECTEXRATE);
                    break;
                }
                getView().setEnable(Boolean.TRUE, INDIRECTEXRATE);
                lockSrcTarCur();
                break;
            case INDIRECTEXRATE:
                indirectexrate = (BigDecimal) changeArgs.getChangeSet()[0].getNewValue();
                if (indirectexrate != null && BigDecimal.ZERO.setScale(10).compareTo(indirectexrate) != 0) {
                    getView().setEnable(Boolean.FALSE, EXCVAL);
                    break;
                }
                getView().setEnable(Boolean.TRUE, EXCVAL);
                lockSrcTarCur();
                break;
            case ORGCUR:
                lockSrcTarCur();
                break;
            case CUR:
                lockSrcTarCur();
                break;
            default:
                break;
        }
    }

    /**
     * Computes the other rate as 1 divided by the changed one, half-up at 10 places. For example 4
     * gives 0.2500000000 and 3 gives 0.3333333333. A null or zero value sets the other rate to
     * zero.
     */
    private void exratePropertyChanged(PropertyChangedArgs changeArgs) {
        //绑定直接、间接汇率字段，输入任一汇率，同步另一汇率，保持精度10
        BigDecimal excval = null;
        BigDecimal indirectexrate = null;
        String property = changeArgs.getProperty().getName();
        switch (property) {
            case EXCVAL:
                // Only the first rate change after initialize is synced. Its write to the other
                // field comes back with isFirst false and returns, and later changes return too
                // until initialize runs again.
                if (isFirst) {
                    isFirst = false;
                    excval = (BigDecimal) changeArgs.getChangeSet()[0].getNewValue();
                    if (excval == null || BigDecimal.ZERO.setScale(10).compareTo(excval) == 0) {
                        indirectexrate = BigDecimal.ZERO;
                    } else {
                        indirectexrate = BigDecimal.ONE.divide(excval, 10, BigDecimal.ROUND_HALF_UP);
                    }
                    this.getModel().setValue(INDIRECTEXRATE, indirectexrate);
                } else {
                    return;
                }
                break;
            case INDIRECTEXRATE:
                if (isFirst) {
                    isFirst = false;
                    indirectexrate = (BigDecimal) changeArgs.getChangeSet()[0].getNewValue();
                    if (indirectexrate == null || BigDecimal.ZERO.setScale(10).compareTo(indirectexrate) == 0) {
                        excval = BigDecimal.ZERO;
                    } else {
                        excval = BigDecimal.ONE.divide(indirectexrate, 10, BigDecimal.ROUND_HALF_UP);
                    }
                    this.getModel().setValue(EXCVAL, excval);
                } else {
                    return;
                }
                break;
            // Currency changes only repeat the lock check that propertyChanged has already run.
            case ORGCUR:
                lockSrcTarCur();
                break;
            case CUR:
                lockSrcTarCur();
                break;
            default:
                break;
        }
    }

    /**
     * 原币、目标币、汇率表、生效日期均已填写时汇率可编辑，否则锁定汇率并清零
     */
    private void lockSrcTarCur() {
        Object orgcur = this.getModel().getValue(ORGCUR);
        Object cur = this.getModel().getValue(CUR);
        Object exctable = this.getModel().getValue(EXCTABLE);
        Object effectdate = this.getModel().getValue(EFFECTDATE);
        // All four fields must be non-null, or the rates are disabled and zeroed.
        if (Objects.nonNull(orgcur) && Objects.nonNull(cur) && Objects.nonNull(exctable) && Objects.nonNull(effectdate)) {
            // 置直接汇率、间接汇率可编辑
            getView().setEnable(Boolean.TRUE, "excval", "indirectexrate");
        } else {
            getView().setEnable(Boolean.FALSE, "excval", "indirectexrate");
            // Both rates are zeroed, so a record missing any of the four fields cannot keep a
            // rate.
            this.getModel().setValue(EXCVAL, BigDecimal.ZERO);
            this.getModel().setValue(INDIRECTEXRATE, BigDecimal.ZERO);
        }
    }

    /**
     * Enables the rates when both currencies are set. It never disables them and ignores the table
     * and date.
     */
    private void lockConfigSrcTarCur() {
        Object orgcur = this.getModel().getValue(ORGCUR);
        Object cur = this.getModel().getValue(CUR);
        if (Objects.nonNull(orgcur) && Objects.nonNull(cur)) {
            // 置直接汇率、间接汇率可编辑
            getView().setEnable(Boolean.TRUE, "excval", "indirectexrate");
        }
    }

    /**
     * Returns true when there is no bd_exrate_config record, and otherwise the isenabled flag of
     * the first record.
     */
    private Boolean isEnabledExrateConfig() {
        DynamicObject[] exrateConfig = BusinessDataServiceHelper.load("bd_exrate_config", "isenabled", null);
        if (exrateConfig == null || exrateConfig.length == 0) {
            return Boolean.TRUE;
        } else {
            boolean aBoolean = exrateConfig[0].getBoolean("isenabled");
            return aBoolean;
        }
    }
}

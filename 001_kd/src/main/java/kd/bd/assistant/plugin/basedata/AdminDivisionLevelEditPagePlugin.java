/*
 * Form plugin for the administrative division level edit page. When a new record is created it
 * presets the country from the "id" custom parameter and proposes the first level that the country
 * does not have yet. On close it refreshes the parent list. On save it takes a distributed lock
 * keyed by country and level, and cancels the save if the lock is held or another record already
 * has that country and level.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 行政区划级次插件
 *
 */
public class AdminDivisionLevelEditPagePlugin extends AbstractFormPlugin implements ClickListener {

    private final static Log logger = LogFactory.getLog(AdminDivisionLevelEditPagePlugin.class);

    private static final String COUNTRY = "country";
    private static final String LEVEL = "LEVEL";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置国家或地区
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        // With no id, or an empty one, country and level are left unset; a non-numeric id makes
        // Long.valueOf throw.
        if (id == null || "".equals(id)) {
            return;
        }
        Long countryId = Long.valueOf(id);
        this.getModel().setValue(COUNTRY, countryId);

        // 自动设置行政区划级次field值，从1开始 通过现有已建的行政区划级次分析，找到未创建的行政区划级次
        DynamicObject[] dos = BusinessDataServiceHelper.load("bd_admindivisionlevel",
                AdminDivisionLevelEditPagePlugin.LEVEL, new QFilter[] { new QFilter("country", "=", countryId) });
        List<Integer> levels = new ArrayList(dos.length);
        for (DynamicObject dynamicObject : dos) {
            levels.add((Integer) dynamicObject.get(LEVEL));
        }
        // 去重
        levels = new ArrayList(new HashSet<>(levels));
        // 空集合
        int count = levels.size();
        // A country with no levels yet starts at the first level.
        if (count <= 0) {
            this.getModel().setValue(LEVEL, AdminDivisionConst.FIRST_LEVEL);
            return;
        }

        // 全部连续
        if (Collections.max(levels) == count) {
            this.getModel().setValue(LEVEL, count + 1);
            return;
        }

        // 不连续
        levels = levels.stream().sorted().collect(Collectors.toList());
        // Walks the sorted levels and proposes the value after the first gap, e.g. {1,2,4}: max 4
        // differs from count 3, the gap between 2 and 4 gives 3.
        for (int i = 0; i < levels.size() - 1; i++) {
            if (levels.get(i + 1) - levels.get(i) > 1) {

                this.getModel().setValue(LEVEL, levels.get(i) + 1);
                return;
            }
        }
        // Reached when there is no gap between the stored levels, e.g. {2,3}: max 3 differs from
        // count 2 and the levels are adjacent, so the first level is proposed.
        this.getModel().setValue(LEVEL, AdminDivisionConst.FIRST_LEVEL);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 刷新父界面
        this.getView().getParentView().updateView("billlistap");
        // 调用刷新父界面服务
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 新增保存前处理
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the save operation is checked; every other operation passes through unchanged.
        final String KEY_OPKEY = "save";
        FormOperate formOperate = (FormOperate) args.getSource();
        // 新增操作
        if (StringUtils.equals(KEY_OPKEY, formOperate.getOperateKey())) {
            String errorMSG = ResManager.loadKDString("行政区划级次已存在", "AdminDivisionLevelEditPagePlugin_0", "bos-bd-formplugin");
            // 1、校验级次是否存在
            int newLevel = (int) this.getModel().getValue("level");

            DynamicObject country = (DynamicObject) this.getModel().getValue("country");
            Long countryId = (Long) country.getPkValue();

            // 根据国家或地区和级次组装锁的key
            String lockKey = "bos/adminDivisionLevel/save" + countryId + newLevel;
            DLock lock = DLock.create(lockKey);
            try {

                // If the lock cannot be taken, another save of the same country and level is
                // assumed to be in progress, and this save is cancelled.
                if (!lock.tryLock()) {
                    logger.info("===========新增失败，行政区划级次已存在===========");
                    // 得不到锁
                    args.cancel = true;
                    args.setCancel(true);
                    args.setCancelMessage(errorMSG);
                    getView().showErrorNotification(errorMSG);
                } else if (BusinessDataServiceHelper.load("bd_admindivisionlevel", "id",
                        new QFilter[] { new QFilter("country", "=", countryId), new QFilter("level", "=", newLevel),
                                new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue()) }).length > 0) {
                    args.cancel = true;
                    args.setCancel(true);
                    args.setCancelMessage(errorMSG);
                    getView().showErrorNotification(errorMSG);
                }
            } catch (Exception e) {
                // Any failure while checking also cancels the save, with a generic error message
                // instead of the duplicate message.
                logger.info("行政区划新增异常:" + e.getMessage());
                args.cancel = true;
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("行政区划新增异常", "AdminDivisionLevelEditPagePlugin_1", "bos-bd-formplugin"));
                getView().showErrorNotification(ResManager.loadKDString("行政区划新增异常", "AdminDivisionLevelEditPagePlugin_1", "bos-bd-formplugin"));
            } finally {
                // 释放锁
                lock.unlock();
            }
        }
    }

}

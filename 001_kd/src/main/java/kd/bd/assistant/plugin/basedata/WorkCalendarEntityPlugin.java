/*
 * Backs the work-calendar form: it sets up the validity-period fields, checks the weekly schedule,
 * and rebuilds the per-day calendar entries on save. initialize fills the from-year and to-year
 * combos with the current year and the next 99. New data defaults the start to the current year
 * and month and copies the orgId show parameter into the org fields. On save, an unchanged form is
 * closed without saving. Otherwise validate() runs four checks and stops at the first failure,
 * which cancels the save. When all pass, the org fields are set and generateDate keeps entry rows
 * dated before the start. It then rebuilds one row per day, typed from the rest and half-day
 * weekday flags.
 */
package kd.bd.assistant.plugin.basedata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.List;

import kd.bd.assistant.plugin.util.TimeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WorkCalendarEntityPlugin extends AbstractFormPlugin {

	private final static Log log = LogFactory.getLog(WorkCalendarEntityPlugin.class);

	// 有效期间：从年←下拉控件，默认是当前年度开始的向后100年
	// 不能小于当前年度
	private final static int DEFAULT_YEAR_COUNT = 100;
	// 日期格式化对象
	public final SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
	// 有效期间字段
	private static final String EXPIRING_YEAR_FROM = "expiringyearfrom";
	private static final String EXPIRING_MONTH_FROM = "expiringmonthfrom";
	private static final String EXPIRING_YEAR_TO = "expiringyearto";
	private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
	private static final String EXPIRING_MONTH_TO = "expiringmonthto";
	private static final String DATEENTRY = "dateEntry";
	private static final String WORKDATE = "workdate";
	private static final String DATETYPE = "datetype";

	/**
	 * Runs before any data is loaded, so the year combos are populated before afterCreateNewData
	 * sets their values.
	 */
	@Override
	public void initialize() {
		// 注册处理点击事件

		this.addClickListeners(new String[] {"btnsave"});

		// 初始化动态属性

		this.initProperty();
	}
	/**
	 * 设置新增默认数据
	 * 
	 * @param e 事件
	 */
	@Override
	public void afterCreateNewData(final EventObject e) {
		// 设置有效期默认当前年度
		// 返回当前时间
		final Calendar cal = Calendar.getInstance();
		this.getModel().setValue(WorkCalendarEntityPlugin.EXPIRING_YEAR_FROM, cal.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so adding 1 stores a month from 1 to 12.
		this.getModel().setValue(WorkCalendarEntityPlugin.EXPIRING_MONTH_FROM, cal.get(Calendar.MONTH) + 1);
		// 手动将组织id对应的值加入对应属性
		this.editOrgId();
	}
	/**
	 * 有效期段 初始化 初始化有效期的字段
	 */
	private void initProperty() {
		// 设置有效期的年
		// 获取当前时间
		final Calendar cal = Calendar.getInstance();
		// 获取当前年度
		final int currentYear = cal.get(Calendar.YEAR);
		// 设置从年、到年下拉值
		this.genYearComboItems(WorkCalendarEntityPlugin.EXPIRING_YEAR_FROM, currentYear);
		this.genYearComboItems(WorkCalendarEntityPlugin.EXPIRING_YEAR_TO, currentYear);
	}
	/**
	 * 有效期段，年度 下拉数据项 初始化下拉列表
	 * 
	 * @param propertyName
	 * @param currentYear
	 */
	private void genYearComboItems(final String propertyName, final int currentYear) {
		// 获取控件
		final ComboEdit propertyField = (ComboEdit) this.getControl(propertyName);
		// 设置从年下拉值
		final List<ComboItem> propertyItems = new ArrayList<>(WorkCalendarEntityPlugin.DEFAULT_YEAR_COUNT);
		// Each item's caption and value are the same year string.
		for (int i = 0; i < WorkCalendarEntityPlugin.DEFAULT_YEAR_COUNT; i++) {
			final String year = String.valueOf(currentYear + i);
			final ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(year));
			comboItem.setValue(year);
			propertyItems.add(comboItem);
		}
		propertyField.setComboItems(propertyItems);
	}
	/**
	 * 执行操作前
	 * 
	 * @param args 操作参数
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		final Object source = args.getSource();
		if (!(source instanceof AbstractOperate)) {
			return;
		}
		final AbstractOperate op = (AbstractOperate) source;
		if (!"save".equalsIgnoreCase(op.getOperateKey())) {
			return;
		}
		// If nothing was edited, the save is cancelled and the window closes without running any
		// validation.
		if (!this.getModel().getDataChanged()) {
			args.cancel = true;
			this.getView().close();
			return;
		}
		// 如果有效期间符合逻辑并且持久化对象
		if (this.validate()) {
			WorkCalendarEntityPlugin.log.debug("开始保存数据");
			// 手动将组织id对应的值加入对应属性
			this.editOrgId();
			// 生成排班日期
			this.generateDate();
		} else {
			args.cancel = true;
		}
	}
	/**
	 * 自动填写组织id
	 */
	private void editOrgId() {
		// 手动将组织id对应的值加入对应属性
		final Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
		this.getModel().setValue("org", orgId);
		// 手动将创建组织id对应的值加入对应属性
		this.getModel().setValue("createorg", orgId);
	}
	/**
	 * 验证填写信息
	 * 
	 * @return 是否符合规则
	 */
	private boolean validate() {
		// Each check shows its own error notification, so only the first failing check's message
		// appears.
		if (!this.dateExclusionValidate()) {
			return false;
		}
		if (!this.amTimeValidate()) {
			return false;
		}
		if (!this.pmTimeValidate()) {
			return false;
		}
		if (!this.expiringDateValidate()) {
			return false;
		}
		return true;
	}
	/**
	 * 是否日期排斥验证
	 * 
	 * @return <code>true</code>：不排斥，<code>false</code>：排斥
	 */
	private boolean dateExclusionValidate() {
		boolean result = true;
		final boolean[] isRestDay = this.getRestDays(this.getModel());
		final boolean[] isHalfWorkDay = this.getHalfWorkDays(this.getModel());
		// Both arrays come from fixed seven-element initialisers, so their lengths match.
		if (isRestDay.length != isHalfWorkDay.length) {
			return result;
		}
		for (int i = 0; i < isRestDay.length; i++) {
			// For example, Saturday marked as both a rest day and a half workday stops the loop
			// and fails the check.
			if (isRestDay[i] && isHalfWorkDay[i]) {
				result = false;
				this.getView()
				.showErrorNotification(ResManager.loadKDString("固定休息日和半天工作日不能勾选同一天。",
						"WorkCalendarEntityPlugin_0", WorkCalendarEntityPlugin.BOS_BD_FORMPLUGIN,
						new Object[0]));
				break;
			}
		}
		return result;
	}
	/**
	 * 上午时间验证
	 * 
	 * @return <code>true</code>：符合，<code>false</code>：不符合或者为空
	 */
	private boolean amTimeValidate() {
		boolean result = false;
		final DynamicObject obj = this.getDynamicObject();
		// validateNotNull returns true when a field is empty, so true here means the AM time is
		// incomplete.
		if (this.validateNotNull(obj)) {
			this.getView()
			.showErrorNotification(ResManager.loadKDString("工作日上午时间必须录入。",
					"WorkCalendarEntityPlugin_1", WorkCalendarEntityPlugin.BOS_BD_FORMPLUGIN,
					new Object[0]));
			return result;
		}
		// The outcome of TimeUtils.compareHourAndMinute decides the result; false shows the
		// end-must-be-later message.
		result = TimeUtils.compareHourAndMinute(obj.getInt("hourofbegintimeam"),
				obj.getInt("minofbegintimeam"), obj.getInt("hourofendtimeam"),
				obj.getInt("minofendtimeam"));
		if (!result) {
			this.getView().showErrorNotification(ResManager.loadKDString("“工作日上午”的“结束时间”必须大于“开始时间”。",
					"WorkCalendarEntityPlugin_8", WorkCalendarEntityPlugin.BOS_BD_FORMPLUGIN, new Object[0]));
		}
		return result;
	}
	/**
	 * 验证不能为空
	 * 
	 * @param obj 表单对象
	 * @return <code>true</code>：存在空值，<code>false</code>：均不为空
	 */
	private boolean validateNotNull(final DynamicObject obj) {
		// The || chain stops at the first empty field, so only that field is filled with 0 by
		// nullToZero.
		return this.nullToZero(obj, "hourofbegintimeam") || this.nullToZero(obj, "minofbegintimeam")
				|| this.nullToZero(obj, "hourofendtimeam") || this.nullToZero(obj, "minofendtimeam");
	}
	/**
	 * 下午时间验证
	 * 
	 * @return 是否满足条件
	 */
	private boolean pmTimeValidate() {
		boolean result = false;
		final DynamicObject obj = this.getDynamicObject();
		// Same empty check as validateNotNull, applied to the afternoon fields.
		if (this.nullToZero(obj, "hourofbegintimepm") || this.nullToZero(obj, "minofbegintimepm")
				|| this.nullToZero(obj, "hourofendtimepm") || this.nullToZero(obj, "minofendtimepm")) {
			this.getView().showErrorNotification(ResManager.loadKDString("工作日下午时间必须录入。",
					"WorkCalendarEntityPlugin_3", WorkCalendarEntityPlugin.BOS_BD_FORMPLUGIN, new Object[0]));
			return result;
		}
		result = TimeUtils.compareHourAndMinute(obj.getInt("hourofbegintimepm"),
				obj.getInt("minofbegintimepm"), obj.getInt("hourofendtimepm"),
				obj.getInt("minofendtimepm"));
		if (!result) {
			this.getView().showErrorNotification(ResManager.loadKDString("“工作日下午”的“结束时间”必须大于“开始时间”。",
					"WorkCalendarEntityPlugin_9", WorkCalendarEntityPlugin.BOS_BD_FORMPLUGIN, new Object[0]));
		}
		return result;
	}
	/**
	 * 空值补全
	 * 
	 * @param obj 对象
	 * @param propertyName 属性名
	 * @return <code>true</code>：空值，<code>false</code>：非空
	 */
	private boolean nullToZero(final DynamicObject obj, final String propertyName) {
		final Object property = obj.get(propertyName);
		// Null and an empty string both count as empty. The field is set to 0 on the data entity
		// itself while the method still reports it as empty.
		if (property == null || property.toString().length() == 0) {
			obj.set(propertyName, 0);
			return true;
		}
		return false;
	}
	/**
	 * 验证有效期间的有效性
	 * 
	 * @return <code>true</code>：合法，<code>false</code>：非法
	 */
	private boolean expiringDateValidate() {
		final DynamicObject obj = this.getDynamicObject();
		// Only null counts as missing here; zero values pass on to the range checks.
		if (obj.get(WorkCalendarEntityPlugin.EXPIRING_YEAR_FROM) == null
				|| obj.get(WorkCalendarEntityPlugin.EXPIRING_MONTH_FROM) == null
				|| obj.get(WorkCalendarEntityPlugin.EXPIRING_YEAR_TO) == null
				|| obj.get(WorkCalendarEntityPlugin.EXPIRING_MONTH_TO) == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("有效期间不能为空。",
					"WorkCalendarEntityPlugin_5", WorkCalendarEntityPlugin.BOS_BD_FORMPLUGIN, new Object[0]));
			return false;
		}
		// 当前年、月
		// 返回当前时间
		final Calendar curDate = Calendar.getInstance();
		// 从年度、月度，格式：如2016、07
		final int yearFrom = obj.getInt(WorkCalendarEntityPlugin.EXPIRING_YEAR_FROM);
		final int monthFrom = obj.getInt(WorkCalendarEntityPlugin.EXPIRING_MONTH_FROM);
		// 验证从年度、月度，不能小于当前年度、月度
		final int curYear = curDate.get(Calendar.YEAR);
		// monthFrom is 1-based and Calendar.MONTH is 0-based, hence the -1. If the current month
		// index is 6, monthFrom 6 becomes 5 and is rejected, while monthFrom 7 is accepted.
		if (yearFrom < curYear || yearFrom == curYear && monthFrom - 1 < curDate.get(Calendar.MONTH)) {
			this.getView().showErrorNotification(ResManager.loadKDString("有效期间开始日期不能小于当前日期。",
					"WorkCalendarEntityPlugin_6", WorkCalendarEntityPlugin.BOS_BD_FORMPLUGIN, new Object[0]));
			return false;
		}
		// 至年度、月度，格式：如2016、07
		final int yearTo = obj.getInt(WorkCalendarEntityPlugin.EXPIRING_YEAR_TO);
		final int monthTo = obj.getInt(WorkCalendarEntityPlugin.EXPIRING_MONTH_TO);
		// 验证至年度、月度，必须大于等于从年度、月度
		if (yearTo < yearFrom || yearTo == yearFrom && monthTo < monthFrom) {
			this.getView()
			.showErrorNotification(ResManager.loadKDString("有效期间结束日期不能小于开始日期。",
					"WorkCalendarEntityPlugin_7", WorkCalendarEntityPlugin.BOS_BD_FORMPLUGIN,
					new Object[0]));
			return false;
		}
		return true;
	}
	/**
	 * 获取实体的表单对象
	 * 
	 * @return 实体的表单对象
	 */
	private DynamicObject getDynamicObject() {
		final IDataModel model = this.getModel();
		return model.getDataEntity();
	}
	/**
	 * <pre>
	 *            生成排班日期：
	 *            把从年、从月至年、至月的数据生成到分录中，开始日期早于当前日期时从当前日期开始。
	 *            开始日期之前的已有分录保留，其余分录重新生成。
	 *            </pre>
	 */
	private void generateDate() {
		// 获取模型
		final IDataModel model = this.getModel();
		// 获取表单对象
		final DynamicObject obj = model.getDataEntity();
		// 获取 从年、从月 至年 、至月 的数据
		final int yearFrom = obj.getInt(WorkCalendarEntityPlugin.EXPIRING_YEAR_FROM);
		final int monthFrom = obj.getInt(WorkCalendarEntityPlugin.EXPIRING_MONTH_FROM);
		final int yearTo = obj.getInt(WorkCalendarEntityPlugin.EXPIRING_YEAR_TO);
		final int monthTo = obj.getInt(WorkCalendarEntityPlugin.EXPIRING_MONTH_TO);
		// 获取当前日期
		final Calendar curDate = Calendar.getInstance();
		// Sets hour, minute and second of today to zero so it can be compared with the start date,
		// which is built the same way.
		curDate.set(curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH), curDate.get(Calendar.DATE), 0, 0, 0);
		// 由 从年、从月 确定开始日期
		final Calendar fromDate = Calendar.getInstance();
		// The start date is the first day of the chosen from-month.
		fromDate.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
		// A from-month that has already begun is clipped to today, so no rows are generated for
		// past days.
		if (curDate.after(fromDate)) {
			// 如果当前日期晚于开始日期，取当前日期
			fromDate.setTime(curDate.getTime());
		}
		// 由 至年、至月 确定结束日期（该月最后一天）
		final Calendar toDate = Calendar.getInstance();
		toDate.set(yearTo, monthTo - 1, 1, 0, 0, 0);
		// The second set moves to that month's last day. For example, February of a leap year
		// gives 29.
		toDate.set(yearTo, monthTo - 1, toDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// 初始化固定休息日配置信息
		// 注意：Calendar.SUNDAY - 1 = 0，从0开始，不是从1开始
		// 是否是休息日数据
		final boolean[] isRestDay = this.getRestDays(model);
		// 是否是半天工作日数据
		final boolean[] isHalfWorkDay = this.getHalfWorkDays(model);
		// 排除已经存在的日期，其他的重新生成
		// 返回旧数据条数
		final int oldCalendarCount = this.removeDuplicateRecord(fromDate);
		// 根据开始日期与结束日期计算时间间隔
		final int days = TimeUtils.daysBetween(fromDate, toDate);
		for (int i = 0; i < days; i++) {
			// 添加无重复日期工作日分录
			final int index = oldCalendarCount + i;
			// 新增分录
			model.createNewEntryRow(WorkCalendarEntityPlugin.DATEENTRY);
			// 初始化数据
			// 设置工作日期
			model.setValue(WorkCalendarEntityPlugin.WORKDATE, this.SDF.format(fromDate.getTime()), index);
			// 星期日到星期六：－1 得到 0 到 6的下标值
			if (isRestDay[fromDate.get(Calendar.DAY_OF_WEEK) - 1]) {
				// 有休息时间，按照休息计算
				model.setValue(WorkCalendarEntityPlugin.DATETYPE, "4", index);
			} else if (isHalfWorkDay[fromDate.get(Calendar.DAY_OF_WEEK) - 1]) {
				// 有半天工作时间，按照半天工作计算
				model.setValue(WorkCalendarEntityPlugin.DATETYPE, "2", index);
			} else {
				// 正常上班时间，按照正常上班计算
				model.setValue(WorkCalendarEntityPlugin.DATETYPE, "1", index);
			}
			// 日期加一天
			fromDate.add(Calendar.DATE, 1);
		}
	}
	/**
	 * 首次自动日期补充时，删除重叠区域的数据
	 * 
	 * @param fromDate 从日期
	 * @return 旧数据条数
	 */
	private int removeDuplicateRecord(final Calendar fromDate) {
		// Splits the current rows into those dated strictly before fromDate, which are kept, and
		// the rest. It then empties the entry and recreates the kept rows in their original order.
		final IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount(WorkCalendarEntityPlugin.DATEENTRY);
		// 缓存固定日期
		final Calendar oldCal = Calendar.getInstance();
		final List<DynamicObject> oldCalendarList = new ArrayList<>();
		/*
		 * 由于分录的删除只能一行一行删除，所以反问从第下标向第一条删除比较合理 （如果从小向大删除，因为分录自动在如果前面的分录被删除，后面的会自动订上来，会出现取不到值的情况）。
		 */
		for (int i = rowCount - 1; i >= 0; i--) {
			// 保留开始日期之前的数据，其余删除
			DynamicObject oldObj = model.getEntryRowEntity(WorkCalendarEntityPlugin.DATEENTRY, i);
			// Rows with no workdate are skipped here and removed by the clearing loop below.
			if (oldObj.getDate(WorkCalendarEntityPlugin.WORKDATE) != null) {
				oldCal.setTime(oldObj.getDate(WorkCalendarEntityPlugin.WORKDATE));
				// A row is kept only when its date is earlier than fromDate and on a different
				// day, so a row dated on the start day itself is deleted.
				if (!fromDate.before(oldCal)
						&& !TimeUtils.isSameDate(fromDate, oldCal)) {
					oldCalendarList.add(oldObj);
				} else {
					model.deleteEntryRow(WorkCalendarEntityPlugin.DATEENTRY, i);
				}
			}
		}
		// Every remaining row, kept ones included, is deleted here. The kept rows survive only as
		// the objects held in oldCalendarList.
		rowCount = model.getEntryRowCount(WorkCalendarEntityPlugin.DATEENTRY);
		for (int i = rowCount - 1; i >= 0; i--) {
			model.deleteEntryRow(WorkCalendarEntityPlugin.DATEENTRY, i);
		}
		int oldRecordCount = oldCalendarList.size();
		int entryIndex = 0;
		// The list was filled from the last row down, so reading it backwards restores the
		// original order. Kept rows A, B, C are stored as C, B, A and recreated as A, B, C at
		// indexes 0, 1, 2.
		for (int i = oldRecordCount - 1; i >= 0; i--) {
			DynamicObject oldObj = oldCalendarList.get(i);
			model.createNewEntryRow(WorkCalendarEntityPlugin.DATEENTRY);
			model.setValue(WorkCalendarEntityPlugin.WORKDATE,
					oldObj.getDate(WorkCalendarEntityPlugin.WORKDATE), entryIndex);
			model.setValue(WorkCalendarEntityPlugin.DATETYPE, oldObj.get(WorkCalendarEntityPlugin.DATETYPE),
					entryIndex);
			entryIndex++;
		}
		return oldRecordCount;
	}
	/**
	 * 获取休息日数据
	 * 
	 * @param model 模型
	 * @return 是否是休息日数据：0~6 为周日~周六：表示分别是否是休息日
	 */
	private boolean[] getRestDays(final IDataModel model) {

		// 获取表单对象
		final DynamicObject obj = model.getDataEntity();
		// 是否是休息日
		final boolean[] isRestDay = {obj.getBoolean("issunrest"), obj.getBoolean("ismonrest"),
				obj.getBoolean("istuerest"), obj.getBoolean("iswedrest"), obj.getBoolean("isthurest"),
				obj.getBoolean("isfrirest"), obj.getBoolean("issatrest")};
		return isRestDay;
	}
	/**
	 * 获取半天工作数据
	 * 
	 * @param model 模型
	 * @return 是否是半天工作日：0~6 为周日~周六：表示分别是否是半天工作日
	 */
	private boolean[] getHalfWorkDays(final IDataModel model) {
		// 获取表单对象
		final DynamicObject obj = model.getDataEntity();
		// Uses the same Sunday-first order as getRestDays, so equal indexes refer to the same
		// weekday.
		final boolean[] isHalfWorkDay = {obj.getBoolean("ishalfsunrest"), obj.getBoolean("ishalfmonrest"),
				obj.getBoolean("ishalftuerest"), obj.getBoolean("ishalfwedrest"), obj.getBoolean("ishalfthurest"),
				obj.getBoolean("ishalffrirest"), obj.getBoolean("ishalfsatrest")};
		return isHalfWorkDay;
	}

}

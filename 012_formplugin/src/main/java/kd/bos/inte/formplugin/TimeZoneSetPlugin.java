/*
 * Shows the current server time next to the current time in a user-chosen time zone, and saves
 * that zone for the logged-in user when the OK button is clicked. On new data it looks up the
 * user's saved zone by current user id; if one exists it fills the zone field and derives the zone
 * time through setCurZoneTime, otherwise it falls back to a fixed default zone id. Changing the
 * zone field recomputes the zone time and refreshes the server time. On OK it reloads the user's
 * record and updates it, or creates one if none exists. The string "inte_usertimezone" serves both
 * as the entity name and as the form field key.
 */
package kd.bos.inte.formplugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.TimeZone;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 时区转换修改界面
 */
public class TimeZoneSetPlugin extends AbstractFormPlugin {
	/**
	 * 确定按钮
	 */
	private static final String BTN_OK = "btnok";

	
	/**
	 * 时区实体
	 */
	private static final String ZONE = "inte_timezone";
	/**
	 * 按钮栏
	 */
	private static final String TOOLBARAP = "toolbarap";

	/**
	 * 用户时区实体
	 */
	private static final String INTE_USERTIMEZONE = "inte_usertimezone";
	/**
	 * 时区
	 */
	private static final String TIMEZONE = "timezone";
	/**
	 * 用户时区时间属性id
	 */
	private static final String INTE_USERTIMEZONETIME = "inte_usertimezonetime";
	/**
	 * 时间差
	 */
	private static final String TIMEDIF = "timedif";

	
	@Override
    public void initialize(){
		super.initialize();  
		// Without this listener on the toolbar, itemClick would not receive the OK button click.
		this.addItemClickListeners(TOOLBARAP); 
	}
	
	/**
	 * 将用户本地日期修改为服务器系统时间对应的时区时间
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getModel().setValue("inte_systimezonetime", TimeServiceHelper.getCurrentSystemTime());
		// 设置系统默认时区
		getModel().setValue("inte_systimezone", "320881823238577152");
		//查看是否存在用户时区
		DynamicObject[] userZone = BusinessDataServiceHelper.load(INTE_USERTIMEZONE, "user,timezone", new QFilter[]{new QFilter("user", "=", Long.parseLong(RequestContext.get().getUserId()))});
		//如果存在，设置默认为用户对应的时区
		if (userZone.length > 0) {
			// Only the first saved record for the user is used, even if several match.
			getModel().setValue(INTE_USERTIMEZONE, userZone[0].get("timezone"));
			setCurZoneTime(userZone[0].getString("timezone.id"));
		} else {//如果不存在，设置为系统默认时区
			// No saved zone: both the user time and the user zone fall back to the server time and
			// the default zone id.
			getModel().setValue("inte_usertimezonetime", TimeServiceHelper.getCurrentSystemTime());
			getModel().setValue("inte_usertimezone", "320881823238577152");
		}

	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		
		String fieldKey = e.getProperty().getName();
		
		if (INTE_USERTIMEZONE.equals(fieldKey)) {  
			// Only the first entry of the change set is read.
			Object newValue = e.getChangeSet()[0].getNewValue();
			// Clearing the zone blanks the displayed zone time; a null value fails the instanceof
			// test below, so nothing else changes.
			if(newValue == null) {
				getModel().setValue(INTE_USERTIMEZONETIME, null);
			}
			if(newValue instanceof DynamicObject) {
				DynamicObject dyo = (DynamicObject) newValue;
				
				setCurZoneTime(String.valueOf(dyo.get("id")));
				
				getModel().setValue("inte_systimezonetime", TimeServiceHelper.getCurrentSystemTime());
			}
		}

	}
	
	@Override
    public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		DynamicObject dyo;
		//点击确定按钮
		if(BTN_OK.equals(evt.getItemKey())){
			// The field holds a DynamicObject or null; null is saved as an empty timezone in
			// either branch below.
			Object zone = getModel().getValue("inte_usertimezone");
			dyo = (DynamicObject) zone;
			DynamicObject[] forSaveArr;
			DynamicObject newUserZone;
			//先到数据库中查询，如果数据库中不存在就新增
			DynamicObject[] userZone = BusinessDataServiceHelper.load(INTE_USERTIMEZONE, "user,timezone", new QFilter[]{new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()))});
			// No record exists for this user yet, so a new one is created with the user id and the
			// chosen zone id.
			if (userZone.length == 0) { //新增
				newUserZone = BusinessDataServiceHelper.newDynamicObject(INTE_USERTIMEZONE);
				newUserZone.set("user", Long.valueOf(RequestContext.get().getUserId()));
				newUserZone.set("timezone", dyo != null ? dyo.get("id") : null);
				forSaveArr = new DynamicObject[]{newUserZone};
				SaveServiceHelper.save(forSaveArr);
			} else {
				if(dyo != null) {
					userZone[0].set("timezone", dyo.get("id"));
				} else if(dyo == null) {
					userZone[0].set("timezone", null);
				}
				forSaveArr = new DynamicObject[]{userZone[0]};
				SaveServiceHelper.save(forSaveArr);
			}
			getView().showSuccessNotification(ResManager.loadKDString("修改时区成功", "TimeZoneSetPlugin_0", "bos-int-formplugin", new Object[0]));
		}
	}
	
	/**
	 * 按时区的时间差显示该时区的当前时间
	 * @param fid 时区id
	 */
	public void setCurZoneTime(String fid) {
		if(fid == null) {
			getModel().setValue("inte_usertimezonetime", null);
			return;
		}
		// Long.parseLong throws on text that is not a number.
		DynamicObject[] userZone = BusinessDataServiceHelper.load(ZONE, TIMEDIF, new QFilter[]{new QFilter("id", "=", Long.parseLong(fid))});

		// An unknown zone id returns early and leaves the previously shown zone time in place.
		if (userZone == null || userZone.length == 0) {
			return;
		}
		Date now = TimeServiceHelper.getCurrentSystemTime();
		// timedif is read as a whole number of hours; the cast below requires it to be an Integer.
		String timeDif = String.valueOf(userZone[0].get(TIMEDIF));
		// Negative values already carry "-", so only positive ones get "+": 8 gives "GMT+8:00" and
		// -5 gives "GMT-5:00". Zero gives "GMT0:00", which has no sign; TimeZone.getTimeZone
		// returns GMT for an ID it cannot parse, so the result is UTC either way.
		if ((Integer) userZone[0].get(TIMEDIF) > 0) {
			timeDif = "+" + timeDif;
		}

		// 设置时区
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TimeZone noTime = TimeZone.getTimeZone("GMT" + timeDif + ":00");
		simpleDateFormat.setTimeZone(noTime);
		getModel().setValue("inte_usertimezonetime", simpleDateFormat.format(now));
	}
}

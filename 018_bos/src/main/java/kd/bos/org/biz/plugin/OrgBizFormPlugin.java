/*
 * Supports editing organization business types, each of which takes one of the slots fispresetbiz1
 * to fispresetbiz10. For a new record, and again when fuserdefine is checked, it reads the slots
 * already taken in bos_org_biz. It then fills ffieldname and propertyname with the lowest free
 * slot, or shows message M00041 with the limit 10 when ten or more records are found. Unchecking
 * fuserdefine clears both fields, and saving is cancelled when OrgViewUtils.isNumberUnSupport
 * returns true.
 */
package kd.bos.org.biz.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgBizFormPlugin extends AbstractFormPlugin{

	private static final String FIELD_NAME = "ffieldname";
	
	private static final String PROPERTY_NAME = "propertyname";
	
	private static final String F_USER_DEFINE = "fuserdefine";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		isBaseTypeOvertop();
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		String proName = e.getProperty().getName();
		
		if(F_USER_DEFINE.equals(proName)) {
			DynamicObject bizObj = this.getModel().getDataEntity();
			
			if(bizObj.getBoolean(F_USER_DEFINE)) {
				isBaseTypeOvertop();
			} else {
				this.getModel().setValue(FIELD_NAME, "");
				this.getModel().setValue(PROPERTY_NAME, "");
			}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		FormOperate operate = (FormOperate)evt.getSource();
		
		String operateKey = operate.getOperateKey();
		if("save".equalsIgnoreCase(operateKey)) {
			DynamicObject bizObj = this.getModel().getDataEntity();
			
			boolean isCancel = OrgViewUtils.isNumberUnSupport(getView(), bizObj.getString("fnumber"), bizObj.getBoolean("fuserdefine"));
			
			evt.setCancel(isCancel);
		}
	}
	
	private boolean isBaseTypeOvertop() {
		// Records loaded from the database keep their existing slot, so allocation only runs for
		// new ones.
		if(this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
			return false;
		}
		
		String selectFields = "id,ffieldname";
		QFilter filter = new QFilter(FIELD_NAME, "like", "fispresetbiz%");
		QFilter[] filters = new QFilter[]{filter};
		DynamicObjectCollection bizCol = QueryServiceHelper.query("bos_org_biz", selectFields, filters );
		
		boolean isOvertop = false;
		List<Integer> usedIndexList = new ArrayList<Integer>();
		if(Utils.isListNotEmpty(bizCol)) {
			for(DynamicObject bizObj: bizCol) {
				// The slot number is the text left after removing the prefix, so fispresetbiz7
				// gives 7.
				String fieldname = bizObj.getString(FIELD_NAME).replace("fispresetbiz", "");
				
				int index = Integer.parseInt(fieldname);
				
				usedIndexList.add(index);
			}
			
			// The count is of records found, not of distinct slot numbers.
			if(usedIndexList.size() >= 10) {
				isOvertop = true;
			}
		}
		
		if(isOvertop) {
			this.getView().showTipNotification(OrgMessage.getMessage("M00041", new Object[]{Integer.valueOf(10)}));
		} else {
			makeFieldname(usedIndexList);
		}
		
		return isOvertop;
	}

	private void makeFieldname(List<Integer> usedIndexList) {
		// Picks the lowest free slot from 1 to 10; with slots 1, 2 and 4 used, both fields become
		// fispresetbiz3.
		for(int i = 1; i <= 10; i++) {
			if(!usedIndexList.contains(i)) {
				this.getModel().setValue(FIELD_NAME, "fispresetbiz" + i);
				
				this.getModel().setValue(PROPERTY_NAME, "fispresetbiz" + i);
				break;
			}
		}
	}
}

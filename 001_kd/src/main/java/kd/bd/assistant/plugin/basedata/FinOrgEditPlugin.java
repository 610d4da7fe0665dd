/*
 * Keeps the fields of a financial organization edit form in step with one another. When the parent
 * changes, the parent's logo and background image are read from t_bd_finorg, copied in and locked;
 * clearing the parent unlocks and empties them. A quality of "3" unlocks comid and enabledate and
 * makes both required on save, while any other quality locks them, and a change to another quality
 * also clears them. afterBindData applies the same quality lock when the record first loads.
 */
package kd.bd.assistant.plugin.basedata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FinOrgEditPlugin extends AbstractFormPlugin implements ClickListener {
	private static final String QUALITY_BANK = "1";//银行
	private static final String QUALITY_COMPANY = "2";//法人
	private static final String QUALITY_GROUP = "3";//集团
	public static final String BACKGROUNDIMG = "backgroundimg";
	public static final String COMID = "comid";
	public static final String ENABLEDATE = "enabledate";
	public static final String QUALITY = "quality";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterBindData(EventObject e) {
		// String.valueOf turns a missing value into "null", so an empty quality falls into the
		// locked branch.
		String quality=String.valueOf(this.getModel().getValue(QUALITY));
		if(QUALITY_GROUP.equals(quality)) {
			this.getView().setEnable(Boolean.TRUE,COMID,ENABLEDATE);
		}else {
			this.getView().setEnable(Boolean.FALSE,COMID,ENABLEDATE);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String proName = e.getProperty().getName();
		if ("parent".equals(proName)) {
			DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
			if (parent != null) {
				String sql = "select fLogo,fBackGroundImg from t_bd_finorg where fid = ?";
				// The handler returns null when no row matches the parent id, so the next block is
				// skipped and the current logo fields stay as they are.
				Map<String, String> map = DB.query(DBRoute.basedata, sql, new Object[] {parent.getPkValue()}, new ResultSetHandler<Map<String, String>>() {
					@Override
					public Map<String, String> handle(ResultSet rs) throws SQLException {
						Map<String, String> map = new HashMap<String, String>();
						if (rs.next()) {
							map.put("logo", rs.getString("fLogo"));
							map.put("backGroundImg", rs.getString("fBackGroundImg"));
							return map;
						}
						return null;
					}
				});
				if (map != null) {
					this.getModel().setValue("logo", map.get("logo"));
					this.getModel().setValue(BACKGROUNDIMG, map.get("backGroundImg"));
					// The fields are locked only when the parent row was found; an unmatched
					// parent leaves their enabled state unchanged.
					this.getView().setEnable(Boolean.FALSE,new String[] {"logo",BACKGROUNDIMG});
				}
			} else {
				this.getView().setEnable(Boolean.TRUE,new String[] {"logo",BACKGROUNDIMG});
				// 没有上级组织时清空 logo 和背景图
				IDataModel dataModel = this.getModel();
				dataModel.setValue("logo", null);
				dataModel.setValue(BACKGROUNDIMG, null);
			}
		}else if("quality".equals(proName)) {
			String quality=String.valueOf(this.getModel().getValue(QUALITY));
			// The map stays empty, so both updateControlMetadata calls below send no property
			// changes.
			Map<String, Object> map= new HashMap<>();
			if(QUALITY_GROUP.equals(quality)) {
				this.getView().setEnable(Boolean.TRUE,COMID,ENABLEDATE);
			}else {
				this.getView().setEnable(Boolean.FALSE,COMID,ENABLEDATE);
				// Unlike afterBindData, a change away from "3" also wipes the two values, so they
				// are not saved along with a non-group quality.
				this.getModel().setValue(COMID,null);
				this.getModel().setValue(ENABLEDATE,null);
			}
			this.getView().updateControlMetadata(COMID, map);
			this.getView().updateControlMetadata(ENABLEDATE, map);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		if(event.getSource() instanceof AbstractOperate) {
			AbstractOperate oper= (AbstractOperate)event.getSource();
			// Only the "save" operation key is checked; every other operation passes through.
			if(oper.getOperateKey().equals("save")) {
				String quality=String.valueOf(this.getModel().getValue(QUALITY));
				if(QUALITY_GROUP.equals(quality)) {
					// comid is checked before enabledate, and the return after each cancel means
					// at most one notification is shown per save.
					if(this.getModel().getValue(COMID)==null) {
						this.getView()
							.showErrorNotification(ResManager.loadKDString("对应组织不能为空", "FinOrgEditPlugin_0", "bos-bd-formplugin", new Object[0]));
						event.cancel=true;
						return;
					}
					if(this.getModel().getValue(ENABLEDATE)==null) {
						this.getView()
							.showErrorNotification(ResManager.loadKDString("启用日期不能为空", "FinOrgEditPlugin_1", "bos-bd-formplugin", new Object[0]));
						event.cancel=true;
						return;
					}
				}
			}
		}
	}
}

/*
 * Ties the visibility of the currency sign field to the isshowsign checkbox. Visibility is sent to
 * updateControlMetadata as a map whose "mi" entry is true or false, both after binding and
 * whenever isshowsign changes; unticking the box also clears sign. Before the save operation only,
 * a ticked box with a blank sign shows an error and cancels the save.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 *
 * 币别编辑插件
 *
 */
public class CurrencyEditPlugin extends AbstractBillPlugIn{
	
	private static final String ISSHOWSIGN = "isshowsign";//是否显示币别符号

	public void initialize(){
		super.initialize();
	}
	public void afterBindData(EventObject e){
		
		boolean isshowsign = (Boolean) this.getModel().getValue(ISSHOWSIGN);//获取是否显示币别符号
		Map<String,Object> map = new HashMap<String,Object>();//创建map传递修改的控件值
		if(isshowsign){
			//如果点了是否显示币别符号，则显示币别符号字段
			map.put("mi", Boolean.TRUE);
		}else{
			//如果没点了是否显示币别符号，则显示币别符号字段不显示
			map.put("mi", Boolean.FALSE);
		}
		// Applied on every bind, so a loaded record shows or hides the field according to its own
		// stored flag.
		this.getView().updateControlMetadata("sign", map);//修改界面币别符号的控件显示
	}
	
	public void propertyChanged(PropertyChangedArgs e){
		
		// Only a change to isshowsign triggers this; changes to other fields are ignored.
		String proName = e.getProperty().getName();
		// 当改变联动属性时
		if(ISSHOWSIGN.equals(proName)){
			boolean isshowsign = (Boolean) this.getModel().getValue(ISSHOWSIGN);//获取是否显示币别符号
			Map<String,Object> map = new HashMap<String,Object>();//创建map传递修改的控件值
			if(isshowsign){
				map.put("mi", Boolean.TRUE);
			}else{
				//如果点击了不显示币别符号，则需要将币别符号字段值清空
				map.put("mi", Boolean.FALSE);
				IDataModel dataModel = this.getModel();// 获取单据模型
				// Clearing happens only on untick. Ticking the box again leaves sign empty until
				// the user enters one, which beforeSave then requires.
				dataModel.setValue("sign", null);//单据模型的币制符号文本框清空
			}
			this.getView().updateControlMetadata("sign", map);//修改界面币别符号的控件显示	
		}
	}
	
	public void beforeDoOperation(BeforeDoOperationEventArgs event){//判断"币别"短码是否为空
		
		if(event.getSource() instanceof AbstractOperate)//如果操作类型是抽象的操作类
        {
            AbstractOperate oper = (AbstractOperate)event.getSource();//获取操作类型
            // Only the save operation is validated; other operations pass through untouched.
            if(oper.getOperateKey().equals("save")){//如果操作类型是保存
                this.beforeSave(event);//保存前先判断
            }
        }
	}
	
	private void beforeSave(BeforeDoOperationEventArgs event){//是否显示币别符号选上时，币别符号短码不能为空
		
		boolean isshowsign = (Boolean) this.getModel().getValue(ISSHOWSIGN);//获取是否显示币别符号
		if(isshowsign){
			// Blank means null or whitespace only, so a sign of "  " fails. Setting event.cancel
			// stops the save.
			if(this.getModel().getValue("sign")==null || String.valueOf(this.getModel().getValue("sign")).trim().length()==0){
				this.getView().showErrorNotification(ResManager.loadKDString("币别符号不能为空","CurrencyEditPlugin_0","bos-bd-formplugin", new Object[0]));//设置报错提示
				event.cancel = true;//取消操作
				return;
			}
		}
	}
}

/*
 * Shows a picker tree of a business entity's properties and returns the chosen leaf to the calling
 * form. initTree reads the entity name, the attribute type and the fromSeqSegmen flag from the
 * show parameters. It builds either a fixed system-attribute tree or a tree of text and base-data
 * properties, then caches the root as JSON under the entity name. returnRowDataToParent runs from
 * the return button or a double-click, accepts only non-parent nodes, uses the cached root to
 * build a dotted display text, and closes the dialog.
 */
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class CodeRuleAttrTreeEditPlugin extends AbstractFormPlugin implements  ClickListener,TreeNodeClickListener {
	/*
	 * 业务对象树
	 */
	
	public static final String ATTRTREE = "attrtree";
	/**
	 * Show parameter passed back to the parent unchanged when present.
	 */
	public static final String CURRENT_ROW = "currentRow";
	@Override
	public void initialize(){
		 // The key registered here is compared case-insensitively in click.
		 this.addClickListeners(new String[]{"btnreturndata"});
		 TreeView tree =  this.getControl(ATTRTREE);
		 tree.addTreeNodeClickListener(this);
		 super.initialize();
	}

	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		if ("btnreturndata".equalsIgnoreCase(btn.getKey()))//返回数据
			this.returnRowDataToParent();
	}

	/**
	 * 单击树节点
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
	}

	/**
	 * 双击树节点
	 */
	@Override
	public void treeNodeDoubleClick(TreeNodeEvent treeNodeEvent) {
		// A double-click returns the focused node with the same checks as the return button; a
		// single click does nothing.
		returnRowDataToParent();
	}
	
	@Override
	public void afterBindData(EventObject e) {
		initTree();
	}

	private void initTree(){
		TreeView tree = this.getControl(ATTRTREE);
		String dtName = (String)this.getView().getFormShowParameter().getCustomParam("dynamicObjectType");
		//业务对象属性类型
		int attributetype = (Integer)this.getView().getFormShowParameter().getCustomParam("attributetype");
		this.getPageCache().put("attributetype",""+attributetype);
		//获取日期为其组成部分时,避免循环
		boolean fromSeqSegmen = this.getView().getFormShowParameter().getCustomParam("fromSeqSegmen") == null?false:true;
		
		TreeNode root = new TreeNode();
		root.setText(ResManager.loadKDString("业务对象属性","CodeRuleAttrTreeEditPlugin_0","bos-coderule-formplugin"));
		List<TreeNode> children = new ArrayList<TreeNode>();
		//64：系统属性
		if(64==attributetype){
			buildSysTree(children);
		}else{	
		//展示文本类型属性
			List<Map<String,Object>> propList = getPropsList(4,dtName);
			Iterator<Map<String,Object>> iter = null;
			
			if(CollectionUtils.isNotEmpty(propList)){
				iter = propList.iterator();
				//日期为其组成部分，不显示日期类型的顺序号属性
				if(!fromSeqSegmen){
					while(iter.hasNext()){
						Map<String,Object>map = iter.next();
						TreeNode node = new TreeNode();
						node.setText(map.get("displayname")+" ("+map.get("alias")+")");
						node.setId((String)map.get("alias"));
						if(map.get("dtName") != null && (!fromSeqSegmen)){//基础资料+变量子属性，不显示递归
							intiSecTree(node,(String) map.get("dtName"));
						}
						node.setParentid("0");
						children.add(node);
					}
				}
				
			}
			
			//展示基础资料类型属性
			propList = getPropsList(8,dtName);

			if(CollectionUtils.isNotEmpty(propList)){
				iter = propList.iterator();
				while(iter.hasNext()){
					Map<String,Object>map = iter.next();
					TreeNode node = new TreeNode();
					node.setText(map.get("displayname")+" ("+map.get("alias")+")");
					node.setId((String)map.get("alias"));
					if(map.get("dtName") != null && (!fromSeqSegmen)){
						intiSecTree(node,(String) map.get("dtName"));
					}
					node.setParentid("0");
					children.add(node);
				}
			}
			
		}
		
		root.setChildren(children);
		
		root.setIsOpened(true);
		// Cached so returnRowDataToParent can find a child's parent node by id and read its
		// display text.
		this.getPageCache().put(dtName, SerializationUtils.toJsonString(root));
		
		tree.addNode(root);
	
	}
	
	/**
	 * Child ids join the parent alias and the child alias with a dot. For example, base-data
	 * "customer" with text property "name" gives id "customer.name" and parentid "customer". The
	 * date-only filter in getPropsList applies here as well.
	 */
	private void intiSecTree(TreeNode parent,String dtName){
		//展示文本类型属性
		List<Map<String,Object>> propList = getPropsList(4,dtName);
		Iterator<Map<String,Object>> iter = null;
		List<TreeNode> children = new ArrayList<TreeNode>(8);
		if(CollectionUtils.isNotEmpty(propList)){
			iter = propList.iterator();
			while(iter.hasNext()){
				Map<String,Object>map = iter.next();
				TreeNode node = new TreeNode();
				node.setText(map.get("displayname")+" ("+map.get("alias")+")");
				node.setId(parent.getId()+"."+map.get("alias"));
				node.setParentid(parent.getId());
				children.add(node);
			}
		}
			
		parent.setChildren(children);
	}
	
	/**
	 * Builds two branches, org-city added first and operator second. Each enum value whose key
	 * starts with a branch key plus a dot goes under that branch. Values matching neither prefix,
	 * including the two branch keys themselves, are not added as children.
	 */
	private void buildSysTree(List<TreeNode> children){

		String operator = CodeRuleSysBizObject.OPERATOR.getKey();
		String orgcity = CodeRuleSysBizObject.ORGCITY.getKey();
		TreeNode nodeOperator =new TreeNode("0",operator, CodeRuleSysBizObject.OPERATOR.getValue());
		
		TreeNode nodeOrgCity =new TreeNode("0",orgcity, CodeRuleSysBizObject.ORGCITY.getValue());
		String operatorKey = operator+".";
		String orgcityKey = orgcity+".";
		for(CodeRuleSysBizObject node :CodeRuleSysBizObject.values()){

			if(node.getKey().startsWith(operatorKey)){
				nodeOperator.addChild(new TreeNode(operator, node.getKey(),node.getValue())) ;
			}else if(node.getKey().startsWith(orgcityKey)){
				nodeOrgCity.addChild(new TreeNode(orgcity, node.getKey(),node.getValue())) ;
			}
		}
		children.add(nodeOrgCity);
		children.add(nodeOperator);
		
	}
	
	/**
	 * Turns properties into maps with alias (the property name), displayname (the text in the
	 * request language) and, for base-data properties, dtName, the referenced entity id. Only
	 * types 4 and 8 are handled; any other type returns null.
	 */
	private List<Map<String,Object>> getPropsList(int type,String dtName){
		Map<String,Object> propValue;
		String langName = RequestContext.get().getLang().name();
		List<? extends DynamicProperty> propsList = null;
		switch (type) {
		case 4:
			//获取文本类型属性
			propsList = getTextProperties(dtName);
			break;
		case 8:
			//获取基础资料类型属性
			 propsList = getBasedataProperties(dtName);
			break;
		default:
			return null;
		}
		List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>(8);
		
		for(DynamicProperty prop:propsList){
			//日期为其组成部分，不显示日期类型的顺序号属性
			if(type == 4){
				String attplystring = this.getPageCache().get("attributetype");
				String dateAttributeType = String.valueOf(2);
				if(attplystring.equals(dateAttributeType)){		
					if(!(prop instanceof DateTimeProp)){
						continue;
					}
				}
				
			}
			// Properties without a display name are not shown.
			if(prop.getDisplayName() == null){
				continue;
			}
			propValue= new HashMap<String,Object>();
			propValue.put("alias", prop.getName());
			propValue.put("displayname", prop.getDisplayName().get(langName));
	
			if(prop instanceof BasedataProp){
				propValue.put("dtName", ((BasedataProp)prop).getBaseEntityId());
			}
			
			returnList.add(propValue);
		}
		
		
		return returnList;
	}

	/**
	 * 获取动态实体对应的文本类型属性
	 * @param dtName
	 * @return List<? extends DynamicProperty> 
	 */
	private List<DynamicSimpleProperty> getTextProperties(String dtName){
		// Every simple property of the entity is cast to DynamicSimpleProperty.
		DataEntityPropertyCollection entitySet = getProperties(dtName);
		
		 List<ISimpleProperty> simpleFileds = entitySet.getSimpleProperties(false);
		 List<DynamicSimpleProperty> textProList = new ArrayList<DynamicSimpleProperty>(simpleFileds.size());
		 for (ISimpleProperty sproperty  : simpleFileds) {      
			 textProList.add((DynamicSimpleProperty)sproperty) ;
		}
		 
		 return textProList;
	}
	
	/**
	 * 获取动态实体对应的基础资料类型属性
	 * @param dtName 动态类型名称
	 * @return List<? extends DynamicProperty> 
	 */
	
	private List<BasedataProp> getBasedataProperties(String dtName){
		// Keeps only complex properties that are base-data references.
		List<BasedataProp> basedataProList = new ArrayList<BasedataProp>();
		DataEntityPropertyCollection entitySet = getProperties(dtName);
		List<IComplexProperty> complexFileds = entitySet.getComplexProperties(false);	     
		for (IComplexProperty cproperty : complexFileds){

			if(cproperty instanceof BasedataProp){
				basedataProList.add((BasedataProp)cproperty);
			}
			
		}
		
	     
		return basedataProList;
	}
	
	private DataEntityPropertyCollection  getProperties(String dtName){
		// An empty object of the cached type is created only to reach its property collection.
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(dtName);
		DynamicObject dynaObj = new DynamicObject(dt);            
		return dynaObj.getDataEntityType().getProperties();
	}
	
	/**
	 * Returns valueatribute (the node id), currentRow when given, and valueatributeshow.
	 */
	private void returnRowDataToParent(){
		Map <String , Object> returnData = new HashMap<String,Object>();
		TreeView tree =  this.getControl(ATTRTREE);
		//返回被选中的树节点
		 Map<String, Object> map = tree.getTreeState().getFocusNode();
		 if(map==null){
			 this.getView().showTipNotification(ResManager.loadKDString("请选择业务对象属性!","CodeRuleAttrTreeEditPlugin_1","bos-coderule-formplugin"));
			 return;
		 }
		 Object isParent = map.get("isParent");
		// A node without an isParent entry is refused too, so only nodes explicitly marked as
		// non-parent are returned.
		if (isParent == null || Boolean.parseBoolean(isParent.toString())) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择下级节点","CodeRuleAttrTreeEditPlugin_2","bos-coderule-formplugin"), 2000);
			return;
		}
		 returnData.put("valueatribute", map.get("id"));
		 if(this.getView().getFormShowParameter().getCustomParam(CURRENT_ROW) != null)
			 returnData.put(CURRENT_ROW, this.getView().getFormShowParameter().getCustomParam(CURRENT_ROW));
		 // Example: child "Name (name)" under parent "Customer (customer)" shows "Customer
		 // (customer).Name (name)". Top-level nodes, whose parentid is "0", show only their own
		 // text.
		 if(!("0".equals((String)map.get("parentid")))){
			 String dtName = (String)this.getView().getFormShowParameter().getCustomParam("dynamicObjectType");
			 TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(dtName), TreeNode.class);
			 TreeNode node = root.getTreeNode((String)map.get("parentid"), 2);
			 returnData.put("valueatributeshow",node.getText()+"."+map.get("text"));
		 }else{
			 returnData.put("valueatributeshow",map.get("text"));
		 }
		 this.getView().returnDataToParent(returnData);
		 this.getView().close();
		
	}
}

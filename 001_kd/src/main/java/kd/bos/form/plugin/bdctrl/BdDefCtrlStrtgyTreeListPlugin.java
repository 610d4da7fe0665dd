/*
 * Backs a list page of base-data control strategies with a tree of business clouds and their apps
 * on the left. initTree runs after new data is created: it loads clouds from the metadata database
 * under an "All" root, and queryTreeNodeChildren fills in a cloud's apps when that cloud node is
 * expanded. Tree node ids encode their level as "level_split_id", where "0" is the root, level 1
 * is a cloud and level 2 is an app. treeNodeClick decodes that id into a filter on the list's
 * appsystem field. Toolbar buttons add strategies for the focused app, delete selected strategies
 * after confirmation, or refresh. Pop-up edit forms report back through the "reflesh" close
 * callback, which refreshes the list.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class BdDefCtrlStrtgyTreeListPlugin extends AbstractListPlugin implements TreeNodeQueryListener,TreeNodeClickListener {

    /**
     * Key of the tree control whose node ids all follow the "level_split_id" scheme, apart from
     * the root "0".
     */
    private static final String SUBSYSTEMTREE =  "subsystemtree";

    /**
     * Separator between the level prefix and the real id in tree node ids; for example
     * "2_split_123" splits into level "2" and id "123".
     */
    private static final String ID_SPLIT = "_split_";

    private static final String BD_BDDEFCTRLSTRTGY = "bd_bddefctrlstrtgy";

    private static final String BILLLISTAP = "billlistap";

    /**
     * 刷新列表
     */
    private static final String REFLESH = "reflesh";

    /**
     * 多语资源所属项目
     */
    public static final String BOS_FORM_BUSINESS = "bos-form-business";

    @Override
    public void initialize()
    {
    	// Registering the tree listeners here routes node expansion and node clicks back to this
    	// plugin's queryTreeNodeChildren and treeNodeClick.
    	TreeView systeTtree=(TreeView)getControl(SUBSYSTEMTREE);
    	systeTtree.addTreeNodeQueryListener(this);
    	systeTtree.addTreeNodeClickListener(this);
    	addItemClickListeners("toolbarap");
    	BillList billList=(BillList)this.getView().getControl(BILLLISTAP);
    	billList.addListRowDoubleClickListener(this);
    	// A hyperlink click opens the strategy form for the focused row; a non-blank pk id makes
    	// showBaseForm open it in edit status, and closing it refreshes the list.
    	billList.addHyperClickListener(args -> {

            CloseCallBack closeCallBack = new CloseCallBack(this, REFLESH);
            showBaseForm(BD_BDDEFCTRLSTRTGY, null, closeCallBack, ShowType.Modal, String.valueOf(billList.getFocusRowPkId()));


        });
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
    	initTree();
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        String itemkey = evt.getItemKey();
        BillList billList=(BillList)this.getView().getControl(BILLLISTAP);
        switch (itemkey.toLowerCase())
        {
            case "btn_add":
            	//按应用添加策略
            	TreeView tree=(TreeView)getControl(SUBSYSTEMTREE);
            	// Adding a strategy needs an app node to be focused. With no focus nothing
            	// happens, and the root or a cloud node gets a tip instead.
            	String nodeId = tree.getTreeState().getFocusNodeId();
            	if (!StringUtils.isBlank(nodeId)) {
            		// Only level "2" ids carry an app id. A focused "0" root has no separator and
            		// yields "0", so it is rejected here before the id part is read.
            		String leavl =nodeId.split(ID_SPLIT)[0];
            		if(!"2".equals(leavl)){
            			getView().showTipNotification(ResManager.loadKDString("请先选择系统应用", "BdDefCtrlStrtgyTreeListPlugin_0", BOS_FORM_BUSINESS, new Object[0]));
            			return;
            		}
            		String sysId =nodeId.split(ID_SPLIT)[1];

                    CloseCallBack closeCallBack = new CloseCallBack(this, REFLESH);
                    Map<String, Object> params = new HashMap<>();
                    params.put("systemId", sysId);
                    // No pk id is passed, so the form opens with only the systemId custom
                    // parameter set.
                    showBaseForm(BD_BDDEFCTRLSTRTGY, params, closeCallBack, ShowType.Modal, null);
            		
            	}
            	break;
            case "btn_delete":
            	 // Nothing is deleted here; deletion waits for the user's answer in
            	 // confirmCallBack under the "delete_comfirm" callback id.
            	 ListSelectedRowCollection selRows =	 billList.getSelectedRows();
            	 if(selRows==null || selRows.size()==0){
            		 getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据!", "BdDefCtrlStrtgyTreeListPlugin_1", BOS_FORM_BUSINESS, new Object[0]));
            		 
            		 return; 
            	 }
            	 this.getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
            			 "BdDefCtrlStrtgyTreeListPlugin_2", BOS_FORM_BUSINESS, new Object[0]),
            			 MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
            	 break;
           case "btn_reflesh":
        	   billList=(BillList)this.getView().getControl(BILLLISTAP);
            	billList.refresh();
            	break;
        }
    }


    private void initTree(){
    	TreeView tree=(TreeView)this.getView().getControl(SUBSYSTEMTREE);
    	
        // Clearing all nodes first keeps clouds from being added twice if the tree is built again.
        tree.deleteAllNodes();
    	
    	List<Map<String, String>> bizCloudNodeList= getBizCloud();
    	   
    	 loadTreeRootData(bizCloudNodeList);
    }
    
    /**
     * Returns one map per business cloud, with "id" set to "1_split_<cloud id>" and "name" set to
     * the cloud's name in the JVM default locale. Clouds with no name row for that locale are
     * dropped by the inner join.
     */
    private List<Map<String, String>> getBizCloud() {
        StringBuilder sql = new StringBuilder();

        sql.append("select a.fid, al.fname ");
        sql.append(" from t_meta_bizcloud a ");
        sql.append(" inner join t_meta_bizcloud_l al ");
        sql.append(" on a.fid = al.fid ");
        // The locale string is written into the SQL text, for example "zh_CN" gives where
        // al.flocaleid = 'zh_CN'.
        sql.append(String.format(" where al.flocaleid = '%s' ", Locale.getDefault().toString()));

        //云下有合法单据的才显示
        sql.append(" and exists ( ");
        sql.append(" 	select 1 from t_meta_entitydesign e ");
        sql.append(" 	left join t_meta_bizunitrelform b ");
        sql.append(" 	on e.fid = b.fformid ");
        sql.append(" 	left join t_meta_bizapp c ");
        sql.append(" 	on b.fbizappid = c.fid  ");
        // A cloud is kept only if it has an app with deploy status 2 that holds at least one
        // non-template base-data or bill form.
        sql.append(" 	where e.fmodeltype IN ('BaseFormModel', 'BillFormModel') ");
        sql.append(" 	and  c.fbizcloudid = a.fid ");
        sql.append(" 	and  c.fdeploystatus =2");
        sql.append(" 	and  e.fistemplate = 0 ");
        sql.append(" ) ");

        return DB.query(DBRoute.meta, sql.toString(), null, new ResultSetHandler<List<Map<String, String>>>() {
            @Override
            public List<Map<String, String>> handle(ResultSet rs) throws Exception {
                List<Map<String, String>> result = new ArrayList<>(16);
                while(rs.next()) {
                    Map<String, String> bizCloudMap = new HashMap<>();
                    // The "1" prefix marks these nodes as clouds, so queryTreeNodeChildren and
                    // treeNodeClick handle them at level 1.
                    bizCloudMap.put("id", "1_split_"+rs.getString(1));
                    bizCloudMap.put("name", rs.getString(2));

                    result.add(bizCloudMap);
                }
                return result;
            }
        });

    }
    
    /**
     * Builds the "All" root with id "0", opened, and hangs every cloud under it. The tree is then
     * focused on the root.
     */
    private void loadTreeRootData(List<Map<String, String>> treeData)
  	{
  		TreeView tree = (TreeView) getView().getControl(SUBSYSTEMTREE);
  		 TreeNode root = new TreeNode();
  		 root.setParentid("");
  		 root.setText(ResManager.loadKDString("全部", "BdDefCtrlStrtgyTreeListPlugin_3", BOS_FORM_BUSINESS, new Object[0]));
  		 root.setId("0");
  		 root.setIsOpened(true);
  		
  		for(Map<String, String> subsystemData : treeData){
  			
  			 TreeNode subsystemTreeNode =  new TreeNode();
  			 String id = subsystemData.get("id");
  			 String name = subsystemData.get("name");
  			 
  			 subsystemTreeNode.setParentid("");
  			 subsystemTreeNode.setId(id);
  			 subsystemTreeNode.setText(name);
  			 // An empty child list makes the cloud node expandable, so expanding it triggers
  			 // queryTreeNodeChildren to load its apps lazily.
  			 subsystemTreeNode.addChildren(new ArrayList<TreeNode>());
  			 subsystemTreeNode.setData(1);
  			 root.addChild(subsystemTreeNode);
		}
  		
  		tree.addNode(root);
    	tree.focusNode(root);
  	}
    
    /**
     * Only level-1 (cloud) nodes get children. The cloud's qualifying app ids are loaded as
     * bos_devportal_bizapp objects and added as "2_split_<app id>" nodes, named in the default
     * locale. For any other level, dots stays null and nothing is added.
     */
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent)
    {
    	TreeView treeView = (TreeView)treeNodeEvent.getSource();
    	
    	String parentId = String.valueOf(treeNodeEvent.getNodeId());//父亲ID；
    	// The id is assumed to contain the separator; an id without it has no element at index 1.
    	int level =Integer.parseInt(parentId.split(ID_SPLIT)[0]);
    	String parentTrueId = parentId.split(ID_SPLIT)[1];
    	
    	QFilter qfArr[]=new QFilter[1];
    	DynamicObject[] dots=null;
    	if(level ==1){//系统
    		List<String> ids =findBizappExistsEntity(parentTrueId);
    		 qfArr[0]=new QFilter("id", "in",ids);
    		 dots =BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,name", qfArr);
       }
    	    	
    	if (dots != null) {
        	for(DynamicObject obj:dots){
        		TreeNode childrenDataTree =new TreeNode();
        		childrenDataTree.setParentid(String.valueOf(parentId));
        		ILocaleString name=null;
        		if(level ==1){
        			childrenDataTree.setId("2_split_"+(String) obj.get("id"));
        			name=(ILocaleString) obj.get("name");
            		childrenDataTree.setText(name.get(Locale.getDefault().toString()));
        		}
        		
        		if (childrenDataTree != null) {
            		treeView.addNode(childrenDataTree);
            	}
			}
        }
    }
    
    /**
     * Lists the ids of deployed apps (status 2) in the given cloud that own at least one base-data
     * or bill form. It matches the getBizCloud condition except that it has no template check. The
     * cloud id is bound as a query parameter.
     */
    private List<String> findBizappExistsEntity(String bizCloudId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT A.FID ");
        sql.append(" FROM T_META_BIZAPP A");
        sql.append(" WHERE A.FBIZCLOUDID = ?");
        sql.append(" AND A.FDEPLOYSTATUS =2 ");
        sql.append(" AND EXISTS (  ");
        sql.append(" 	SELECT 1 FROM T_META_ENTITYDESIGN E");
        sql.append(" 	LEFT JOIN T_META_BIZUNITRELFORM B  ");
        sql.append(" 	ON E.FID = B.FFORMID  ");
        sql.append(" 	WHERE  B.FBIZAPPID = A.FID ");
        sql.append(" 	AND E.FMODELTYPE IN ('BaseFormModel', 'BillFormModel')");
        sql.append(" )");


        String[] filters = {bizCloudId};

        return DB.query(DBRoute.meta, sql.toString(), filters, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> result = new ArrayList<>(16);
                while(rs.next()) {
                    result.add(rs.getString(1));
                }

                // This one app id is always removed from the returned list.
                result.remove("ZCD0/KV4F1A");

                return result;
            }
        });
    }
    
    /**
     * Turns the clicked node into a list filter. The root clears the filter. A cloud filters
     * appsystem to all of its deployed apps, while an app filters appsystem to that app and also
     * requires it to be deployed. afterTreeNodeClick then applies the filter and reloads.
     */
    public void treeNodeClick(TreeNodeEvent treeNodeEvent)
    {
    		
    	QFilter f1 =null;
    	 BillList billList=(BillList)this.getView().getControl(BILLLISTAP);
    	String  id = String.valueOf(treeNodeEvent.getNodeId());
    	//全部   
		 if("0".equals(id)){
        	
        	afterTreeNodeClick(billList,null);
        	return;
        }
		 
		int level =Integer.parseInt(id.split(ID_SPLIT)[0]);  
		String trueId =id.split(ID_SPLIT)[1];
		//业务云
        if (level ==1){
    		// Unlike findBizappExistsEntity, this query only checks deploy status, so a click on a
    		// cloud also covers deployed apps that have no base or bill forms.
    		String sql="select fid from t_meta_bizapp where fbizcloudid = ? and FDEPLOYSTATUS =2";
    		String[] filters = { trueId  };
    	    final List<String> formIdList = new ArrayList<String>();
    	    formIdList.addAll(DB.query(DBRoute.meta,sql,filters , new ResultSetHandler<List<String>>() {
   	            @Override
   	            public List<String> handle(ResultSet rs) throws Exception {
   	                List<String> result = new ArrayList<>(16);
   	                while(rs.next()) {
   	                    result.add(rs.getString("fid"));
   	                }
   	                return result;
   	            }
   	        }));
    		f1 = new QFilter("appsystem", "in",formIdList);
    		 billList.setFilter(f1);
        }else if (level==2){
        	f1 = new QFilter("appsystem", "in",trueId).and(new QFilter("appsystem.deploystatus", "=", "2"));
        	billList.setFilter(f1);
        }
        
        afterTreeNodeClick(billList,f1);

    }
    
    /**
     * Saves the filter in the page cache under "curbasedataid", serialized or as "" for the root.
     * It then puts the filter into the list's query parameter, clears the selection and goes back
     * to the first page so old selections and page positions do not carry over.
     */
    private void afterTreeNodeClick(BillList billList,QFilter filter) 
    {
        this.getPageCache().put("curbasedataid", filter == null ? "" : filter.toSerializedString());
        FilterParameter fParameter = new FilterParameter();
        fParameter.setFilter(filter);
        billList.setQueryFilterParameter(fParameter);
        billList.clearSelection();
        billList.setPageIndex(0);
        billList.refresh();
    }
    
    /**
     * Opens a form with the given show type. Custom params and the close callback are set only
     * when given, and a non-blank pkId switches the form to edit status for that record.
     */
    private void showBaseForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, String pkId) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);

        if (params != null) {
            param.setCustomParams(params);
        }

        if (pkId != null && pkId.trim().length() > 0) {
            param.setPkId(pkId);
            param.setStatus(OperationStatus.EDIT);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        getView().showForm(param);
    }
    
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt)
    {
    	    super.listRowDoubleClick(evt);

    }
   
    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
        super.closedCallBack(e);
        if ("reflesh".equals(e.getActionId())) {
            BillList billList=(BillList)this.getView().getControl(BILLLISTAP);
            billList.refresh();
        }

    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce)
    {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Deletes only the selected strategies that are not system presets (issystem false). If
        // every selected row qualifies, the whole id array is deleted. Otherwise only the
        // qualifying subset is deleted, and an error is shown if none qualify. For example,
        // selecting 3 rows where 1 is a preset gives col.size() of 2, so those 2 are deleted and
        // success is shown.
        if (callBackId.equals("delete_comfirm")
                && mbce.getResult().equals(MessageBoxResult.Yes)) {
            BillList billList=(BillList)this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selRows =	 billList.getSelectedRows();
            Object[] idArr = new Object[selRows.size()];
            int index = 0 ;
            for (ListSelectedRow row : selRows) {
				// Primary keys are cast to Long, so this assumes numeric strategy ids.
				idArr[index] = (Long) row.getPrimaryKeyValue();
				index++;
			}
           
          //根据id过滤出 非预置策略。
            DynamicObjectCollection col=QueryServiceHelper.query(BD_BDDEFCTRLSTRTGY,"id",new QFilter[]{new QFilter("id", "in", idArr),new QFilter("issystem", "=", false)});
            // A blank dynamic object is created only to get the entity type that the delete call
            // needs.
            IDataEntityType dt =BusinessDataServiceHelper.newDynamicObject(BD_BDDEFCTRLSTRTGY).getDataEntityType();
           
            
            if(col.size()==idArr.length){
            	
              BusinessDataServiceHelper.delete(dt,idArr); 
              this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "BdDefCtrlStrtgyTreeListPlugin_4", BOS_FORM_BUSINESS, new Object[0]));
           
            }else{
            	 Object[] idDelArr = new Object[col.size()];
                 index = 0 ;
                 for (DynamicObject row : col) {
                	 idDelArr[index] = row.get("id");
     				index++;
     			}
            	 if(col.size()>0){
                BusinessDataServiceHelper.delete(dt,idDelArr);
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "BdDefCtrlStrtgyTreeListPlugin_4", BOS_FORM_BUSINESS, new Object[0]));
                
            	 }else{
            		 this.getView().showErrorNotification(ResManager.loadKDString("预置数据不能删除", "BdDefCtrlStrtgyTreeListPlugin_5", BOS_FORM_BUSINESS, new Object[0]));
            	 }
            }
            
            // The list is refreshed in every confirmed branch, including when nothing was deleted.
            billList.refresh();
        }
    }

}

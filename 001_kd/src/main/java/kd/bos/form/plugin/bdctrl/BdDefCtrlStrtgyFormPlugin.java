/*
 * Form plugin that edits every default control strategy record in one entry grid and writes the
 * changes through the ORM directly. loadData replaces the grid rows with all bd_bddefctrlstrtgy
 * records, system rows first. Toolbar clicks are routed to deleteEntry, doSave and loadData.
 * deleteEntry removes selected non-system rows from the grid and appends the ids of saved ones to
 * a comma-separated page-cache value. doSave checks the rows, inserts new records, deletes the
 * cached ids and updates existing records, and the grid is reloaded after a successful save.
 * Changing the default strategy also sets a matching default control mode.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;

public class BdDefCtrlStrtgyFormPlugin extends AbstractFormPlugin {
    private final static String  DEFAULTCTRLSTRATEGY="defaultctrlstrategy";
    private final static String  DEFAULTCTRLMODE="defaultctrlmode";
    private final static String  BD_BDDEFCTRLSTRTGY="bd_bddefctrlstrtgy";
    private final static String ENTRYENTITY="entryentity";
    /**
     * Grid column holding each row's stored record id; doSave and deleteEntry treat 0 as a row
     * that has not been saved yet.
     */
    private final static String DEFCTRLID="defctrlid";
    private final static String BASEDATAID="basedataid";
    private final static String APPSYSTEM="appsystem";
    private final static String DATATYPE="datatype";
    
    private final static String ISALLOWUPDATE="isallowupdate";
    private final static String ISSYSTEM="issystem";
    public static final String BOS_FORM_BUSINESS ="bos-form-business";
    /**
     * Page cache key for the comma-separated ids of saved rows removed from the grid; doSave
     * deletes them and clears the key.
     */
    public  static final String FORDELETEROWS="forDeleteRows";
    @Override
    public void initialize() {
        super.initialize();
        // Registers both toolbars so their button clicks reach itemClick.
        this.addItemClickListeners("advcontoolbarap","toolbarap");

    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //默认控制策略变动时，将默认控制方式设为对应的值
       if(e.getProperty().getName().equals(DEFAULTCTRLSTRATEGY)){
           String newValue=(String)e.getChangeSet()[0].getNewValue();
           if(newValue.equals("D")){
               e.getChangeSet()[0].getDataEntity().set(DEFAULTCTRLMODE,"3");
           }else if(newValue.equals("S")){
               e.getChangeSet()[0].getDataEntity().set(DEFAULTCTRLMODE,"4");
           }else if(newValue.equals("I")){
               e.getChangeSet()[0].getDataEntity().set(DEFAULTCTRLMODE,"7");
           }
           getView().updateView();
       }
    }
    private void loadData(){
        ORM orm=ORM.create();
        // All records are queried with no filter, ordered by issystem descending and then id
        // ascending, so system rows come first.
        DynamicObjectCollection dynObjclct= orm.query(BD_BDDEFCTRLSTRTGY,null,null,"issystem desc, id asc");
        IDataModel model=this.getModel();
        DynamicObjectCollection entryList=model.getEntryEntity(ENTRYENTITY);
        // Every existing row is deleted by index 0..n-1 before refilling, so repeated loads do not
        // duplicate rows.
        int[] arrDelRowIndice=new int[entryList.size()];
        //先删除所有原有分录行
        for(int i=0;i<arrDelRowIndice.length;i++){
            arrDelRowIndice[i]=i;
        }
        model.deleteEntryRows(ENTRYENTITY,arrDelRowIndice);
        if(dynObjclct!=null&&dynObjclct.size()!=0){
            // Exactly one row is created per record, and rows are filled by index in query order.
            model.batchCreateNewEntryRow(ENTRYENTITY,dynObjclct.size());
            int index=0;
            
            for(DynamicObject dynamicObject:dynObjclct) {
                model.setValue(DEFCTRLID,dynamicObject.get("id"),index);
                // The base data field holds a referenced object; only its id is written, and a
                // null reference leaves the cell empty.
                DynamicObject baseData=(DynamicObject)dynamicObject.get(BASEDATAID);
                if(baseData!=null) {
                    model.setValue(BASEDATAID,baseData.get("id"),index);
                }
                model.setValue(APPSYSTEM,dynamicObject.get(APPSYSTEM),index);
                model.setValue(DATATYPE,dynamicObject.get(DATATYPE),index);
                model.setValue(DEFAULTCTRLSTRATEGY,dynamicObject.get(DEFAULTCTRLSTRATEGY),index);
                model.setValue(DEFAULTCTRLMODE,dynamicObject.get(DEFAULTCTRLMODE),index);
                model.setValue(ISALLOWUPDATE,dynamicObject.get(ISALLOWUPDATE),index);
                model.setValue(ISSYSTEM,dynamicObject.get(ISSYSTEM),index);
                index++;
            }
            this.getView().updateView();
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form is filled from the database at once, so the grid always starts with the
        // stored records.
        loadData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if(evt.getItemKey().equals("bar_deleteentry")){
            this.deleteEntry();
        }else if(evt.getItemKey().equals("bar_save")){
           // The reload and success message follow only a true result; a failed check shows its
           // own message and leaves the grid as edited.
           boolean saveStatus= doSave();
           if(saveStatus) {
               loadData();
               this.getView().showMessage(ResManager.loadKDString("保存成功", "BdDefCtrlStrtgyFormPlugin_0", BOS_FORM_BUSINESS,
                       new Object[0]));
           }
        }else if(evt.getItemKey().equals("bar_refresh")){
            loadData();
            this.getView().showMessage(ResManager.loadKDString("刷新成功", "BdDefCtrlStrtgyFormPlugin_1", BOS_FORM_BUSINESS,
                    new Object[0]));
        }
    }
    private boolean checkDataIntegrity(DynamicObject dactylograms){
        Object baseDataId=dactylograms.get(BASEDATAID);
        Object appSystem=dactylograms.get(APPSYSTEM);
        Object dataType=dactylograms.get(DATATYPE);
        Object defaultCtrlStrategy=dactylograms.get(DEFAULTCTRLSTRATEGY);
        Object defaultCtrlMode=dactylograms.get(DEFAULTCTRLMODE);
        Object isAllowUpdate=dactylograms.get(ISALLOWUPDATE);
        Long seq=(Long)dactylograms.get("seq");
        // Base data and control mode fail when null, while the other four fields fail only when
        // they equal the empty string. The message joins two localized parts around the row's seq.
        if(baseDataId==null||"".equals(appSystem)||"".equals(dataType)
                ||"".equals(defaultCtrlStrategy)||defaultCtrlMode==null||
                "".equals(isAllowUpdate)){
             this.getView().showMessage(ResManager.loadKDString("第", "BdDefCtrlStrtgyFormPlugin_2", BOS_FORM_BUSINESS,
                     new Object[0])+seq+ ResManager.loadKDString("行信息维护不完整", "BdDefCtrlStrtgyFormPlugin_3", BOS_FORM_BUSINESS,
                     new Object[0]));
            return false;
        }
        return true;
    }
    private boolean checkBaseDataUniqueness(DynamicObjectCollection dactylograms){
        HashMap<String,String> map=new HashMap<String,String>();
        for(DynamicObject dactylogram:dactylograms){
           // doSave runs this only after every row has passed checkDataIntegrity, so basedataid is
           // non-null here.
           String id=((DynamicObject)dactylogram.get(BASEDATAID)).get("id").toString();
           Long seq=(Long)dactylogram.get("seq");
           if(map.get(id)==null){
               map.put(id,id);
           }else{
               this.getView().showMessage(ResManager.loadKDString("第", "BdDefCtrlStrtgyFormPlugin_2", BOS_FORM_BUSINESS,
                       new Object[0])+seq+ ResManager.loadKDString("行的“基础数据”重复了", "BdDefCtrlStrtgyFormPlugin_4", BOS_FORM_BUSINESS,
                       new Object[0]));
               return false;
           }

        }
        return true;
    }
    private boolean doSave() {
        ORM orm=ORM.create();
        HashMap<DynamicObject,DynamicObject> insertMap=new HashMap<DynamicObject,DynamicObject>();
        DynamicObjectCollection entryDObjClct=getModel().getEntryEntity(ENTRYENTITY);
        ArrayList<DynamicObject> insertList=new ArrayList<DynamicObject>();
        ArrayList<DynamicObject> updateList=new ArrayList<DynamicObject>();
        
        MainEntityType met= EntityMetadataCache.getDataEntityType(BD_BDDEFCTRLSTRTGY);
        String userId= RequestContext.get().getUserId();
        for(DynamicObject entryDobj:entryDObjClct){
            //检查所有字段必填项已填入信息
           if(!checkDataIntegrity(entryDobj)){
               return false;
           }
            // The grid id is read as an Integer and widened as unsigned; 0 marks a row that must
            // be inserted.
            Long id=Integer.toUnsignedLong((Integer)entryDobj.get(DEFCTRLID));
            DynamicObject dObj=null;
            if(id==null||id==0) {
                // New rows get a fresh object of the entity type, and insertMap links it back to
                // its grid row so the generated id can be written back after the insert.
                dObj = new DynamicObject(met);
                insertList.add(dObj);
                insertMap.put(dObj,entryDobj);
            }else{

               // Existing rows are reloaded by id; if no record is found, nothing is written for
               // that row.
               dObj=orm.getById(BD_BDDEFCTRLSTRTGY,id);
                if(dObj!=null){
                   updateList.add(dObj);
                }
            }
            if(dObj!=null) {
                dObj.set(BASEDATAID, entryDobj.get(BASEDATAID));
                dObj.set(APPSYSTEM, entryDobj.get(APPSYSTEM));
                dObj.set(DATATYPE, entryDobj.get(DATATYPE));
                dObj.set(DEFAULTCTRLSTRATEGY, entryDobj.get(DEFAULTCTRLSTRATEGY));
                dObj.set(DEFAULTCTRLMODE, entryDobj.get(DEFAULTCTRLMODE));
                dObj.set(ISALLOWUPDATE, entryDobj.get(ISALLOWUPDATE));
                dObj.set(ISSYSTEM, entryDobj.get(ISSYSTEM));
                // Creator, create time, modifier and modify time are set to the current user and
                // time for inserted and updated records alike, with status "C".
                dObj.set("creator", userId);
                dObj.set("createtime", new Date());
                dObj.set("modifier", userId);
                dObj.set("modifytime", new Date());
                dObj.set("status", "C");
            }
        }
        //判断基础数据的非唯一性
        if(!checkBaseDataUniqueness(entryDObjClct)){
            return false;
        }
        DynamicObject[] arrInsertDobj=new DynamicObject[insertList.size()];
        arrInsertDobj=insertList.toArray(arrInsertDobj);
        if(arrInsertDobj.length!=0) {
            orm.insert(arrInsertDobj);
            // The ids read back from the inserted objects are stored in their grid rows, so a
            // later save updates those records instead of inserting them again.
            for(DynamicObject insertedDObj:arrInsertDobj){
                DynamicObject entryDobj=insertMap.get(insertedDObj);
                entryDobj.set(DEFCTRLID,insertedDObj.get("id"));
            }
        }
        //执行删除操作
        String forDeleteRows=getPageCache().get(FORDELETEROWS);
        if(forDeleteRows!=null&&!forDeleteRows.equals("")) {
            String[] arrDelRows = forDeleteRows.split(",");
            Long[] arrId = new Long[arrDelRows.length];
            for (int i = 0; i < arrDelRows.length; i++) {
                Long l=Long.parseLong(arrDelRows[i]);
                arrId[i] = l;
            }
            orm.delete(BD_BDDEFCTRLSTRTGY,arrId);
            // Clearing the key keeps the next save from deleting the same ids again.
            this.getPageCache().put(FORDELETEROWS,null);
        }
        if(updateList.size()!=0){
            DynamicObject[] arrUpdateDobj=new DynamicObject[updateList.size()];
            arrUpdateDobj=updateList.toArray(arrUpdateDobj);
            orm.update(arrUpdateDobj);
        }
        this.getModel().updateCache();
        this.getView().updateView();
        return true;
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    private void deleteEntry(){
        IClientViewProxy proxy=this.getView().getService(
                IClientViewProxy.class);
        IDataModel model=this.getView().getService(IDataModel.class);
        // Indexes of the rows currently selected in the client grid.
        int rowIndexs[]=proxy.getEntryState(ENTRYENTITY).getSelectedRows();
        if(rowIndexs.length>0){
        //判断所选行中有没有系统预设行，若存在则不能删除
            ArrayList<Integer> listCanDelete=new ArrayList<Integer>();
            StringBuilder sbIds=new StringBuilder();
            boolean IsdelSysDef=false;
            for(int i=0;i<rowIndexs.length;i++){
                   String isSystem=(String) model.getEntryRowEntity(ENTRYENTITY, rowIndexs[i]).get(ISSYSTEM);
                   String id=model.getEntryRowEntity(ENTRYENTITY, rowIndexs[i]).get(DEFCTRLID).toString();
                   // Rows with issystem "1" stay in the grid and only trigger the warning below;
                   // every other selected row is removed.
                   if(isSystem!=null&&isSystem.equals("1")){
                       IsdelSysDef=true;
                    }else{
                       // Unsaved rows (id 0) are only removed from the grid; saved rows also have
                       // their id queued for deletion.
                       if(id==null||id.equals("0")){   //未保存的行id为0，只删除行，不记录待删除id
                            listCanDelete.add(rowIndexs[i]);
                       }else{
                           listCanDelete.add(rowIndexs[i]);
                           sbIds.append(id).append(",");
                       }
                    }
            }
            String arrIds=sbIds.toString();
            if(arrIds.length()>0){
                 // Drops the trailing comma left by the loop.
                 arrIds=arrIds.substring(0,arrIds.length()-1);
            }
            String forDeleteRows=this.getPageCache().get(FORDELETEROWS);
            if(forDeleteRows!=null&&!forDeleteRows.trim().equals("")){
                 // New ids are appended to those already pending: with "5" cached and saved rows 7
                 // and 9 selected, the cache becomes "5,7,9".
                 arrIds=forDeleteRows+","+arrIds;
            }
            this.getPageCache().put(FORDELETEROWS,arrIds);
            if(listCanDelete.size()!=0){
                int[] canDelete=new int[listCanDelete.size()];
                for(int i=0;i<listCanDelete.size();i++){
                    canDelete[i]=listCanDelete.get(i);
                }
                model.deleteEntryRows(ENTRYENTITY, canDelete);
            }
            if(IsdelSysDef) {
                this.getView().showMessage(ResManager.loadKDString("选中行有系统预设的数据，不能删除", "BdDefCtrlStrtgyFormPlugin_5",
                        BOS_FORM_BUSINESS, new Object[0]));
            }
        }else{
            this.getView().showMessage(ResManager.loadKDString("请选中待删除行", "BdDefCtrlStrtgyFormPlugin_6", BOS_FORM_BUSINESS,
                    new Object[0]));
        }

    }


}

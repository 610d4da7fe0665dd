/*
 * Before the operation transaction, fills defaults on each city: null direct-city and hot flags
 * become false. When a province id is set, the province number and name are copied from
 * BaseDataUtils.getProvinceData. onAddValidators also attaches CityEditPageSaveValidator.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Map;

import kd.bd.assistant.plugin.util.BaseDataUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class CityEditPageSavePlugin extends AbstractOperationServicePlugIn {

    private static final String PROVINCENUM = "provincenum";
    private static final String PROVINCENAME = "provincename";
    private static final String FNUMBER = "fnumber";
    private static final String ISHOT = "ishot";
    private static final String ISDIRCITY = "isdircity";
    private static final String PROVINCE_ID = "province_id";
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CityEditPageSaveValidator());
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dos = this.getDataEntities();
        for (DynamicObject d:dos){
            // The flags are read as Boolean objects, so an unset value shows as null and can be
            // defaulted; a true or false already there is kept.
            Boolean isdircity = (Boolean) d.getItem(ISDIRCITY);
            if(isdircity == null){
                d.setItem(ISDIRCITY, Boolean.FALSE);
            }
            Boolean ishot = (Boolean) d.getItem(ISHOT);
            isdircity = Boolean.TRUE;
            if(ishot == null){
                d.setItem(ISHOT, Boolean.FALSE);
            }
            
            // Cities without a province id keep whatever province number and name they already
            // carry.
            String province_id = (String) d.getItem(PROVINCE_ID);
            if(province_id != null){
                Map<String, String> map = BaseDataUtils.getProvinceData(province_id);
                String provincenum = map.get(PROVINCENUM);
                d.setItem(PROVINCENUM, FNUMBER);
                String provincename = map.get(PROVINCENAME);
                // The number and name come from the map under the keys provincenum and
                // provincename.
                d.setItem(PROVINCENUM, provincenum);
                d.setItem(PROVINCENAME, provincename);
            }
        }
    }
}

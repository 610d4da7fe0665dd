/*
 * Checks on save that a financial organization's country, province and city agree with each other.
 * Unless the skip option is set, each entity is tested. For mainland China, as decided by
 * CountryHelper.isChina, the province must belong to the chosen country and the city's parent must
 * be the chosen province. For any other country, the city must belong directly to the country.
 * Each failed rule adds its own error, so one entity can get two.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 财务组织 国家 省份 城市 互相关联验证
 */
public class FinOrgAdminDivisionSaveValidator extends AbstractValidator {
    public static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";
    public static final String COUNTRY = "country";

    @Override
    public void validate() {
        // 设置了skip选项时无需校验
        boolean isSkip = getOption().tryGetVariableValue( "skip", new RefObject<>());
        if(isSkip){
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject country = data.getDynamicObject(COUNTRY);
            DynamicObject province = data.getDynamicObject("province");
            DynamicObject city = data.getDynamicObject("city");

            boolean isChinaMainland = CountryHelper.isChina(country); //是否是大陆
            // With a null province neither mainland rule runs, so in the mainland case a city
            // alone is not checked against the country.
            if (isChinaMainland && province != null) { //限制省份
                //省份必须是大陆的
                if (!country.getPkValue().equals(province.getDynamicObject(COUNTRY).getPkValue())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("省份信息有误, 请修改", "FinOrgAdminDivisionSaveValidator_3", BOS_BD_OPPLUGIN, new Object[0]));
                }
            }
            if (isChinaMainland && province != null && city != null) { //限制城市
                //城市下划的省份, 必须是从选定的省份
                if (!province.getPkValue().equals(city.getDynamicObject("parent").getPkValue())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("城市信息有误, 请修改", "FinOrgAdminDivisionSaveValidator_4", BOS_BD_OPPLUGIN, new Object[0]));
                }
            }
            // Outside the mainland the province is not checked at all; only the city's country
            // link is compared.
            if (!isChinaMainland && country != null && city != null) { //限制城市
                //城市下划的国家, 必须是从选定的国家
                if (!country.getPkValue().equals(city.getDynamicObject(COUNTRY).getPkValue())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("城市信息有误, 请修改", "FinOrgAdminDivisionSaveValidator_4", BOS_BD_OPPLUGIN, new Object[0]));
                }
            }
        }
    }
}

/*
 * Controls the province and city fields of an administrative-region form from the chosen country.
 * refreshCountry stores in the page cache whether the country is mainland China per
 * CountryHelper.isChina, and refreshProvince and beforeF7Select read that cached flag, so
 * refreshCountry has to run first. afterBindData runs both refresh methods without clearing
 * values, and propertyChanged runs them with clearing. For mainland China a province is picked
 * among first-level regions and a city among that province's children; elsewhere the province is
 * hidden and a city is picked among the country's cities.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 行政区域字段扩充插件
 *
 */
public class FinOrgAdminDivisionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    public static final String KEY_IS_CHINA_MAINLAND = "KEY_IS_CHINA_MAINLAND";
    public static final String COUNTRY = "country";
    public static final String PROVINCE = "province";
    public static final String CITY = "city";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Order matters because refreshProvince reads the flag refreshCountry caches; passing
        // false keeps the values already loaded.
        refreshCountry(false);
        refreshProvince(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this class for F7 selection on province and city, where beforeF7Select narrows
        // the lists.
        BasedataEdit province = this.getControl(PROVINCE);
        province.addBeforeF7SelectListener(this);
        BasedataEdit city = this.getControl(CITY);
        city.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Changing the country clears both province and city; changing the province clears only
        // the city.
        if (COUNTRY.equals(propName)) {
            refreshCountry(true);
        } else if (PROVINCE.equals(propName)) {
            refreshProvince(true);
        }
    }

    /**
     * 根据国家切换省市/城市的录入控制
     */
    private void refreshCountry(boolean clearData) {
        DynamicObject country = (DynamicObject) this.getModel().getValue(COUNTRY);
        boolean isChinaMainland = CountryHelper.isChina(country);
        if (clearData) {
            getModel().setValue(PROVINCE, null);
            getModel().setValue(CITY, null);
        }

        // Mainland: province shown and enabled, city disabled until refreshProvince finds a
        // province. Elsewhere: province hidden and disabled, city enabled.
        this.getView().setEnable(isChinaMainland, new String[]{PROVINCE});
        this.getView().setVisible(isChinaMainland, new String[]{PROVINCE});
        this.getView().setEnable(!isChinaMainland, new String[]{CITY});

        // 标记界面上当前行政区域的国家是否是中国大陆
        this.getPageCache().put(KEY_IS_CHINA_MAINLAND, String.valueOf(isChinaMainland));
    }

    /**
     * 根据省切换市录入控制
     */
    private void refreshProvince(boolean clearData) {
        if (clearData) {
            getModel().setValue(CITY, null);
        }
        Object province = getModel().getValue(PROVINCE);
        // A missing cache entry parses as false, and then the city enable state set by
        // refreshCountry is left as it is.
        boolean isChinaMainland = Boolean.parseBoolean(this.getPageCache().get(KEY_IS_CHINA_MAINLAND));
        if (isChinaMainland) {
            // For mainland only, the city is enabled exactly when a province is set.
            this.getView().setEnable(province != null, new String[]{CITY});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String propName = beforeF7SelectEvent.getProperty().getName();

        if (PROVINCE.equals(propName)) {
            DynamicObject country = (DynamicObject) getModel().getValue(COUNTRY);
            // With no country chosen, no filter is applied to the province list here.
            if (country != null) {
                Object countryId = country.getPkValue();
                // Limits the province list to first-level regions of the chosen country.
                QFilter levelFilter =// 一级 & 国家
                        new QFilter(COUNTRY, "=", countryId).and(new QFilter("level", "=", 1));
                ListShowParameter listShowPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowPara.getListFilterParameter().setFilter(levelFilter);
            }
        } else if (CITY.equals(propName)) {
            // Uses the cached mainland flag rather than recomputing it from the country.
            boolean isChinaMainland = Boolean.parseBoolean(this.getPageCache().get(KEY_IS_CHINA_MAINLAND));
            QFilter qFilter = null;// 国内：市
            if (isChinaMainland) {
                DynamicObject provinceModel = (DynamicObject) getModel().getValue(PROVINCE);
                if (provinceModel != null) {
                    // Cities are matched by their parent's number against the chosen province's
                    // number.
                    qFilter = new QFilter("parent.number", "=", provinceModel.get("number"));
                }
            } else {// 国外：城市 & 国家
                DynamicObject country = (DynamicObject) getModel().getValue(COUNTRY);
                if (country != null) {
                    Object countryId = country.getPkValue();
                    qFilter = new QFilter(COUNTRY, "=", countryId).and(new QFilter("iscity", "=", true));
                }
            }

            // qFilter stays null when the province or country it needs is missing, and is passed
            // to setFilter as it is.
            ListShowParameter listShowPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowPara.getListFilterParameter().setFilter(qFilter);
        }
    }
}

package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Builds the base-data list filter for a use organization: the data-permission rule first, then
 * either the caller's filters as they stand or, in the old model, those filters plus the use-range filter.
 */
public class BasedataFilterController extends AbstractBasedataController {

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        ListShowParameter listShowParameter = event.getListShowParameter();
        String entityNumber = listShowParameter.getBillFormId();
        if (entityNumber == null) {
            return;
        }
        String entityType = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
        Long useOrgID = listShowParameter.getUseOrgId();
        // Unboxes useOrgID, so a null use org throws here; zero means no use org and no filter is
        // added.
        if (useOrgID == 0L) {
            return;
        }
        // 获取定义在df上的过滤条件
        List<QFilter> billListFilters = listShowParameter.getListFilterParameter().getQFilters();
        if (billListFilters == null) {
            billListFilters = new ArrayList<>();
        }
        long userId = RequestContext.get().getCurrUserId();
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityType);
        if (null != met && null != met.getAppId()) {
            String appId = met.getAppId();
            // The permission rule is scoped to this single use org and is only added when the
            // entity's metadata carries an app id.
            QFilter dataPermissionFilter = ServiceFactory.getService(PermissionService.class).getDataRuleWithoutDim(userId, appId, entityType, "47150e89000000ac", Collections.singletonList(useOrgID));
            if (dataPermissionFilter != null) {
                billListFilters.add(dataPermissionFilter);
            }
        }
        //如果是新模式，不需要考虑指定使用组织了，因为是否使用取决于业务组织的设置和当前使用组织在不在适用范围内
        if (BaseDataCommonService.isNewModel(entityType)) {
            // 将过滤条件传回基础资料列表
            event.addQFilters(billListFilters);
            return;
        }
        //所有基础资料都使用自身_U过滤
        //判断 billListFilters 是否已经包含
        Boolean hasUseRangeFilter = false;
        // Matches "_U" anywhere after the first character of a filter's text; when one is found,
        // the list is passed on unchanged rather than adding a second use-range filter.
        for (QFilter qfilter : billListFilters) {
            if (qfilter.toString().indexOf("_U") > 0) {
                hasUseRangeFilter = true;
                break;
            }
        }
        if (hasUseRangeFilter) {
            // 将过滤条件传回基础资料列表
            event.addQFilters(billListFilters);
            return;
        }
        // Copies the list filters and the permission filter, so in the old model without "_U"
        // the use-range filter is returned together with them.
        billListFilters = new ArrayList<>(billListFilters);
        //获取老模式基础资料的“使用范围”过滤条件
        QFilter baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(entityType, useOrgID);
        if (baseDataUseRangefilter != null) {
            billListFilters.add(baseDataUseRangefilter);
        }
        // 将过滤条件传回基础资料列表
        event.addQFilters(billListFilters);
    }
}

/*
 * Filters rows after the base class has paged them, so a page can hold fewer rows than the limit
 * when users have been deleted.
 */
package kd.bos.base.formplugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 灰度用户列表的数据提供者：只列出用户仍然存在的灰度用户
 */
public class GatedLaunchListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // 用户已被删除的灰度用户不再显示
        rows.removeIf(row -> row.getDynamicObject("user") == null);
        return rows;
    }
}

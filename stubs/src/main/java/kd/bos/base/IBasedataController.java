// Stand-in for the platform: a base-data controller, which adds the core filters of a base-data list.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public interface IBasedataController {
    void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event);
}

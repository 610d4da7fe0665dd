// Stand-in for the platform: reads an app's design-time metadata from the app table (bos_devportal_bizapp).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetaServiceHelper {
    /** The app's metadata, or null when no app has that id. */
    public static AppMetadata loadAppMetadataById(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        if (app == null) {
            return null;
        }
        AppMetadata meta = new AppMetadata();
        meta.setId(appId);
        meta.setIsv(app.getString("isv"));
        AppElement element = new AppElement();
        element.setAllUserApp(app.getString("allUserApp"));
        meta.setAppElement(element);
        return meta;
    }
}

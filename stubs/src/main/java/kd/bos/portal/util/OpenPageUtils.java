// Stand-in for the platform: opens the form of an app's menu (the portal's app page is the host's console).
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class OpenPageUtils {
    /** Shows the menu's form ("formnumber" of the parameters) from the view, with the menu's parameters as custom parameters. */
    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(String.valueOf(params.get("formnumber")));
        parameter.setCustomParam("appnumber", appNumber);
        parameter.setCustomParam("menuid", menuId);
        parameter.setCustomParam("parameter", params.get("parameter"));
        view.showForm(parameter);
    }
}

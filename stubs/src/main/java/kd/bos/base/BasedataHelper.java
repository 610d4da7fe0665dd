// Stand-in for the platform: base-data helpers (the controllers of a base-data entity).
package kd.bos.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Registry;

public class BasedataHelper {
    /** New instances of the controller classes. */
    public static List<IBasedataController> createPlugin(List<String> controllerClasses) {
        List<IBasedataController> controllers = new ArrayList<>();
        if (controllerClasses != null) {
            for (String c : controllerClasses) {
                controllers.add((IBasedataController) Registry.create(c));
            }
        }
        return controllers;
    }
}

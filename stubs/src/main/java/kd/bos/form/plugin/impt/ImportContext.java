// Stand-in for the platform: the options an import runs with (importtype: new, override or overridenew; KeyFields).
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

public class ImportContext {
    private final Map<String, Object> option = new HashMap<>();

    public Map<String, Object> getOption() { return option; }
}

// Stand-in for the platform: the options passed to an operation.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }

    private final java.util.Map<String, String> variables = new java.util.HashMap<>();

    public java.util.Map<String, String> getVariables() { return variables; }

    public void setVariableValue(String name, String value) { variables.put(name, value); }

    /** The variable's value; a variable not set is an error. */
    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) {
            throw new kd.bos.exception.KDBizException("operate option not set: " + name);
        }
        return variables.get(name);
    }

    /** The variable's value, or the default when it is not set. */
    public String getVariableValue(String name, String defaultValue) {
        return variables.containsKey(name) ? variables.get(name) : defaultValue;
    }

    /** Whether the variable is set; its value goes to the holder. */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        value.setValue(variables.get(name));
        return variables.containsKey(name);
    }
}

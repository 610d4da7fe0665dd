/*
 * A dialog for six yes/no code-rule options. Their values arrive as custom show parameters, are
 * shown in model fields of the same names, and go back to the parent as a map when the registered
 * button is clicked, after which the dialog closes.
 */
package kd.bos.coderule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description:可选项
 */
public class CodeRuleOptionPlugin extends AbstractFormPlugin {
    /**
     * Key of one option, though the methods below use the string literals directly.
     */
    public static final String ISSERIALNUMBER = "isserialnumber";

    @Override
    public void initialize() {
        /**
         * 界面初始化操作！
         */
        this.addClickListeners("save");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Each parameter is cast to Boolean, so a missing one puts null into its field.
        Boolean isserialnumber = (Boolean) this.getView().getFormShowParameter()
                .getCustomParam("isserialnumber");
        Boolean islog = (Boolean) this.getView().getFormShowParameter().getCustomParam("islog");
        Boolean isapporg = (Boolean) this.getView().getFormShowParameter().getCustomParam("isapporg");
        Boolean isappcondition = (Boolean) this.getView().getFormShowParameter()
                .getCustomParam("isappcondition");
        Boolean isupdaterecover = (Boolean) this.getView().getFormShowParameter()
                .getCustomParam("isupdaterecover");
        Boolean ischeckcode = (Boolean) this.getView().getFormShowParameter()
                .getCustomParam("ischeckcode");
        this.getModel().setValue("isserialnumber", isserialnumber);
        this.getModel().setValue("islog", islog);
        this.getModel().setValue("isapporg", isapporg);
        this.getModel().setValue("isappcondition", isappcondition);
        this.getModel().setValue("isupdaterecover", isupdaterecover);
        this.getModel().setValue("ischeckcode", ischeckcode);
    }

    @Override
    public void click(EventObject evt) {
        // Only "save" is registered, so any click here returns the six current values under the
        // same keys they came in with.
        Map<String, Object> result = new HashMap<>(6);
        result.put("isserialnumber", getModel().getValue("isserialnumber"));
        result.put("islog", getModel().getValue("islog"));
        result.put("isapporg", getModel().getValue("isapporg"));
        result.put("isappcondition", getModel().getValue("isappcondition"));
        result.put("isupdaterecover", getModel().getValue("isupdaterecover"));
        result.put("ischeckcode", getModel().getValue("ischeckcode"));
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}

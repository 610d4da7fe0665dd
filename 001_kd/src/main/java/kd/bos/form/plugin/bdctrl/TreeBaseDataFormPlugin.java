/*
 * Limits the list opened from the parent basedata field to one use organization. The ID comes from
 * the form's useorgId custom parameter, or from the primary key of the model's useOrg value when
 * that parameter is absent.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 构造树型基础资料的过滤条件
 *
 */
public class TreeBaseDataFormPlugin extends AbstractFormPlugin {
    /**
     * Custom parameter key read from the form's show parameter; its value is parsed as a numeric
     * string.
     */
    public static final String USEORGID = "useorgId";

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit parentEdit = (BasedataEdit) this.getView().getControl("parent");
        parentEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                beforeparentF7Select(beforeF7SelectEvent);
            }

        });


    }


    private void beforeparentF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter());

        String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam(USEORGID);
        // The model field is consulted only when no custom parameter was passed, so the parameter
        // takes precedence.
        if (null == useOrgID && null != this.getModel().getValue("useOrg")) {
            useOrgID = ((DynamicObject) this.getModel().getValue("useOrg")).getPkValue().toString();
        }

        // If no ID was found or it is not a number, the exception is swallowed and setUseOrgId is
        // never called.
        try {

            Long useOrgId = Long.parseLong(useOrgID);
            showParameter.setUseOrgId(useOrgId);
        } catch (Exception e) {
        }

    }
}

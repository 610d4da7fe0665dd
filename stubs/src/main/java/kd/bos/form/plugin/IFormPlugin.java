// Stand-in for the platform: the events a form fires at its plugins, in the platform's order.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {
    void setView(IFormView view);

    default void initialize() { }

    default void registerListener(EventObject e) { }

    default void preOpenForm(PreOpenFormEventArgs e) { }

    default void afterCreateNewData(EventObject e) { }

    default void afterLoadData(EventObject e) { }

    default void beforeBindData(EventObject e) { }

    default void afterBindData(EventObject e) { }

    default void propertyChanged(PropertyChangedArgs e) { }

    default void beforeDoOperation(BeforeDoOperationEventArgs e) { }

    default void afterDoOperation(AfterDoOperationEventArgs e) { }

    default void confirmCallBack(MessageBoxClosedEvent e) { }
}

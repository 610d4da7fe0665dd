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

    /** Before the model is made: a plugin may give it another entity type (a changed copy of the original). */
    default void getEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e) { }

    default void afterLoadData(EventObject e) { }

    default void beforeBindData(EventObject e) { }

    default void afterBindData(EventObject e) { }

    /** A user's change of a field's value, before it is stored. */
    default void beforePropertyChanged(PropertyChangedArgs e) { }

    default void propertyChanged(PropertyChangedArgs e) { }

    /** Rows were added to an entry of the model. */
    default void afterAddRow(kd.bos.entity.datamodel.events.AfterAddRowEventArgs e) { }

    default void afterDeleteRow(kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs e) { }

    default void beforeDoOperation(BeforeDoOperationEventArgs e) { }

    default void afterDoOperation(AfterDoOperationEventArgs e) { }

    /** The form's operation has run and its after-events were heard: the last word on its result (a new form, a message). */
    default void fireAfterDoOperation(AfterDoOperationEventArgs e) { }

    default void confirmCallBack(MessageBoxClosedEvent e) { }

    default void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) { }

    default void beforeClosed(kd.bos.form.events.BeforeClosedEvent e) { }

    default void afterCopyData(EventObject e) { }

    /** A list shows a row; the plugin may change the values shown. */
    default void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) { }

    default void initImportData(kd.bos.entity.datamodel.events.InitImportDataEventArgs e) { }

    default void beforeImportData(kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e) { }

    default void afterImportData(kd.bos.entity.datamodel.events.ImportDataEventArgs e) { }
}

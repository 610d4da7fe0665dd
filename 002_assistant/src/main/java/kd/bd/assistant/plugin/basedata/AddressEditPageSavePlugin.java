/*
 * Operation service plug-in that overrides none of its inherited hooks.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class AddressEditPageSavePlugin extends AbstractOperationServicePlugIn
{
}

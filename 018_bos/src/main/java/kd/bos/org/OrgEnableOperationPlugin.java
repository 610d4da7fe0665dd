/*
 * Enable operation plugin that adds nothing to what OrgOperationServicePlugIn inherits.
 */
package kd.bos.org;

public class OrgEnableOperationPlugin extends OrgOperationServicePlugIn {}

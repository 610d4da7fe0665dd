// Stand-in for the platform: what a confirm box asks about (its buttons follow from it).
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Submit, Audit, UnAudit
}

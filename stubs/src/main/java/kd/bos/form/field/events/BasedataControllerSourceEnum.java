// Stand-in for the platform: where a base-data controller's filters are asked for (a list of the entity, or an F7 of a field).
package kd.bos.form.field.events;

public enum BasedataControllerSourceEnum {
    LIST, F7
}

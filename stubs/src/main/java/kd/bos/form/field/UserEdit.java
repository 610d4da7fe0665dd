// Stand-in for the platform: the editor of a user reference (F7) field.
package kd.bos.form.field;

public class UserEdit extends BasedataEdit {
}

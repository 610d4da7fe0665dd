// Stand-in for the platform: ParentBasedataEdit.
package kd.bos.form.field;

public class ParentBasedataEdit extends BasedataEdit {
}

// Stand-in for the platform: the editor of a multi-select reference (F7) field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}

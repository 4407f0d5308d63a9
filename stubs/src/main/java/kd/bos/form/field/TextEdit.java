// Stand-in for the host platform's TextEdit: the control of a plain field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

    public String getFieldKey() {
        return getKey();
    }
}

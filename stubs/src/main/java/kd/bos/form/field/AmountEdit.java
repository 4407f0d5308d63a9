// Stand-in for the host platform's AmountEdit: the control of an amount field.
package kd.bos.form.field;

public class AmountEdit extends TextEdit {
}

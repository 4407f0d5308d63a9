// Stand-in for the host platform's ItemClassEdit: a multi-class base data field's control; its lookup lists the records of the field's item type.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}

// Stand-in for the host platform's MessageTypes: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}

// Stand-in for the host platform's MessageBoxResult: the answer to a confirm (OK of an OK/Cancel box answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}

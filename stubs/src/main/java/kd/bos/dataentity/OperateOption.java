// Stand-in for the host platform's OperateOption: the options of an operation run by a service (none are read here).
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}

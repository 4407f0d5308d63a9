// Stand-in for the host platform's FunctionType: one function a formula may call.
package kd.bos.entity.function;

public class FunctionType {

    private final String id;
    private final String group;

    public FunctionType(String id, String group) {
        this.id = id;
        this.group = group;
    }

    public String getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }
}

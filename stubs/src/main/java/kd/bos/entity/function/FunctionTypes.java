// Stand-in for the host platform's FunctionTypes: the function groups and functions the formula dialog offers, and their XML form.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {

    private final List<String> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    /** The host's common functions: text, math and logic. */
    public static FunctionTypes getCommonFuncs() {
        FunctionTypes types = new FunctionTypes();
        types.add("common", "CONCAT", "SUBSTRING", "ROUND", "ABS", "IF");
        return types;
    }

    /** Adds a group and its functions. */
    public FunctionTypes add(String group, String... ids) {
        functionGroups.add(group);
        for (String id : ids) {
            functionTypes.add(new FunctionType(id, group));
        }
        return this;
    }

    public List<String> getFunctionGroups() {
        return functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String group : types.functionGroups) {
            xml.append("<FunctionGroup Id=\"").append(group).append("\"/>");
        }
        for (FunctionType type : types.functionTypes) {
            xml.append("<FunctionType Id=\"").append(type.getId()).append("\" Group=\"").append(type.getGroup()).append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}

// Stand-in for the host platform's AmountProp: an amount field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    public AmountProp(String name) {
        super(name);
    }
}

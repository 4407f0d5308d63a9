// Stand-in for the host platform's CurrencyProp: a currency field, a reference to a bd_currency record.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {

    public CurrencyProp(String name) {
        super(name, "bd_currency");
    }
}

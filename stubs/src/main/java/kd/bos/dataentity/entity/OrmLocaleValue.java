// Stand-in for the host platform's OrmLocaleValue: the multilingual text value that records hold.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }
}

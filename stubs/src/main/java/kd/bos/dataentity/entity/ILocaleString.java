// Stand-in for the host platform's ILocaleString: text in several languages, read in the current one.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    void setLocaleValue(String value);
}

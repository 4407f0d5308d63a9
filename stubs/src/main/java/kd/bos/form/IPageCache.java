// Stand-in for the host platform's IPageCache: a page's string cache.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    /** Puts a value; a null value removes the key. */
    void put(String key, String value);

    void remove(String key);
}

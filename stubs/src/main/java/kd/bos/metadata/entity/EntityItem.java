// Stand-in for the host platform's EntityItem: a field or entry of an entity's metadata, with its key and caption.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntityItem<T> {

    private final String key;
    private final LocaleString name;

    public EntityItem(String key, String name) {
        this.key = key;
        this.name = new LocaleString(name);
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}

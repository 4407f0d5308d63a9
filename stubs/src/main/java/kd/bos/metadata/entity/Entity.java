// Stand-in for the host platform's Entity: an entity of a form's metadata and its items (fields and entries).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity extends EntityItem<Object> {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public Entity(String key, String name) {
        super(key, name);
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}

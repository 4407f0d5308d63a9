// Stand-in for the host platform's EntityMetadata: a form's entity as its metadata describes it (fields, entries and operations with their captions, development type).
package kd.bos.metadata.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.FormMeta;

public class EntityMetadata {

    private final FormMeta meta;

    public EntityMetadata(FormMeta meta) {
        this.meta = meta;
    }

    /** "2" for an extension of another form ("devtype" in the metadata), else "0". */
    public String getDevType() {
        String devType = meta.getString("devtype");
        return devType == null ? "0" : devType;
    }

    public MainEntity getRootEntity() {
        String name = meta.getString("name");
        MainEntity root = new MainEntity(meta.getId(), name == null ? meta.getId() : name);
        for (IDataEntityProperty property : meta.type().getProperties()) {
            if (property instanceof EntryProp) {
                EntryEntity entry = new EntryEntity(property.getName(), meta.caption(property.getName()));
                for (IDataEntityProperty field : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    addField(entry, field);
                }
                root.getItems().add(entry);
            } else {
                addField(root, property);
            }
        }
        return root;
    }

    private void addField(Entity entity, IDataEntityProperty field) {
        if (FormMeta.isField(field.getName())) {
            entity.getItems().add(new EntityItem<>(field.getName(), meta.caption(field.getName())));
        }
    }

    /** The operations by key, with their captions. */
    public Map<String, String> getOperations() {
        Map<String, String> operations = new LinkedHashMap<>();
        for (String key : meta.getOperations()) {
            operations.put(key, meta.caption(key));
        }
        return operations;
    }
}

// Stand-in for the host platform's EntryEntity: an entry of a form's metadata and its fields.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity {

    public EntryEntity(String key, String name) {
        super(key, name);
    }
}

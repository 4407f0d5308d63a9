// Stand-in for the host platform's MainEntity: the header entity of a form's metadata.
package kd.bos.metadata.entity;

public class MainEntity extends Entity {

    public MainEntity(String key, String name) {
        super(key, name);
    }
}

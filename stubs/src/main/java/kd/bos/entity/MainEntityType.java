// Stand-in for the host platform's MainEntityType: the type of a form's main record.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}

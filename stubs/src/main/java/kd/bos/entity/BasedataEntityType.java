// Stand-in for the host platform's BasedataEntityType: a base data type (base data carries a status field too).
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }

}

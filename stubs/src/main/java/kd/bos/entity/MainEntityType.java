// Stand-in for the host platform's MainEntityType: the type of a form's main record.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {

    private String displayName;

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's name as its metadata's "name" gives it (empty when it gives none). */
    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}

// Stand-in for the host platform's EntityMetadataCache: entity types read from the project's form metadata and registered outside types.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.FormMeta;
import kd.bos.standin.Metadata;

public class EntityMetadataCache {

    /** The type of an entity; an entity with no metadata gets an open type. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.entityType(entityNumber);
    }

    /** The permission item an operation of the entity needs: its "id" and "name" (empty when it needs none). */
    public static Map<String, String> getOperationPermItem(String entityNumber, String operateKey) {
        Map<String, String> permItem = new HashMap<>(2);
        FormMeta meta = Metadata.form(entityNumber);
        String permission = meta == null ? null : meta.getOperationPermission(operateKey);
        if (permission != null) {
            permItem.put("id", permission.split(":", 2)[0]);
            permItem.put("name", permission.substring(permission.indexOf(':') + 1));
        }
        return permItem;
    }
}

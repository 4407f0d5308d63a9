// Stand-in for the host platform's EntityMetadataCache: entity types read from the project's form metadata and registered outside types.
package kd.bos.entity;

import kd.bos.standin.Metadata;

public class EntityMetadataCache {

    /** The type of an entity; an entity with no metadata gets an open type. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.entityType(entityNumber);
    }
}

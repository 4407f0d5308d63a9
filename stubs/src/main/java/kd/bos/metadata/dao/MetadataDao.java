// Stand-in for the host platform's MetadataDao: reads a form's entity metadata from the form files and registered types; a form's id is its number here.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.standin.Metadata;

public class MetadataDao {

    public static boolean checkNumber(String number) {
        return Metadata.form(number) != null;
    }

    /** The id of the form with the number, or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return checkNumber(number) ? number : null;
    }

    /** The entity metadata of the form with the id, or null. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return checkNumber(id) ? new EntityMetadata(Metadata.form(id)) : null;
    }
}

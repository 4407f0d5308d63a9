// Stand-in for the host platform's ConvertMetaServiceHelper: this host runs no conversion engine and keeps no link sets.
package kd.bos.servicehelper.botp;

import kd.bos.entity.LinkSetElement;

public class ConvertMetaServiceHelper {

    /** The entity's link set: none in this host. */
    public static LinkSetElement loadLinkSet(String entityNumber) {
        return null;
    }
}

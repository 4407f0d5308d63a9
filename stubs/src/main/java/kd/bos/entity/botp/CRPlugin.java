// Stand-in for the host platform's CRPlugin: a conversion-rule plug-in of a link set.
package kd.bos.entity.botp;

public class CRPlugin {
}

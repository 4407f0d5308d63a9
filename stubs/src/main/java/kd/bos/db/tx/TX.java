// Stand-in for the host platform's TX: opens a transaction over the in-memory store (nested ones join the outer one).
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}

// Stand-in for the host platform's DataEntityBase: the common base of data entities, giving the primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}

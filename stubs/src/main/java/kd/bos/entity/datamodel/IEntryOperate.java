// Stand-in for the host platform's IEntryOperate: row operations on a form's entries.
package kd.bos.entity.datamodel;

public interface IEntryOperate {

    void deleteEntryRows(String entryKey, int[] rowIndexes);
}

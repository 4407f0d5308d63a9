// Stand-in for the host platform's BaseDataCheckRefrence: the options of a reference check, here the entities whose references are ignored.
package kd.bos.basedataref;

import java.util.HashSet;
import java.util.Set;

public class BaseDataCheckRefrence {

    private final Set<String> ignoreRefEntityIds = new HashSet<>();

    /** The entities whose references do not count; callers add to it. */
    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    /** The stand-in's store has no drafts apart: every stored record's reference counts. */
    public void setDraftValidReference(boolean draftValidReference) {
    }
}

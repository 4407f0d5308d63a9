/*
 * Disables stages from the budget and project stage lists. A preset stage refuses with a tip
 * naming it, while the others are stored with enable "0".
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;

/**
 * Disabling stages on the budget and project stage lists.
 */
public class StageListTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    private static String enable(String entity, DynamicObject stage) {
        // Reads the stored record rather than the list row, so the check sees what the disable
        // operation saved.
        return Store.find(entity, stage.getPkValue()).getString("enable");
    }

    @Test
    public void presetBudgetStageCannotBeDisabledOthersCan() {
        DynamicObject design = Host.save("pmbs_budgetstage", "number", "101", "name", "design");
        DynamicObject preset = Host.save("pmbs_budgetstage", "number", BudgetStageEnum.PREINSTALL_4.getValue(), "name", "preset");
        DynamicObject build = Host.save("pmbs_budgetstage", "number", "102", "name", "build");
        ListView list = Host.openList("pmbs_budgetstage");

        list.select(list.rowOf(design.getPkValue()), list.rowOf(preset.getPkValue()));
        list.invokeOperation("disable");
        // A selection that contains the preset stage is refused as a whole, so design stays
        // enabled too.
        assertEquals(Arrays.asList("“preset”类型不可以禁用。"), list.getTips());
        assertEquals("1", enable("pmbs_budgetstage", design));

        list.select(list.rowOf(design.getPkValue()), list.rowOf(build.getPkValue()));
        list.invokeOperation("disable");
        // Disabling design and build adds no tip and leaves preset at "1".
        assertEquals(1, list.getTips().size());
        assertEquals("0", enable("pmbs_budgetstage", design));
        assertEquals("0", enable("pmbs_budgetstage", build));
        assertEquals("1", enable("pmbs_budgetstage", preset));
    }

    @Test
    public void proposalProjectStageCannotBeDisabledOthersCan() {
        DynamicObject proposal = Host.save("pmbs_projectstage", "number", ProjectStageEnum.PROPOSALSTAGE_S.getValue(), "name", "proposal");
        DynamicObject design = Host.save("pmbs_projectstage", "number", "002", "name", "design");
        ListView list = Host.openList("pmbs_projectstage");

        list.select(list.rowOf(proposal.getPkValue()));
        list.invokeOperation("disable");
        // The proposal stage is refused with a tip naming it, and it stays enabled.
        assertEquals(Arrays.asList("“proposal”不可以禁用。"), list.getTips());
        assertEquals("1", enable("pmbs_projectstage", proposal));

        list.select(list.rowOf(design.getPkValue()));
        list.invokeOperation("disable");
        assertEquals("0", enable("pmbs_projectstage", design));
        // Disabling design adds no further tip.
        assertTrue(list.getTips().size() == 1);
    }
}

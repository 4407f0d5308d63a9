/*
 * Checks the cost control parameter form, pmbs_costcontrolparamform. Opening it fills
 * budgetcontrolmode and projectcostcontrol from the pmbs_costcontrolparams records that are keyed
 * by paramname. Its dosave operation writes the edited values back to those records. It also moves
 * every pmbs_prokindctrlsetting record that held the old pair of values onto the new pair. Each
 * test saves its records after a reset, opens the form and then reads the results back from Store.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class CostControlParamsTest {

    private static final String FORM = "pmbs_costcontrolparamform";

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Saves one project-kind control setting holding the given mode and control pair, so a test
     * can later see whether the save moved it.
     */
    private static DynamicObject setting(String mode, String control) {
        return Host.save("pmbs_prokindctrlsetting", "budgetcontrolmode", mode, "projectcostcontrol", control);
    }

    private static String stored(DynamicObject record, String field) {
        // Reloads the record by entity name and primary key, so the assertion sees what the save
        // operation persisted and not the object the test still holds.
        return Store.find(record.getDynamicObjectType().getName(), record.getPkValue()).getString(field);
    }

    @Test
    public void formShowsTheSavedParameters() {
        Host.save("pmbs_costcontrolparams", "paramname", "budgetcontrolmode", "paramvalue", "2");
        Host.save("pmbs_costcontrolparams", "paramname", "projectcostcontrol", "paramvalue", "1");

        FormView form = Host.openForm(FORM);

        assertEquals("2", form.getModel().getValue("budgetcontrolmode"));
        assertEquals("1", form.getModel().getValue("projectcostcontrol"));
    }

    @Test
    public void savingWritesTheParametersAndMovesTheMatchingSettings() {
        DynamicObject mode = Host.save("pmbs_costcontrolparams", "paramname", "budgetcontrolmode", "paramvalue", "1");
        DynamicObject control = Host.save("pmbs_costcontrolparams", "paramname", "projectcostcontrol", "paramvalue", "0");
        // The old pair is mode 1 and control 0, and only matching holds exactly that pair.
        // otherMode differs in its mode and otherControl in its control. After the pair changes to
        // 2 and 1, matching becomes 2/1, otherMode keeps 2/0 and otherControl keeps mode 1.
        DynamicObject matching = setting("1", "0");
        DynamicObject otherMode = setting("2", "0");
        DynamicObject otherControl = setting("1", "1");
        FormView form = Host.openForm(FORM);

        form.setValue("budgetcontrolmode", "2");
        form.setValue("projectcostcontrol", "1");
        form.invokeOperation("dosave");

        assertEquals("2", stored(mode, "paramvalue"));
        assertEquals("1", stored(control, "paramvalue"));
        assertEquals("2", stored(matching, "budgetcontrolmode"));
        assertEquals("1", stored(matching, "projectcostcontrol"));
        assertEquals("2", stored(otherMode, "budgetcontrolmode"));
        assertEquals("0", stored(otherMode, "projectcostcontrol"));
        assertEquals("1", stored(otherControl, "budgetcontrolmode"));
        // A successful save leaves exactly this one message and closes the form.
        assertEquals(Arrays.asList("保存成功。"), form.getMessages());
        assertTrue(form.isClosed());
    }

    @Test
    public void withoutSavedParametersNoSettingMoves() {
        // No parameter records exist, so there is no old pair to match; the setting must keep mode
        // 1.
        DynamicObject untouched = setting("1", "0");
        FormView form = Host.openForm(FORM);

        form.setValue("budgetcontrolmode", "2");
        form.invokeOperation("dosave");

        assertEquals("1", stored(untouched, "budgetcontrolmode"));
        // Saving without existing parameter records creates none, yet the form still closes.
        assertTrue(Store.load("pmbs_costcontrolparams", null, null).isEmpty());
        assertTrue(form.isClosed());
    }
}

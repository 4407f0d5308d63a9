/*
 * Checks that the income and expense template lists and their lookups hide templates whose
 * sourcetype names the other side. It also checks that clicking a name hyperlink opens the
 * template bill read-only in a new tab from a lookup, but for editing from the plain list. Each
 * test starts from the four templates saved in setUp, two of which are strays.
 */
package kd.pmgt.pmbs.formplugin.budget;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/**
 * The income and expense budget template lists and their lookup.
 */
public class BudgetTemplateListTest {

    private DynamicObject inTemplate;
    private DynamicObject outTemplate;

    @Before
    public void setUp() {
        // Clearing the host first keeps records from earlier tests out of the rows compared below.
        Host.reset();
        inTemplate = Host.save("pmbs_inbudgettpl", "number", "I1", "name", "income tpl");
        // This stray is saved under the income entity but marked OUT, so the income list must hide
        // it; O2 below mirrors it for expenses.
        Host.save("pmbs_inbudgettpl", "number", "I2", "name", "stray", "sourcetype", "OUT");
        outTemplate = Host.save("pmbs_outbudgettpl", "number", "O1", "name", "expense tpl");
        Host.save("pmbs_outbudgettpl", "number", "O2", "name", "stray", "sourcetype", "IN");
    }

    /**
     * Keys are collected in row order, so the equality checks also fix the order of the visible
     * rows.
     */
    private static List<Object> pks(ListView list) {
        List<Object> pks = new ArrayList<>();
        list.getRows().forEach(row -> pks.add(row.pk));
        return pks;
    }

    @Test
    public void theListsShowOnlyTemplatesOfTheirSourceType() {
        assertEquals(Arrays.asList(inTemplate.getPkValue()), pks(Host.openList("pmbs_inbudgettpl")));
        assertEquals(Arrays.asList(outTemplate.getPkValue()), pks(Host.openLookup("bos_listf7", "pmbs_outbudgettpl", false)));
    }

    @Test
    public void clickingANameInTheLookupOpensThatTemplateReadOnlyInANewTab() {
        ListView lookup = Host.openLookup("bos_listf7", "pmbs_inbudgettpl", false);
        // Row 0 is I1, because the stray I2 is filtered out.
        lookup.clickHyperLink("name", 0);

        BillShowParameter shown = (BillShowParameter) lookup.getShownForms().get(0);
        assertEquals("pmbs_inbudgettpl", shown.getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        BillView bill = (BillView) lookup.getChildren().get(0);
        assertEquals("income tpl", bill.getModel().getDataEntity().getString("name"));

        // The same click from the plain list must give EDIT status rather than VIEW.
        ListView list = Host.openList("pmbs_inbudgettpl");
        list.clickHyperLink("name", 0);
        assertEquals(OperationStatus.EDIT, list.getShownForms().get(0).getStatus());
    }
}

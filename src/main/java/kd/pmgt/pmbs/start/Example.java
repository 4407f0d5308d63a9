/*
 * The start: plays the host's part once. It seeds two budget stages, opens the budget stage list
 * through the stand-in host, selects the preset stage, runs "disable" as a user would and prints
 * what the list showed.
 */
package kd.pmgt.pmbs.start;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;

public class Example {

    public static void main(String[] args) {
        Host.reset();
        Host.org(100L, "集团", 0L);
        Host.user(1L, "admin", 100L, 100L);
        Host.login(1L, 100L);
        DynamicObject preset = Host.save("pmbs_budgetstage", "number", BudgetStageEnum.PREINSTALL_4.getValue(), "name", "预置阶段");
        Host.save("pmbs_budgetstage", "number", "101", "name", "执行阶段");

        ListView list = Host.openList("pmbs_budgetstage");
        System.out.println("Rows: " + list.getRows().size());
        list.select(list.rowOf(preset.getPkValue()));
        list.invokeOperation("disable");
        System.out.println("Tips: " + list.getTips());
        System.out.println("Preset stage enable: " + Store.find("pmbs_budgetstage", preset.getPkValue()).getString("enable"));
    }
}

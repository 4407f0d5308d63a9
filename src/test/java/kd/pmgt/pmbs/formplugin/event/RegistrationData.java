/*
 * Shared fixture for the registration tests. seed wipes Host and logs in user 1 under org 0, then
 * registers the payment bill's metadata. It saves a ROOT, cloud, application, bill tree of
 * pmbs_structofbill records and three registrations, keeping the nodes in static fields. Those
 * fields are null until seed runs and are replaced on every call, so each test calls seed in setUp
 * before reading them.
 */
package kd.pmgt.pmbs.formplugin.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;

/**
 * Seeds budget control registration: a payment bill of another application (pmct_paymentapply) and the
 * tree inside node / cloud / application / bills, with a project field and a take operation registered for
 * the payment bill and an entry amount for the income bill.
 */
final class RegistrationData {

    static DynamicObject inside;
    static DynamicObject cloud;
    static DynamicObject app;
    static DynamicObject payment;
    static DynamicObject income;

    private RegistrationData() {
    }

    static void seed() {
        Host.reset();
        Host.login(1L, 0L);
        // The fields, entry, operations and captions here are what the field picker's tree and
        // relabelling show.
        Host.register("{\"id\": \"pmct_paymentapply\", \"kind\": \"bill\", \"name\": \"付款申请\", \"fields\": {\"billno\": \"text\", \"project\": \"basedata bd_project\","
                + " \"budgetitem\": \"basedata pmbs_budgetitem\"}, \"entries\": {\"entryentity\": {\"fields\": {\"amount\": \"amount\"}}},"
                + " \"operations\": {\"submit\": \"submit\", \"audit\": \"audit\"},"
                + " \"captions\": {\"billno\": \"单据编号\", \"project\": \"项目\", \"budgetitem\": \"预算项\","
                + " \"entryentity\": \"明细\", \"amount\": \"金额\", \"submit\": \"提交\", \"audit\": \"审核\"}}");
        // Two ROOT records become the two children of the form's tree root.
        inside = Host.save("pmbs_structofbill", "number", "INSIDE_NODE", "name", "内部单据", "billtype", "ROOT");
        Host.save("pmbs_structofbill", "number", "OUTER_NODE", "name", "外部单据", "billtype", "ROOT");
        cloud = Host.save("pmbs_structofbill", "number", "pmgt", "name", "项目云", "billtype", "CLOUD", "parent", inside.getPkValue());
        app = Host.save("pmbs_structofbill", "number", "pmct", "name", "合同管理", "billtype", "APPLICATION", "parent", cloud.getPkValue());
        // Payment bill: controltarget OCCUPY, and fieldtable names the registered metadata.
        payment = Host.save("pmbs_structofbill", "number", "pmct_paymentapply", "name", "付款申请", "billtype", "BILL",
                "parent", app.getPkValue(), "fieldtable", "pmct_paymentapply", "controltarget", "OCCUPY");
        income = Host.save("pmbs_structofbill", "number", "pmct_incomeapply", "name", "收款申请", "billtype", "BILL",
                "parent", app.getPkValue(), "fieldtable", "pmct_incomeapply", "controltarget", "USE");
        // Payment gets a project field and a submit operation; income gets only an entry amount.
        register(payment, "PROJECT", "项目", "project");
        register(payment, "TAKE_OPERATION", "提交", "submit");
        register(income, "AMOUNT", "金额", "entryentity.amount");
    }

    static DynamicObject register(DynamicObject bill, String type, String name, String number) {
        // bizsystemid is always the seeded application, so this needs app set by seed first.
        // fieldtable is copied from the bill node's number.
        return Host.save("pmbs_bgcontrolbizreg", "type", type, "name", name, "number", number, "bizunitid", bill.getPkValue(),
                "bizsystemid", app.getPkValue(), "fieldtable", bill.getString("number"));
    }

    static String id(DynamicObject record) {
        // Primary key as a string, the form used for tree node ids and custom parameters.
        return record.getPkValue().toString();
    }
}

// Stand-in for the host platform's ServiceFactory: the host's services by interface.
package kd.bos.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IWorkflowService;

public class ServiceFactory {

    /** The workflow service reads wf_process records: a business key with one is in a process. */
    public static Object getService(Class<?> type) {
        if (type == IWorkflowService.class) {
            return (IWorkflowService) businessKey -> QueryServiceHelper.exists("wf_process",
                    new QFilter[]{new QFilter("businesskey", "=", businessKey)});
        }
        throw new IllegalArgumentException("No service " + type.getName());
    }
}

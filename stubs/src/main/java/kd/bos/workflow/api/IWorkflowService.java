// Stand-in for the host platform's IWorkflowService: the workflow state of business records.
package kd.bos.workflow.api;

public interface IWorkflowService {

    /** Whether the record with this business key is in a workflow process. */
    boolean inProcess(String businessKey);
}

// Stand-in host's record of a confirm box a form showed, and whom its answer goes to.
package kd.bos.standin;

import java.util.function.Consumer;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;

public class Confirm {

    public final String message;
    public final String detail;
    public final MessageBoxOptions options;
    public final ConfirmCallBackListener listener;
    /** The host's own follow-up, for a box the host showed itself. */
    public final Consumer<MessageBoxResult> hostAction;
    private boolean answered;

    public Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener,
                   Consumer<MessageBoxResult> hostAction) {
        this.message = message;
        this.detail = detail;
        this.options = options;
        this.listener = listener;
        this.hostAction = hostAction;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void markAnswered() {
        answered = true;
    }
}

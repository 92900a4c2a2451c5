// Stand-in for the host platform's operation result: success flag and the error messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final List<String> messages = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The error messages, one per failure. */
    public List<String> getMessages() {
        return messages;
    }

    public String getMessage() {
        return String.join("；", messages);
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}

/*
 * Pairs an integer error code with a message and prints them, along with any extras, in a fixed
 * bracketed form.
 */
package net.vallara.common.utils;

import java.util.Map;

/*
Client should new ErrorInfo with errorCode and errorMessage.
 */
public class ErrorInfo {
    private int errorCode;
    private String errorMessage;
    private Map<String, Object> extras;

    public ErrorInfo(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // For example, code 404 and message "Not found" give ErrorCode:[404] ErrorMessage:[Not
        // found], and each extra then adds a line such as Key:[k]--->[v].
        StringBuilder msg = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", errorCode, errorMessage));
        if (extras != null && !extras.isEmpty()) {
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                msg.append("\n");
                msg.append("Key:[");
                msg.append(entry.getKey());
                msg.append("]--->[");
                msg.append(entry.getValue());
                msg.append("]");
            }
        }
        return msg.toString();
    }
}

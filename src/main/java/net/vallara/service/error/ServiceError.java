/*
 * An error value holding a numeric code and a message, such as code 1 "DataError", which
 * ConnectionManager reports for a malformed response. toString prints the code and message, then
 * one line per extras entry when extras is non-empty.
 */
package net.vallara.service.error;

import java.util.Map;

/**
 * Information about an error which occurred while executing a request.
 */
public class ServiceError {

    private int code;

    private String message;

    private Map<String, Object> extras;

    public ServiceError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For example, code 1 with message "DataError" gives "ErrorCode:[1]
        // ErrorMessage:[DataError]".
        StringBuilder stringBuilder = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", code, message));
        if (extras != null && !extras.isEmpty()) {
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                stringBuilder.append("\nKey:[").append(entry.getKey()).append("]--->[").append(entry.getValue()).append("]");
            }
        }
        return stringBuilder.toString();
    }
}

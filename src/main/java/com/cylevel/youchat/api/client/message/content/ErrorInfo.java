package com.cylevel.youchat.api.client.message.content;

/**
 * Content of an error message: the text shown and the reason the message is pending.
 */
public class ErrorInfo {
    private final String message;
    private final String reason;

    public ErrorInfo(String message, String reason) {
        this.message = message;
        this.reason = reason;
    }

    public String getMessage() {
        return message;
    }

    public String getReason() {
        return reason;
    }
}

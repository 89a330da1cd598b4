package com.sendbird.android;

/**
 * An error of the library, with its numeric code.
 */
public class SendBirdException extends Exception {
    private final int code;

    public SendBirdException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * Wraps another exception. A wrapped SendBirdException keeps its code; any other gets 0.
     */
    public SendBirdException(Exception cause) {
        // The message is the cause's and may be null.
        super(cause.getMessage(), cause);
        // E.g. wrapping a SendBirdException with code 400 keeps 400; wrapping an IOException gives
        // 0.
        this.code = cause instanceof SendBirdException ? ((SendBirdException) cause).code : 0;
    }

    public int getCode() {
        return code;
    }
}

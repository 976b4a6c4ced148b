/*
 * Immutable pair of a numeric code and a message; NO_DATA, with code 1001, is the error the tests
 * expect when there is no ad.
 */
package com.calsator.libs.config;

public class ErrorCode {
    public static final ErrorCode NO_DATA = new ErrorCode(1001, "no ad data");

    private final int code;
    private final String message;

    public ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }
}

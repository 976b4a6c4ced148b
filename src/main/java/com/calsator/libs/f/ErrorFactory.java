/*
 * Builds an ErrorCode from any code and message, for errors other than the predefined NO_DATA.
 */
package com.calsator.libs.f;

import com.calsator.libs.config.ErrorCode;

public class ErrorFactory {
    public static ErrorCode create(int code, String msg) {
        return new ErrorCode(code, msg);
    }
}

/*
 * Holds a consumer answer as two strings, result and message, each read and written through its
 * own accessor with no checks.
 */
package com.brivatec.hpp;

/**
 * The response consumer's answer to a payment: its result code and message.
 */
public class SlResponse {

    private String result;
    private String message;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

// Stand-in for the Realex HPP Android library (not served by any registry reached here):
// the error that the HPP fragment reports when a payment cannot be made.
package com.realexpayments.hpp;

public class HPPError extends Exception {

    public HPPError(String message, String url) {
        this(message, null, url);
    }

    public HPPError(String message, Throwable cause, String url) {
        super(message, cause);
    }
}

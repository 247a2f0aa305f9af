// Stand-in for the Realex HPP Android library (not served by any registry reached here):
// the listener that the HPP fragment reports a payment's outcome to.
package com.realexpayments.hpp;

public interface HPPManagerListener<T> {

    void hppManagerCompletedWithResult(T result);

    void hppManagerFailedWithError(HPPError error);

    void hppManagerCancelled();
}

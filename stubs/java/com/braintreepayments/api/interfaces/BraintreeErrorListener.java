// Stand-in for Braintree's payment SDK (see BraintreeFragment).
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener {
    void onError(Exception error);
}

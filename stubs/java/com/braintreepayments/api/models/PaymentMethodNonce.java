// Stand-in for Braintree's payment SDK (see BraintreeFragment).
package com.braintreepayments.api.models;

/**
 * Concrete here, whereas the SDK's PaymentMethodNonce is abstract.
 */
public class PaymentMethodNonce {

    private final String nonce;

    public PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}

// Stand-in for Braintree's payment SDK (see BraintreeFragment): turns a card into a payment nonce
// without a gateway.
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.UUID;

public class Card {

    /**
     * Answers later on the main thread, as the gateway would: a fresh nonce to the activity's
     * PaymentMethodNonceCreatedListener, or an error to its BraintreeErrorListener when the
     * number, the expiry or the cvv is empty.
     */
    public static void tokenize(final BraintreeFragment fragment, final CardBuilder cardBuilder) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only empty fields fail here; the SDK's gateway also rejects numbers, dates or
                // codes that are invalid.
                if (cardBuilder.isIncomplete()) {
                    ((BraintreeErrorListener) fragment.activity).onError(new Exception("Carte incomplète"));
                } else {
                    ((PaymentMethodNonceCreatedListener) fragment.activity)
                            .onPaymentMethodNonceCreated(new PaymentMethodNonce("nonce-" + UUID.randomUUID()));
                }
            }
        });
    }
}

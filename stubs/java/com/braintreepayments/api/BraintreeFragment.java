// Stand-in for Braintree's payment SDK: the app's payment service is not rebuilt here, so this
// holds only what the app calls. It keeps the activity that the callbacks go back to.
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;

public class BraintreeFragment {

    final Activity activity;

    private BraintreeFragment(Activity activity) {
        this.activity = activity;
    }

    /**
     * authorization is a client token or a tokenization key; an empty one is refused.
     */
    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        // Only null or empty is refused here, while the SDK also rejects any malformed
        // authorization string.
        if (authorization == null || authorization.isEmpty()) {
            throw new InvalidArgumentException("Authorization manquante");
        }
        return new BraintreeFragment(activity);
    }
}

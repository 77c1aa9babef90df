// Stand-in for Braintree's payment SDK (see BraintreeFragment): the card that Card.tokenize reads.
package com.braintreepayments.api.models;

public class CardBuilder {

    private String cardNumber = "", expirationDate = "", cvv = "";

    public CardBuilder cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    public CardBuilder expirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        this.cvv = cvv;
        return this;
    }

    public boolean isIncomplete() {
        return cardNumber.isEmpty() || expirationDate.isEmpty() || cvv.isEmpty();
    }

    public String getResponsePaymentMethodType() {
        return "CreditCard";
    }
}

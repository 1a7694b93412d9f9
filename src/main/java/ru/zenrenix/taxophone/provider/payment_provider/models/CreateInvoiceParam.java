/*
 * Pairs a client id with a top-up amount as an immutable request value; the amount is a double and
 * is not checked for sign or zero.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A request for an invoice that fills up the client's balance by the given amount.
 */
public class CreateInvoiceParam {
    private final long clientId;
    private final double amount;

    public CreateInvoiceParam(long clientId, double amount) {
        this.clientId = clientId;
        this.amount = amount;
    }

    public long getClientId() {
        return clientId;
    }

    public double getAmount() {
        return amount;
    }
}

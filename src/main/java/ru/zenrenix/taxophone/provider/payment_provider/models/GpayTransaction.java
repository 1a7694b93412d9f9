/*
 * Wraps the server's transaction id for a Google Pay payment as one immutable string with a
 * getter.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A Google Pay transaction the company server opened for an order.
 */
public class GpayTransaction {
    private final String transactionId;

    public GpayTransaction(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }
}

/*
 * Holds the kind string of an activated code's reply, stored as given without any check.
 */
package ru.zenrenix.taxophone.provider.promotion_provider.models;

/**
 * The company server's answer to an activated code. The kind tells what the code was:
 * "promo" or "referral".
 */
public class CodeResponse {
    private final String kind;

    public CodeResponse(String kind) {
        this.kind = kind;
    }

    public String getKind() {
        return kind;
    }
}

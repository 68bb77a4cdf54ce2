/*
 * Wraps one response code; isFailure compares it with BillingHelper.RESPONSE_OK, so any other
 * code, a user cancel included, counts as a failure.
 */
package com.dravelor.utils.billing;

/**
 * The billing service's response code for one request; 0 is success, 7 means already owned.
 */
public class BillingResult {

    private final int response;

    BillingResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isFailure() {
        return response != BillingHelper.RESPONSE_OK;
    }
}

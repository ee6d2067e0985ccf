/*
 * Source-only string codes for the payment methods a charge request's method field accepts.
 */
package com.quarenia.api.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ChargeMethod {
    String CASH = "EFE";
    String CHECK = "CHQ";
    String CARD = "TAC";
    String DEBIT = "DAC";
}

/*
 * Source-only string constants naming the target environment, either production or sandbox.
 */
package com.quarenia.api.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Environment {
    public final static String PRODUCTION = "PRODUCTION";
    public final static String SANDBOX = "SANDBOX";
}

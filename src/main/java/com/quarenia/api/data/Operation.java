/*
 * Source-only string constants, each an action name under one shared prefix, for the charge,
 * update check, registration and report operations.
 */
package com.quarenia.api.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Operation {
    String CHARGE = "com.quarenia.micropagos.action.CHARGE";
    String CHECK_UPDATE = "com.quarenia.micropagos.action.CHECK_UPDATE";
    String REGISTRATION = "com.quarenia.micropagos.action.REGISTRATION";
    String REPORT = "com.quarenia.micropagos.action.REPORT";
}

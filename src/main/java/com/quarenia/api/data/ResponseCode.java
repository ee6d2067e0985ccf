/*
 * Source-only response codes of the form AP-nnn: OK is AP-001, and the others report errors,
 * unavailability, format and acknowledgement failures, missing registration, or emulator or rooted
 * devices.
 */
package com.quarenia.api.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ResponseCode {
    String SECURE_ROOT_DEVICE = "AP-008";
    String SECURE_EMULATOR_DEVICE = "AP-007";
    String API_NOT_REGISTERED = "AP-005";
    String OK = "AP-001";
    String FORMAT_ERROR = "AP-004";
    String ACK_FAILURE = "AP-006";
    String SERVICE_UNAVAILABLE = "AP-003";
    String ERROR = "AP-002";
}

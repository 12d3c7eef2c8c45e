/*
 * Chooses the payment token endpoint: getPaymentApiUrl returns the production URL when
 * VTConfig.VT_IsProduction is set, and otherwise the sandbox URL.
 */
package com.jalvotra.hotel.util;

import id.co.veritrans.android.api.VTUtil.VTConfig;

public class Constants {

    public static final String PAYMENT_API = "https://api.veritrans.co.id/v2/token";
    public static final String PAYMENT_API_SANDBOX = "https://api.sandbox.veritrans.co.id/v2/token";

    public static String getPaymentApiUrl() {
        if (VTConfig.VT_IsProduction) {
            return PAYMENT_API;
        } else {
            return PAYMENT_API_SANDBOX;
        }
    }

}

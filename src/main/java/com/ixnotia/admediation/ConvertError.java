/*
 * Maps AdMob load error codes onto the mediation's own DGAdErrorCode, so listeners see one set of
 * errors whichever platform failed.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.android.gms.ads.AdRequest;

/**
 * Converts a platform's error codes to DGAdErrorCode.
 */
public class ConvertError {
    /**
     * AdMob's load error codes; any other code is UNSPECIFIED.
     */
    public static DGAdErrorCode fromAdmob(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return DGAdErrorCode.INTERNAL_ERROR;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                // An invalid request counts as the adapter's configuration error, not as an
                // internal one.
                return DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return DGAdErrorCode.NO_CONNECTION;
            // AdMob's no fill maps to NETWORK_NO_FILL, so NO_FILL never comes out of this method.
            case AdRequest.ERROR_CODE_NO_FILL:
                return DGAdErrorCode.NETWORK_NO_FILL;
            default:
                return DGAdErrorCode.UNSPECIFIED;
        }
    }
}

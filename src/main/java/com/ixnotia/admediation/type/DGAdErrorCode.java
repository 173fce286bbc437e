package com.ixnotia.admediation.type;

/**
 * The errors the adapters report to their listeners.
 */
public enum DGAdErrorCode {
    UNSPECIFIED,
    INTERNAL_ERROR,
    ADAPTER_CONFIGURATION_ERROR,
    NO_CONNECTION,
    NO_FILL,
    NETWORK_NO_FILL,
    NETWORK_INVALID_STATE,
    VIDEO_NOT_AVAILABLE,
    VIDEO_PLAYBACK_ERROR
}

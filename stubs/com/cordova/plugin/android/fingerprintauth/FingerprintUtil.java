/*
 * Stand-in for the fingerprint plug-in's FingerprintUtil, over the platform's FingerprintManager:
 * the plug-in is outside code and the sensor is a device.
 */
package com.cordova.plugin.android.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

public class FingerprintUtil {

    /** True when the device has fingerprint hardware with at least one finger enrolled. */
    public static boolean isFingerprintAuthAvailable(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}

/*
 * Stand-in for the fingerprint plug-in's dialog, over the platform's FingerprintManager: the
 * plug-in is outside code and the sensor is a device. While shown it asks the sensor to
 * authenticate; a recognised finger calls success(), Cancel or a sensor error calls fail(), and
 * an unrecognised finger may try again.
 */
package com.cordova.plugin.android.fingerprintauth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    public interface SecretAuthorize {
        void success();

        void fail();
    }

    private SecretAuthorize callback;
    private CancellationSignal cancellationSignal;

    public void setCallback(SecretAuthorize callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Fingerprint")
                .setMessage("Touch the fingerprint sensor")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.fail();
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        cancellationSignal = new CancellationSignal();
        FingerprintManager manager = getActivity().getSystemService(FingerprintManager.class);
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dismiss();
                callback.success();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (!cancellationSignal.isCanceled()) {
                    dismiss();
                    callback.fail();
                }
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        cancellationSignal.cancel();
    }
}

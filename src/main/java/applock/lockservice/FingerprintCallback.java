/*
 * Callbacks through which a fingerprint authentication attempt reports success with its crypto
 * object, an error, a failure, a help event or a cancellation.
 */
package applock.lockservice;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerprintCallback {
    void onAuthSucceeded(FingerprintManager.CryptoObject cryptoObject);
    
    void onAuthError(int errorCode, String errString);
    
    void onAuthFailed();
    
    void onAuthHelp();
    
    void onAuthCancel();
}

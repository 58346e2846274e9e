/*
 * Wraps one fingerprint authentication at a time. startAuthentication stores the listener, creates
 * a fresh CancellationSignal and starts the scan with this object as the system callback. The
 * callback forwards successes, failed attempts and errors to the listener. cancel() marks the
 * session cancelled, so the error callback it triggers is swallowed.
 */
package applock.master;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

@TargetApi(23)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    public AuthListener listener;
    private boolean cancelled;
    private CancellationSignal cancellationSignal;

    public interface AuthListener {

        void onAuthenticationError(String error);

        void onAuthenticationFailedAttempt();

        void onAuthenticationSuccess();
    }

    /**
     * The context is ignored; nothing is set up until startAuthentication.
     */
    public FingerprintAuthenticator(Context context) {
    }

    /**
     * Supplies a fresh signal and clears the cancelled mark without starting a scan.
     */
    public void reset() {
        cancellationSignal = new CancellationSignal();
        cancelled = false;
    }

    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject, AuthListener listener) {
        this.listener = listener;
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            // Clearing the signal makes a second cancel call a no-op.
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Concatenating with "" turns a null errString into the text "null" instead of throwing.
        // The error that cancel() itself causes is not passed on.
        if (!cancelled) listener.onAuthenticationError("" + errString);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        //not used
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Successes and failed attempts are forwarded even after cancel, unlike errors.
        listener.onAuthenticationSuccess();
    }

    @Override
    public void onAuthenticationFailed() {
        listener.onAuthenticationFailedAttempt();
    }
}

/*
 * Validates server certificate chains, letting the user accept one that the platform rejects. A
 * call first looks in the default shared preferences for a stored "true" keyed by the leaf
 * certificate's serial number; if found, the chain passes at once. Otherwise the platform's
 * default trust manager checks it. On failure, a CertificateErrorDialog is posted to the handler
 * and the calling thread blocks, polling once a second, until the dialog reports an answer. That
 * answer is saved under the same key. The call must run off the handler's thread, since it blocks
 * until the posted dialog has answered.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateTrustManager implements X509TrustManager {
    /**
     * Used both for the shared preferences and as the dialog's context.
     */
    public Context        context;
    /**
     * The error dialog runs on this handler's thread.
     */
    public Handler        handler;

    public CertificateTrustManager(Context context, Handler handler) {
        this.context    = context;
        this.handler    = handler;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

    // The chain is checked against the platform's trusted certificates; the user may accept an invalid one.
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
        SharedPreferences   preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The key is the leaf serial number in decimal; only a stored true skips the checks, so a
        // stored false leads to a new platform check and possibly a new prompt.
        if (preferences.getBoolean(chain[0].getSerialNumber().toString(), false)) {
            return;
        }
        X509TrustManager platformTrustManager = platformTrustManager();
        try {
            platformTrustManager.checkServerTrusted(chain, authType);
        }
        catch (CertificateException e) {
            // One-element arrays let the dialog and its listeners write results that this method
            // can read after the wait.
            final boolean[] done     = { false };
            final boolean[] accepted = { false };

            handler.post(new CertificateErrorDialog(this, done, accepted));

            // Wait for the user input.
            while (!done[0]) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1) {
                    // An interrupt does not end the wait; it is printed and polling resumes.
                    e1.printStackTrace();
                }
            }

            // Store the user answer for future use.
            preferences.edit().putBoolean(chain[0].getSerialNumber().toString(), accepted[0]).apply();

            // The original platform exception is rethrown, so the caller sees the real validation
            // error.
            if (!accepted[0]) {
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No issuer is advertised; the returned array is always empty.
        return new X509Certificate[0];
    }

    /**
     * Passing a null KeyStore makes the factory use the platform's default trust store; the first
     * X509TrustManager it returns is used.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        }
        catch (GeneralSecurityException e) {
            // Algorithm and key-store errors are wrapped so callers only deal with
            // CertificateException.
            throw new CertificateException(e);
        }
        // Reached only when the factory returned no X509TrustManager.
        throw new CertificateException("No X509TrustManager available");
    }

}

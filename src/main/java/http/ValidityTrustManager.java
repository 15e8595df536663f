/*
 * Server-certificate check that HttpConnection installs in the SSLContext of each HTTPS request:
 * it rejects a missing or empty chain, checks each certificate's validity dates, then defers to
 * the platform's default X509 trust manager.
 */
package http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the validity period of the server certificates, then the platform's default trust.
 */
final class ValidityTrustManager implements X509TrustManager {
    final HttpConnection connection;

    ValidityTrustManager(HttpConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null) {
            // A null or empty chain is reported as IllegalArgumentException, not as
            // CertificateException.
            throw new IllegalArgumentException("check Server X509Certificates is null.");
        } else if (chain.length <= 0) {
            throw new IllegalArgumentException("check Server X509Certificates is empty.");
        } else {
            for (X509Certificate certificate : chain) {
                // Throws CertificateExpiredException or CertificateNotYetValidException, measured
                // against the current time, before the default trust check runs.
                certificate.checkValidity();
            }
            defaultTrustManager().checkServerTrusted(chain, authType);
        }
    }

    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            // Initialising with a null KeyStore loads the platform's default trust store; a new
            // factory is built on every check, and the first X509TrustManager it offers is used.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("no default X509TrustManager");
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}

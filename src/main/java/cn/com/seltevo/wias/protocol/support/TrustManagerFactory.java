/*
 * Provides a trust manager that passes every check to the JDK's default X509 trust manager and
 * logs each client or server check at debug level. The default manager is resolved once, when the
 * class loads. X509_MANAGERS wraps the single delegating manager and is shared by
 * SSLContextFactory and engineGetTrustManagers. The init methods keep no state, so the same array
 * comes back whatever key store or parameters are given.
 */
package cn.com.seltevo.wias.protocol.support;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 trust manager factory whose trust manager checks certificates against the platform's default trust store.

 */
public class TrustManagerFactory extends TrustManagerFactorySpi {

    private static final Logger log = LoggerFactory.getLogger(TrustManagerFactory.class);

    /**
     * Resolved during class initialization. A failure there throws IllegalStateException, and the
     * class does not load.
     */
    private static final X509TrustManager DEFAULT = createDefaultTrustManager();

    private static final X509TrustManager X509 = new X509TrustManager() {

        public void checkClientTrusted(final X509Certificate[] x509Certificates, final String authType) throws CertificateException {
            log.debug("Checking client trusted, " + authType);
            DEFAULT.checkClientTrusted(x509Certificates, authType);
        }

        public void checkServerTrusted(final X509Certificate[] x509Certificates, final String authType) throws CertificateException {
            log.debug("Check server trusted, " + authType);
            DEFAULT.checkServerTrusted(x509Certificates, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return DEFAULT.getAcceptedIssuers();
        }
    };

    /**
     * init with a null KeyStore makes the JDK factory use the platform's default trust store. The
     * first X509 manager found is returned.
     */
    private static X509TrustManager createDefaultTrustManager() {
        try {
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory
                    .getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can't create default trust manager.", e);
        }
        throw new IllegalStateException("No X509 trust manager available.");
    }

    /**
     * Declared after X509, so static initialization finds a non-null manager when it builds the
     * array.
     */
    static final TrustManager[] X509_MANAGERS = new TrustManager[]{
            X509
    };

    @Override
    protected void engineInit(KeyStore keyStore) throws KeyStoreException {

    }

    @Override
    protected void engineInit(ManagerFactoryParameters managerFactoryParameters) throws InvalidAlgorithmParameterException {

    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        return X509_MANAGERS;
    }
}

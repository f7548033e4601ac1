/*
 * Builds and caches one TLS SSLContext for the server side and one for the client side.
 * getSSLContext creates each one lazily under the class lock, then returns the same instance on
 * later calls. Both sides load the JKS store that sits next to this class and pass it to
 * createTrustManagers. That method combines the platform trust manager from TrustManagerFactory
 * with one backed by the store. Only the server side also gets key managers from the store. The
 * static block fixes the key manager algorithm when the class loads, before any context is built.
 */
package cn.com.seltevo.wias.protocol.support;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 creates {@link SSLContext}s for server and client side, both using {@link TrustManagerFactory}'s trust managers
 together with the certificates of the bundled key store.

 */
public class SSLContextFactory {

    /**
     * Protocol name passed to SSLContext.getInstance for both contexts.
     */
    private static final String PROTOCOL = "TLS";

    /**
     * Assigned once, in the static block at the end of the class: the
     * ssl.KeyManagerFactory.algorithm security property if it is set, otherwise the platform
     * default.
     */
    private static final String KEY_MANAGER_FACTORY_ALGORITHM;

    /**
     * A relative resource name, so getResourceAsStream looks for it in this class's package
     * directory.
     */
    private static final String IAS_KEYSTORE = "ias.cert";

    /**
     * The same password opens the key store and unlocks its private keys in
     * createServerSSLContext. It is the setting ias.cert.password (a system property), by default
     * that of the bundled key store.
     */
    private static final char[] IAS_PW = System.getProperty("ias.cert.password", "changeme").toCharArray();

    /**
     * Cached contexts, read and written only inside the synchronized blocks of getSSLContext.
     */
    private static SSLContext serverCtx = null;

    private static SSLContext clientCtx = null;

    /**
     * Both branches check and assign under the same class lock, so concurrent first calls build
     * each context once. If the server build fails, the cache stays null and the next call tries
     * again. Any failure, checked or not, surfaces as GeneralSecurityException.
     */
    public static SSLContext getSSLContext(boolean server) throws GeneralSecurityException {
        if (server) {
            synchronized (SSLContextFactory.class) {
                if (serverCtx == null) {
                    try {
                        serverCtx = createServerSSLContext();
                    } catch (Exception e) {
                        throw new GeneralSecurityException("Cant' create server SSL Context.");
                    }
                }
            }
            return serverCtx;
        } else {
            synchronized (SSLContextFactory.class) {
                if (clientCtx == null) {
                    clientCtx = createClientSSLContext();
                }
            }
            return clientCtx;
        }
    }

    private static SSLContext createServerSSLContext() throws GeneralSecurityException, IOException {

        KeyStore ks = loadKeyStore();

        // Set up key manager factory to use our key store
        KeyManagerFactory kmf = KeyManagerFactory
                .getInstance(KEY_MANAGER_FACTORY_ALGORITHM);
        kmf.init(ks, IAS_PW);

        // Initialize the SSLContext to work with our key managers.
        SSLContext ret = SSLContext.getInstance(PROTOCOL);
        // The null SecureRandom leaves the random source to the provider's default.
        ret.init(kmf.getKeyManagers(), createTrustManagers(ks),
                null);
        return ret;
    }

    /**
     * If the resource is absent, in is null and KeyStore.load with a null stream yields an empty
     * store instead of failing. createTrustManagers then falls back to platform trust alone.
     */
    private static KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore
                .getInstance("JKS");
        InputStream in = null;
        try {
            in = SSLContextFactory.class.getResourceAsStream(IAS_KEYSTORE);
            ks.load(in, IAS_PW);
        } finally {
            // Errors while closing are ignored, so they cannot hide a load failure or throw away a
            // store that loaded.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
        return ks;
    }

    /**
     * Returns a single trust manager that accepts a chain when either the platform check or the
     * store check passes. An empty store, or one that yields no X509 manager, returns the shared
     * platform array unchanged.
     */
    private static TrustManager[] createTrustManagers(KeyStore ks) throws GeneralSecurityException {
        if (ks.size() == 0) {
            return TrustManagerFactory.X509_MANAGERS;
        }
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory
                .getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        X509TrustManager found = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        if (found == null) {
            return TrustManagerFactory.X509_MANAGERS;
        }
        final X509TrustManager local = found;
        // Index 0 is the only element of X509_MANAGERS, the logging wrapper around the JDK default
        // manager.
        final X509TrustManager platform = (X509TrustManager) TrustManagerFactory.X509_MANAGERS[0];
        return new TrustManager[]{new X509TrustManager() {

            // The platform check runs first. Only if it rejects does the store check decide, and
            // then its exception is the one that propagates.
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    platform.checkClientTrusted(chain, authType);
                } catch (CertificateException e) {
                    local.checkClientTrusted(chain, authType);
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    platform.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    local.checkServerTrusted(chain, authType);
                }
            }

            // Concatenates platform issuers, then store issuers. With 3 platform and 2 store
            // issuers the result has 5, with the platform ones at indexes 0 to 2.
            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] first = platform.getAcceptedIssuers();
                X509Certificate[] second = local.getAcceptedIssuers();
                X509Certificate[] all = new X509Certificate[first.length + second.length];
                System.arraycopy(first, 0, all, 0, first.length);
                System.arraycopy(second, 0, all, first.length, second.length);
                return all;
            }
        }};
    }

    /**
     * A store that cannot be read falls back to platform trust here. Null key managers leave key
     * selection to the installed providers.
     */
    private static SSLContext createClientSSLContext() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance(PROTOCOL);
        TrustManager[] managers;
        try {
            managers = createTrustManagers(loadKeyStore());
        } catch (IOException e) {
            managers = TrustManagerFactory.X509_MANAGERS;
        }
        context.init(null, managers, null);

        return context;
    }

    static {
        // Runs at class load after the earlier static fields, so the final algorithm field is set
        // before any method can use it.
        String algorithm = Security
                .getProperty("ssl.KeyManagerFactory.algorithm");
        if (algorithm == null) {
            algorithm = KeyManagerFactory.getDefaultAlgorithm();
        }

        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }
}

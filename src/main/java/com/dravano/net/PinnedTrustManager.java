/*
 * X509 trust manager that either defers to the platform's default trust manager or, when the
 * TrustAllSSLConnections setting is false, accepts a server only if a hash of its leaf
 * certificate's to-be-signed bytes matches an entry in AuthCertStore. Client checks and the
 * accepted issuers go to the default manager in every case.
 */
package com.dravano.net;

import android.text.TextUtils;

import com.dravano.config.ConfigurationManager;
import com.dravano.config3.Analytics;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {

    private boolean trustAll;
    private X509TrustManager delegate = null;

    /**
     * trustAll is true when the setting is absent; initialising the factory with a null KeyStore
     * loads the system trust store, and its first manager becomes the delegate.
     */
    public PinnedTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        trustAll = ConfigurationManager.getInstance().getBoolean("PriberioReqAu.TrustAllSSLConnections", true);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        TrustManager[] managers = factory.getTrustManagers();

        if (managers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        this.delegate = (X509TrustManager) managers[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (trustAll) {
            // without pinning, fall back to the system's certificate validation
            delegate.checkServerTrusted(chain, authType);
            return;
        }

        // An empty chain, or a leaf without to-be-signed bytes, is rejected before any hashing.
        if (chain == null || chain.length == 0 || chain[0].getTBSCertificate() == null) {
            throw new CertificateException("an unauthorized SSL communication was caught!");
        }

        byte[] certRaw = chain[0].getTBSCertificate();
        List<String> certificates = AuthCertStore.getInstance().getCertificates();

        boolean valid = false;

        // Passes if any stored entry equals the hash of the leaf's bytes; a failed hash leaves
        // null, which matches no stored entry since entries are non-blank. An empty list rejects
        // every server, while a list never loaded (null) falls back to system validation.
        if (certificates != null) {
            int size = certificates.size();
            for (int i = 0; i < size; i++) {
                String hashed = null;
                try {
                    hashed = Analytics.hash(new String(certRaw));
                } catch (Exception ex) {
                    // empty on purpose
                }

                valid = valid || TextUtils.equals(hashed, certificates.get(i));
            }

            if (!valid) {
                throw new CertificateException("certification is not valid exception");
            }
        } else {
            delegate.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}

/*
 * Wraps the platform's default X509 trust manager, which is built from the system key store
 * because the factory is initialized with a null KeyStore, and delegates every check to it. A
 * server chain of exactly one certificate is first checked for date validity.
 */
package com.netease.yunxin.nos.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class DelegatingTrustManager implements X509TrustManager {
    private X509TrustManager defaultTrustManager = null;

    public DelegatingTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory instance = null;
        // Takes the first trust manager the factory returns and throws NoSuchAlgorithmException
        // when there is none; the cast requires it to be an X509TrustManager.
        instance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        instance.init((KeyStore) null);
        TrustManager[] trustManagers = instance.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        this.defaultTrustManager = (X509TrustManager) trustManagers[0];
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] x509CertificateArr, String str) throws CertificateException {
        this.defaultTrustManager.checkClientTrusted(x509CertificateArr, str);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] x509CertificateArr, String str) throws CertificateException {
        // checkValidity throws an expired or not-yet-valid exception before the delegate sees the
        // chain; longer chains go straight to the delegate.
        if (x509CertificateArr != null && x509CertificateArr.length == 1) {
            x509CertificateArr[0].checkValidity();
        }
        this.defaultTrustManager.checkServerTrusted(x509CertificateArr, str);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return this.defaultTrustManager.getAcceptedIssuers();
    }
}

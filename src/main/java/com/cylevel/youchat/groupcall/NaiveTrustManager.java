/*
 * Checks server certificate chains by delegating to the first trust manager of the platform's
 * default factory, logging the auth type of each check.
 */
package com.cylevel.youchat.groupcall;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class NaiveTrustManager implements X509TrustManager
{
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
        Log.i("NaiveTrustManager", ": authType: " + authType);
    }

    /**
     * The server's chain is checked by the platform's default trust manager, against the trusted
     * certificate authorities.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        Log.i("NaiveTrustManager", ": authType: " + authType);
        try {
            // The factory is rebuilt on every check; initialising it with a null KeyStore selects
            // the system's installed certificate authorities.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Setup failures are wrapped in CertificateException, so callers see a rejected chain
            // rather than a different exception type.
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // An empty array means no accepted issuer list is advertised.
        return new X509Certificate[0];
    }
}

/*
 * Checks that NaiveTrustManager rejects a server presenting a self-signed certificate. The test
 * parses the PEM constant into an X.509 certificate and passes a one-element chain to
 * checkServerTrusted, expecting a CertificateException.
 */
package com.cylevel.youchat.groupcall;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The group call's trust manager refuses a server whose certificate no trusted authority signed.
 */
@RunWith(RobolectricTestRunner.class)
public class NaiveTrustManagerTest {

    /** Self-signed, as a man in the middle would present it. */
    private static final String SELF_SIGNED = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBmzCCAUGgAwIBAgIUKvv+n2gGFOOwKQFlTBkOvCik2+AwCgYIKoZIzj0EAwIw\n"
            + "IjEgMB4GA1UEAwwXY2FsbHMubWVzc2VuZ2VyLmV4YW1wbGUwIBcNMjYxMjE4MDky\n"
            + "OTA3WhgPMjEyNjExMjQwOTI5MDdaMCIxIDAeBgNVBAMMF2NhbGxzLm1lc3Nlbmdl\n"
            + "ci5leGFtcGxlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEKaWunikpHW94B5iF\n"
            + "9HcNABrrhbQQF7V5njcC8eSOAZK148ZTyRRX57EIfqNldPEXmjhnyrnJsa7iFvc3\n"
            + "RdPkr6NTMFEwHQYDVR0OBBYEFIwyG7TnLuyLVUZdlDpqSc0W1a6wMB8GA1UdIwQY\n"
            + "MBaAFIwyG7TnLuyLVUZdlDpqSc0W1a6wMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZI\n"
            + "zj0EAwIDSAAwRQIhAPYvaxCP4/2qlmdUAc741Aw+Pm/wpds17hQ1y3Lnvm7qAiBG\n"
            + "9qbBcNt/iCR+hYFQOJYjHUfRFhbO2Z53DkdywuxnzA==\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * The test passes only if CertificateException escapes the method. Returning normally, or
     * throwing any other exception type, fails it.
     */
    @Test(expected = CertificateException.class)
    public void aSelfSignedServerIsRefused() throws Exception {
        // The PEM text is plain ASCII, so US-ASCII encoding hands the factory its exact bytes.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes("US-ASCII")));

        // The chain holds just the server's own certificate, with no issuer certificate after it.
        new NaiveTrustManager().checkServerTrusted(new X509Certificate[] {certificate}, "ECDHE_ECDSA");
    }
}

package com.cylevel.youchat.groupcall;

import android.util.Log;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class NaiveTrustManager implements X509TrustManager
{
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
        Log.i("NaiveTrustManager", ": authType: " + authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
        Log.i("NaiveTrustManager", ": authType: " + authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}

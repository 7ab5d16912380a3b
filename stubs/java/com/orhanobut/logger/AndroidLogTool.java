/*
 * Stand-in for com.orhanobut.logger.AndroidLogTool (logger 1.12, not served; the served 1.15 keeps
 * its own Android log adapter package-private): the adapter that writes the logger's lines to
 * android.util.Log.
 */
package com.orhanobut.logger;

import android.util.Log;

public class AndroidLogTool implements LogAdapter {

    @Override
    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void v(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void wtf(String tag, String message) {
        Log.wtf(tag, message);
    }
}

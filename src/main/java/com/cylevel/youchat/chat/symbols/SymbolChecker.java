package com.cylevel.youchat.chat.symbols;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.io.UnsupportedEncodingException;

public class SymbolChecker extends View {

    /**
     * UTF-8 encoded key symbol. It is decoded once into cachedSymbol.
     */
    private static byte[] symbolBytes = new byte[]{(byte) 0xf0, (byte) 0x9f, (byte) 0x90, (byte) 0xbc};

    private static String cachedSymbol;

    public static boolean matchesSymbol(String key, String text) {
        if(cachedSymbol == null) {
            try {
                cachedSymbol = new String(symbolBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // A null key never matches. Otherwise the key matches when it equals the symbol, or when
        // it is the symbol followed by exactly one more char.
        return !(key == null || (!key.equals(cachedSymbol) && !(key.length() == cachedSymbol.length() + 1 && key.startsWith(cachedSymbol))));
    }

    public SymbolChecker(Context context) {
        super(context);
    }

    /**
     * Builds the same cached string as matchesSymbol. UTF-8 is always supported, so the catch is
     * not expected to run.
     */
    public static String getKeySymbol() {
        if(cachedSymbol == null) {
            try {
                cachedSymbol = new String(symbolBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("BEAR", "Unsupported encoding", e);
            }
        }

        return cachedSymbol;
    }
}

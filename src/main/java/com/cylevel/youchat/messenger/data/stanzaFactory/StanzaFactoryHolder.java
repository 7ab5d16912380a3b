/*
 * Lazily creates one StanzaFactory on the first getInstance call and returns it on every later
 * call.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

public class StanzaFactoryHolder {

    private static StanzaFactory instance;

    public static StanzaFactory getInstance() {
        if (instance == null)
            instance = new StanzaFactory();
        return instance;
    }
}

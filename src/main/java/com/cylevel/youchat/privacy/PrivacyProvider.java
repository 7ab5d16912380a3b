/*
 * Lazily creates one PrivacyItemStore, one XmppPrivacyHelper and one PrivacyManager built from the
 * other two. All three are cached in static fields shared across the process.
 */
package com.cylevel.youchat.privacy;

public class PrivacyProvider {
    private static PrivacyItemStore itemStore;
    private static XmppPrivacyHelper dataSource;
    private static PrivacyManager component;

    public static PrivacyItemStore provideItemStore(){
        if (itemStore == null){
            itemStore = new PrivacyItemStore();
        }
        return itemStore;
    }

    public static PrivacyManager provideComponent(){
        if(component == null){
            // The manager is wired to the same cached store and helper that the other two methods
            // return.
            component = new PrivacyManager(
                    provideItemStore(),
                    provideDataSource()
            );
        }

        return component;
    }

    public synchronized static XmppPrivacyHelper provideDataSource(){
        if (dataSource == null){
            dataSource = new XmppPrivacyHelper(null);
        }
        return dataSource;
    }
}

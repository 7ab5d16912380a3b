/*
 * Lazily builds CacheDirs once through CacheDirsFactory and reuses that instance afterwards.
 */
package app.storage;

public class CacheDirsHolder {
    private static CacheDirs instance;
    public static CacheDirs getInstance() {
        if(instance == null) instance = new CacheDirsFactory().create();
        return instance;
    }
}

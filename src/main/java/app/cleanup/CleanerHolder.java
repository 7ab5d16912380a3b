/*
 * Lazily creates one ExpiredFileCleaner on first request and returns that same instance
 * afterwards.
 */
package app.cleanup;

public class CleanerHolder {
    private static ExpiredFileCleaner cleaner;

    public static ExpiredFileCleaner getCleaner() {
        if(cleaner == null) cleaner = new ExpiredFileCleaner();
        return cleaner;
    }
}

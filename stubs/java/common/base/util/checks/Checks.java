/*
 * Stand-in for common.base.util.checks.Checks (a helper library with no public coordinate):
 * argument checks.
 */
package common.base.util.checks;

public final class Checks {

    private Checks() {
    }

    /**
     * Returns the reference, or throws NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}

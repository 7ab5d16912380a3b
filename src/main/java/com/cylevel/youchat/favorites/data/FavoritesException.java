/*
 * Checked exception the favorites service throws for failed server calls, failed media duplication
 * or an unknown favorite type.
 */
package com.cylevel.youchat.favorites.data;

public class FavoritesException extends Exception {
    FavoritesException(String message) {
        super(message);
    }

    FavoritesException(Throwable throwable) {
        super(throwable);
    }
}

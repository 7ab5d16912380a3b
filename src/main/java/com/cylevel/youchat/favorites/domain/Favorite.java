/*
 * Common contract every favorite kind meets: identity, sender and date, optional setters for URL,
 * authorization and path, and a snapshot view.
 */
package com.cylevel.youchat.favorites.domain;

import java.util.Date;

public interface Favorite {

    String getId();

    void setUrl(String url);

    Date getDate();

    void setAuthorization(String authorization);

    FavoriteSnapshot toSnapshot();

    void setPath(String path);

    String getFrom();
}

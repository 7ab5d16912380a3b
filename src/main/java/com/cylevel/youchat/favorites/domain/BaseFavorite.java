/*
 * Base for every favorite kind: it holds a random UUID id, the sender passed in as from, and a
 * date. It also gives no-op setters for URL, authorization and path, which subclasses override
 * where their type stores them. The inner BaseSnapshot reads id and from from the outer favorite
 * at call time instead of copying them, and each subclass snapshot extends it. Equality uses only
 * the concrete class and the id.
 */
package com.cylevel.youchat.favorites.domain;

import java.util.Date;
import java.util.UUID;

public abstract class BaseFavorite implements Favorite {

    private String id;
    private String from;
    private Date date;

    public BaseFavorite(String from) {
        id = UUID.randomUUID().toString();
        date = new Date();
        this.from = from;
    }

    public String getId() {
        return id;
    }

    public void setUrl(String url) {

    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setAuthorization(String authorization) {

    }

    /**
     * The returned snapshot reports a null getType, the default from EmptyFavoriteSnapshot, so
     * each concrete favorite overrides this method.
     */
    public FavoriteSnapshot toSnapshot() {
        return new BaseSnapshot();
    }

    public void setPath(String path) {

    }

    public String getFrom() {
        return from;
    }

    public void setId(String id) {
        this.id = id;
    }

    public class BaseSnapshot extends EmptyFavoriteSnapshot {

        protected BaseSnapshot() {
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getFrom() {
            return from;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseFavorite that = (BaseFavorite) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Depends only on id, matching equals, so two favorites rebuilt with the same id, e.g. by
        // FavoriteBuilder.fromSnapshot, hash alike.
        int result = id.hashCode();
        result = 31 * result + 1;
        return result;
    }
}

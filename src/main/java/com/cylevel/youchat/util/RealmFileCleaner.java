package com.cylevel.youchat.util;

import com.cylevel.youchat.message.MessagePart;

import io.realm.Realm;
import io.realm.RealmQuery;

/**
 * Deletes a file only when no MessagePart in this realm still refers to it. The referencing part
 * must be removed or changed first, or the file is kept.
 */
public class RealmFileCleaner {

    public static void deleteIfUnusedLocal( Realm realm, String path ) {
        RealmQuery<MessagePart> query = realm.c( MessagePart.class );
        query.c( "localPath", path );
        if ( query.c() < 1 ) {
            // file is not used anymore
            FileUtils.deleteFileSafely( path );
        }
    }

    public static void deleteIfUnusedThumbnail( Realm realm, String path ) {
        RealmQuery<MessagePart> query = realm.c( MessagePart.class );
        query.c( "thumbnailPath", path );
        if ( query.c() < 1 ) {
            // file is not used anymore
            FileUtils.deleteFileSafely( path );
        }
    }

}

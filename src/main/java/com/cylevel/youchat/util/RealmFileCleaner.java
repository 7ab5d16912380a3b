/*
 * Deletes a stored file only when no MessagePart row in the given open Realm still refers to it,
 * by an exact match on localPath or on thumbnailPath. The two methods differ only in the field
 * they query, and a path kept in the other field does not stop the deletion.
 */
package com.cylevel.youchat.util;

import com.cylevel.youchat.message.MessagePart;

import io.realm.Realm;
import io.realm.RealmQuery;

public class RealmFileCleaner {

    public static void deleteIfUnusedLocal( Realm realm, String path ) {
        RealmQuery<MessagePart> query = realm.where( MessagePart.class );
        query.equalTo( "localPath", path );
        // A count of zero means no row holds this exact path string; a row with the same file
        // under a different spelling of the path does not count.
        if ( query.count() < 1 ) {
            // file is not used anymore
            FileUtils.deleteFileSafely( path );
        }
    }

    public static void deleteIfUnusedThumbnail( Realm realm, String path ) {
        RealmQuery<MessagePart> query = realm.where( MessagePart.class );
        query.equalTo( "thumbnailPath", path );
        if ( query.count() < 1 ) {
            // file is not used anymore
            FileUtils.deleteFileSafely( path );
        }
    }

}

/*
 * Downloads sticker packs as zip archives over HTTP and unpacks them into the app's stickers
 * directory, tracking each pack through a Channel row's priority value in Realm. download reads
 * the stored value, adds the id to pendingIds, stores 1 and queues a Volley GET through OkHttp.
 * The archive is written and unzipped on Volley's network thread, then deliverResponse updates or
 * deletes the Channel on the privacy Realm thread. pendingIds is shared by callers and response
 * threads and every access locks on it. The path getters prefer a stored path over the cache
 * directory.
 */
package com.cylevel.youchat.util;

import android.content.Context;
import android.os.Environment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.cylevel.youchat.App;
import com.cylevel.youchat.message.Channel;
import com.cylevel.youchat.message.MessagePart;
import com.cylevel.youchat.realmthread.ChatRealmThread;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import app.storage.CacheDirsHolder;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StickerManager {

    /**
     * The last URL passed to download; it is kept after that download ends.
     */
    private String currentUrl;
    /**
     * Sticker ids with a download in flight; a later download call for a listed id returns at
     * once.
     */
    private ArrayList<String> pendingIds = new ArrayList<>();
    private final RequestQueue requestQueue;
    /**
     * A Volley HTTP stack that opens its connections through OkHttp's URL factory; a null client
     * is rejected.
     */
    public class OkHttpStack extends HurlStack {
        private final OkUrlFactory client;

        /**
         * @param client {@link OkHttpClient} instance to perform requests.
         */
        public OkHttpStack(OkHttpClient client) {
            if (client == null) {
                throw new NullPointerException("Client must not be null.");
            }
            this.client = new OkUrlFactory(client);
        }

        public OkHttpStack() {
            this(new OkHttpClient());
        }

        @Override
        protected HttpURLConnection createConnection(URL url) {
            return client.open(url);
        }
    }

    /**
     * Created eagerly when the class loads, which builds the request queue and needs App's context
     * by then.
     */
    private static StickerManager INSTANCE = new StickerManager();

    private StickerManager() {
        requestQueue = Volley.newRequestQueue( App.getAppContext(), new OkHttpStack());
        File dir = Environment.getExternalStorageDirectory();
        dir = new File(dir, "YouChat");
        // External-storage folder that isLocalFile tests paths against.
        youChatDir = dir.getAbsolutePath();
    }

    private final String youChatDir;

    /**
     * Requests are tagged with the sticker id in download, so the value passed here must be that
     * id for the cancel to match.
     */
    private void cancelDownload( final String url ) {
        synchronized ( pendingIds ) {
            pendingIds.remove( url );
        }
        requestQueue.cancelAll( new RequestQueue.RequestFilter() {
            @Override
            public boolean apply( Request<?> request ) {
                Object tag = request.getTag();
                return tag != null && url.equals( tag );
            }
        } );
    }

    public static StickerManager getInstance() {
        return INSTANCE;
    }

    public static String getStickersDirectory() {
        return new File( App.getAppContext().getFilesDir(), "stickers" ).getAbsolutePath();
    }


    /**
     * In one transaction on the privacy thread, deletes every Channel whose status is neither 3
     * nor 4, together with its item list.
     */
    private void clearFailedStickers() {
        RealmThreads.getPrivacyThread().executeTransaction( new Realm.Transaction() {
            @Override
            public void execute( Realm realm ) {
                RealmQuery<Channel> query = realm.where( Channel.class );
                query.notEqualTo( "status", 3 );
                query.notEqualTo( "status", 4 );
                for ( Channel channel : query.findAll() ) {
                    channel.getItemsList().deleteAllFromRealm();
                    channel.deleteFromRealm();
                }
            }
        } );
    }

    /**
     * In one transaction on the main Realm thread, sets height back to 0 on each MessagePart whose
     * height is 1.
     */
    private void resetDownloadingStatus() {
        RealmThreads.getMainThread().executeTransaction( new Realm.Transaction() {
            @Override
            public void execute( Realm realm ) {
                RealmQuery<MessagePart> c = realm.where( MessagePart.class );
                c.equalTo( "height", 1 );
                RealmResults<MessagePart> parts = c.findAll();
                for ( int i = 0; i < parts.size(); i++ ) {
                    MessagePart part = parts.get(i);
                    if ( part != null ) {
                        part.setHeight(0);
                    }
                }
            }
        } );
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Returns the stored local path when it is set, and otherwise the cached image path for the
     * part id.
     */
    public String getImagePath( MessagePart part ) {
        if ( !StringUtils.isEmpty( part.getLocalPath() ) ) {
            return part.getLocalPath();
        } else {
            return CacheDirsHolder.getInstance().getCachedImagePath( part.getPartId() );
        }
    }

    public void download( final String stickerId, String url ) {
        synchronized ( pendingIds ) {
            if ( pendingIds.contains( stickerId ) ) {
                return;
            }
        }
        currentUrl = url;
        Channel channel;
        // Takes an unmanaged copy so that the Realm can be closed before the request; an unknown
        // id ends the call here.
        Realm realm = RealmUtil.getStickersRealm();
        try {
            RealmQuery<Channel> c = realm.where( Channel.class );
            c.equalTo( "id", stickerId );
            Channel src = c.findFirst();
            if ( src == null )
                return;
            channel = realm.copyFromRealm( src );
        } finally {
            realm.close();
        }
        int status = channel.getPriorityValue();
        // Values 1, 2 and 3 return without a request. Value 1 is stored just below before the
        // request is queued, so a repeated call returns here.
        switch ( status ) {
            case 1:
            case 2:
            case 3:
                return;
        }
        final String fileName = new File(
                new File( App.getAppContext().getFilesDir(), "temp" ),
                stickerId + ".zip" ).getAbsolutePath();
        // Compares canonical paths, so an id that resolves outside the temp or stickers directory
        // stops the download before any state changes. For example, the id "../x" gives
        // temp/../x.zip, which resolves to filesDir/x.zip, outside temp.
        if ( !isInside( new File( App.getAppContext().getFilesDir(), "temp" ), new File( fileName ) )
                || !isInside( new File( getStickersDirectory() ), new File( getStickersDirectory(), stickerId ) ) ) {
            return;
        }

        synchronized ( pendingIds ) {
            pendingIds.add( stickerId );
        }
        // Persisted before the request is queued, so a later call reads value 1 and returns at the
        // switch.
        RealmUtil.setChannelPriority( stickerId, 1 );
        Request<StatusCode> sr = new Request<StatusCode>( Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError volleyError ) {
                // On a network or HTTP error, the Channel row is deleted and the id leaves
                // pendingIds.
                RealmUtil.deleteChannel( stickerId );
                synchronized ( pendingIds ) {
                    pendingIds.remove( stickerId );
                }
            }
        } ) {

            @Override
            protected Response<StatusCode> parseNetworkResponse( NetworkResponse response ) {
                // Only statuses 200 and 304 are written. Any other status, or an I/O failure,
                // returns a success that wraps the "Failed" code, so deliverResponse handles it
                // rather than the error listener.
                if ( response.statusCode == 200 || response.statusCode == 304 ) {
                    FileOutputStream fos = null;
                    try {
                        Context context = App.getAppContext();
                        File file = new File( context.getFilesDir().getAbsolutePath(), "temp" );
                        file.mkdirs();
                        // Builds the same path as fileName, which is the archive that is unzipped
                        // and then deleted below.
                        String archivePath = file.getAbsolutePath() + "/" + stickerId + ".zip";
                        fos = new FileOutputStream( archivePath );

                        byte[] arrayOfByte = response.data;
                        fos.write( arrayOfByte );

                        // Closed before unzipping so every byte is on disk; the second close in
                        // the finally then has no effect.
                        fos.close();
                        try {
                            File destDir = new File( getStickersDirectory() + "/" + stickerId );
                            FileUtils.unzip( new File( fileName ), destDir );
                        } finally {
                            // The archive is deleted whether unzip succeeds or throws. An unzip
                            // IOException then reaches the catch and produces the "Failed" result.
                            FileUtils.deleteFileSafely( fileName );
                        }
                        return Response.success( StatusCode.defaultCode(), HttpHeaderParser.parseCacheHeaders( response ) );
                    } catch ( IOException e ) {
                        // do nothing
                    } finally {
                        try {
                            if ( fos != null )
                                fos.close();
                        } catch ( IOException e ) {
                            // do nothing
                        }
                    }
                }
                return Response.success( StatusCode.fromString( "Failed" ), null );
            }

            @Override
            protected void deliverResponse( StatusCode movie ) {
                ChatRealmThread thread;
                RealmConsumer realmConsumer;

                // Only code 0 is treated as unpacked; any other code deletes the Channel.
                if ( movie.getCode() == 0 ) {
                    thread = RealmThreads.getPrivacyThread();
                    realmConsumer = new RealmConsumer() {
                        @Override
                        public void accept( Realm realm ) {
                            RealmQuery<Channel> c = realm.where( Channel.class );
                            c.equalTo( "id", stickerId );
                            Channel channel = c.findFirst();
                            if ( channel == null )
                                return;
                            // With no items, value 2 is stored and the id stays in pendingIds, so
                            // further download calls return early until removeDownload runs.
                            if ( channel.getItemsList().size() == 0 ) {
                                RealmUtil.setChannelPriority( realm, stickerId, 2 );
                            } else {
                                RealmUtil.setChannelPriority( realm, stickerId, 3 );
                                synchronized ( pendingIds ) {
                                    pendingIds.remove( stickerId );
                                }
                            }
                        }
                    };
                } else {
                    thread = RealmThreads.getPrivacyThread();
                    realmConsumer = new RealmConsumer() {
                        @Override
                        public void accept( Realm realm ) {
                            synchronized ( pendingIds ) {
                                pendingIds.remove( stickerId );
                            }
                            RealmUtil.deleteChannel( realm, stickerId );
                        }
                    };
                }
                // Either consumer runs later, asynchronously, on the privacy Realm thread.
                thread.postAsync( realmConsumer );
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put( "Authorization", "API_TOKEN_PLACEHOLDER" );
                return headers;
            }
        };
        // The tag lets cancelDownload find this request by sticker id.
        sr.setTag( stickerId );
        requestQueue.add( sr );
    }

    /**
     * True only when file lies strictly below base after ".." and relative parts are resolved.
     * base itself counts as outside, and the trailing separator keeps "stickers2" from matching
     * "stickers". An IOException counts as outside.
     */
    private static boolean isInside( File base, File file ) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith( basePath + File.separator );
        } catch ( IOException e ) {
            return false;
        }
    }

    /**
     * Cancels the request and removes the id from pendingIds. With fromDownload true the stored
     * value returns to 0, which download does not block on; files already unpacked are left in
     * place.
     */
    public void removeDownload( String stickerId, boolean fromDownload ) {
        cancelDownload( stickerId );
        if ( fromDownload ) {
            RealmUtil.setChannelPriority( stickerId, 0 );
        }
    }

    /**
     * A substring test against the YouChat folder path on external storage; null is never local.
     */
    public boolean isLocalFile( String file ) {
        return file != null && file.contains( youChatDir );
    }

    /**
     * Chooses by the part's width value: 1, 2 and 5 return localPath, 3 and 4 return description,
     * and any other value returns null.
     */
    public String getLocalFile( MessagePart part ) {
        int status = part.getWidth();
        switch ( status ) {
            case 1:
            case 2:
            case 5:
                return part.getLocalPath();
            case 3:
            case 4:
                return part.getDescription();
        }
        return null;
    }

    /**
     * Resets the MessagePart values on the main thread first, then cleans Channels on the privacy
     * thread, each in its own transaction.
     */
    public void cleanUpPending() {
        resetDownloadingStatus();
        clearFailedStickers();
    }

    /**
     * Uses the same fallback as getImagePath, but to the cached local path.
     */
    public String getLocalPath( MessagePart part ) {
        if ( !StringUtils.isEmpty( part.getLocalPath() ) ) {
            return part.getLocalPath();
        }
        return CacheDirsHolder.getInstance().getCachedLocalPath( part.getPartId() );
    }

    /**
     * The part's description holds its thumbnail path; when it is empty, the cached thumbnail path
     * for the part id is used.
     */
    public String getThumbPath( MessagePart part ) {
        if ( !StringUtils.isEmpty( part.getDescription() ) ) {
            return part.getDescription();
        } else {
            return CacheDirsHolder.getInstance().getCachedThumbPath( part.getPartId() );
        }
    }
}

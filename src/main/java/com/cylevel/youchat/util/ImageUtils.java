/*
 * Image helpers: sampled decoding, rotation by EXIF orientation, in-place downscaling, GPUImage
 * filtering, small blurred Base64 previews, and the shared Universal Image Loader setup. The
 * static block initializes the global ImageLoader once, when the class loads, and sizes its memory
 * cache from the device memory class; the display options built here are meant for that loader.
 * Resize and filter work walk MAX_SIZES from largest to smallest and drop to a smaller size when
 * decoding runs out of memory. The output format follows the input: PNG stays PNG, and any other
 * input is written as JPEG.
 */
package com.cylevel.youchat.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.jivesoftware.smack.util.stringencoder.Base64;

public class ImageUtils {

    /**
     * Width and height limits for a portrait bounding box, ordered from largest to smallest;
     * callers try them in this order.
     */
    private static final Point[] MAX_SIZES = {
            new Point(1536, 2048),  // 0
            new Point(1152, 1536),  // 1
            new Point(768, 1024),   // 2
            new Point(600, 800),    // 3
    };

    /**
     * Chooses the decoder's sample factor from bounds already read into options, and returns 1
     * when the image already fits. reqWidth and reqHeight must be positive. Example: a 4000x3000
     * image against 1000x1000 gives ratios 3 and 4, so the factor is 3. Then 12,000,000 / 9 is
     * about 1,333,333, which is under the cap of 2,000,000, so 3 is returned. BitmapFactory itself
     * rounds the factor down to a power of two.
     */
    public static int calculateInSampleSize( BitmapFactory.Options options,
                                             int reqWidth, int reqHeight ) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if ( height > reqHeight || width > reqWidth ) {
            // Calculate height and width ratios
            final int heightRatio = Math.round( ( float ) height / ( float ) reqHeight );
            final int widthRatio = Math.round( ( float ) width / ( float ) reqWidth );

            // Choose minimal factor to make image both width and height bigger then request ones
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory of the device.
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Raises the factor until the sampled pixel count is at most twice the requested area.
            while ( totalPixels / ( inSampleSize * inSampleSize ) > totalReqPixelsCap ) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns a new bitmap rotated by the matrix, with filtering on. The source is not recycled
     * here, so the caller owns both bitmaps.
     */
    public static Bitmap rotate( Bitmap bitmap, int degrees ) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate( degrees );

        return Bitmap.createBitmap( bitmap, 0, 0, width, height, mtx, true );
    }

    public static Bitmap decodeSampled( String pathName, int reqWidth, int reqHeight ) {
        return decodeSampledWithConfig( pathName, reqWidth, reqHeight, Bitmap.Config.ARGB_8888 );
    }

    /**
     * Reads the file twice: the first pass gets only the bounds, and the second decodes with the
     * computed factor. Returns null when the file cannot be decoded. config is only a preference
     * passed to the decoder.
     */
    public static Bitmap decodeSampledWithConfig( String pathName, int reqWidth, int reqHeight, Bitmap.Config config ) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( pathName, options );

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize( options, reqWidth, reqHeight );

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile( pathName, options );
    }

    /**
     * EXIF orientation values 6, 8 and 3 map to rotations of 90, 270 and 180 degrees. Any other
     * value, a missing tag or an unreadable file returns the same bitmap unchanged. When the
     * bitmap is rotated, the original is left for the caller to recycle.
     */
    public static Bitmap fixOrientation( String pathName, Bitmap bitmap ) {
        ExifInterface exif;
        try {
            exif = new ExifInterface( pathName );
        } catch ( IOException e ) {
            return bitmap;
        }

        int degrees;

        if ( "6".equals( exif.getAttribute( ExifInterface.TAG_ORIENTATION ) ) ) {
            degrees = 90;
        } else if ( "8".equals( exif.getAttribute( ExifInterface.TAG_ORIENTATION ) ) ) {
            degrees = 270;
        } else if ( "3".equals( exif.getAttribute( ExifInterface.TAG_ORIENTATION ) ) ) {
            degrees = 180;
        } else {
            return bitmap;
        }
        return rotate( bitmap, degrees );
    }

    /**
     * Declared above the static block, so it is built before ImageLoader.init runs.
     */
    private static final DisplayImageOptions DISPLAY_OPTIONS = createDisplayOptions( true );

    static {
        // App's context must already be available when this class first loads.
        Context context = App.getAppContext();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder( context );
        builder.threadPoolSize( 3 );
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator( new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator() );
        // Caps the disk cache at 50 MiB, with files named by the MD5 of the URI. LIFO order starts
        // the most recently queued load first.
        builder.diskCacheSize( 50 * 1024 * 1024 );
        builder.tasksProcessingOrder( QueueProcessingType.LIFO );
        builder.writeDebugLogs();

        ActivityManager am = ( ActivityManager ) context.getSystemService( Context.ACTIVITY_SERVICE );
        int memoryClass = am.getMemoryClass();
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            // When the manifest requests a large heap, the larger memory class is used for the
            // cache size below.
            boolean largeHeap = ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP ) != 0;
            if ( largeHeap ) {
                memoryClass = am.getLargeMemoryClass();
            }
        }
        // A quarter of the per-app heap, in bytes; for example, a memory class of 192 MB gives a
        // 48 MiB cache.
        int cacheSize = 1024 * 1024 * memoryClass / 4;
        builder.memoryCacheSize( cacheSize );

        ImageLoader.getInstance().init( builder.build() );
    }

    public static DisplayImageOptions getDisplayOptions() {
        return DISPLAY_OPTIONS;
    }

    /**
     * Options for images that are kept on disk but not in memory, and scaled to exactly the target
     * view size.
     */
    public static DisplayImageOptions createDisplayOptions( boolean resetViewBeforeLoading ) {
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.resetViewBeforeLoading( resetViewBeforeLoading );
        b.cacheInMemory( false );
        b.cacheOnDisk( true );
        b.imageScaleType( ImageScaleType.EXACTLY );
        return b.build();
    }

    /**
     * Blurs the bitmap before encoding, so the Base64 text holds a blurred PNG. A null input or a
     * failed blur returns null.
     */
    public static String encodeToBase64( Bitmap bitmap ) {
        if ( bitmap == null )
            return null;
        bitmap = BitmapUtils.fastBlur( bitmap, 1f, 2 );
        if ( bitmap == null )
            return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress( Bitmap.CompressFormat.PNG, 100, baos );
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString( imageBytes, 0, imageBytes.length );
    }

    /**
     * The bytes of an inline Base64 preview. Malformed text gives no bytes, which decode to a null
     * bitmap, so a bad preview from a received message clears the view instead of throwing.
     */
    public static byte[] decodeBase64( String base64 ) {
        try {
            return android.util.Base64.decode( base64, android.util.Base64.DEFAULT );
        } catch ( IllegalArgumentException e ) {
            return new byte[0];
        }
    }

    /**
     * Downscales a large image file in place and returns the same path in every case, including
     * when the file cannot be decoded.
     */
    public static String resizeImageFile( String fileName ) {
        Bitmap.CompressFormat format;
        if ( isPng( fileName ) ) {
            format = Bitmap.CompressFormat.PNG;
        } else {
            format = Bitmap.CompressFormat.JPEG;
        }
        Bitmap bitmap = BitmapFactory.decodeFile( fileName );
        if ( bitmap == null )
            return fileName;
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        Bitmap outBmp = null;
        // Only the first entry is tested unless decoding runs out of memory, because the break
        // ends the loop whether or not the image was resized. A 2000x3000 photo is therefore
        // resampled toward 1536x2048, while a 1200x1600 photo is left as it is.
        for ( Point size : MAX_SIZES ) {
            try {
                // Both dimensions must exceed the limit: a 4000x1000 panorama is not resized,
                // since its height of 1000 is under 2048.
                if ( originWidth > size.x && originHeight > size.y ) {
                    outBmp = BitmapUtils.decodeSampledFile( fileName, size.x, size.y, Bitmap.Config.ALPHA_8 );
                    if ( outBmp != null ) {
                        outBmp = fixOrientation( fileName, outBmp );
                    }
                    FileUtils.saveBitmap( outBmp, format, fileName );
                    if ( outBmp != null ) {
                        outBmp.recycle();
                    }
                }
                break;
            } catch ( OutOfMemoryError e ) {
                Log.e( "OOM", "can't resize", e );
            }
        }
        return fileName;
    }

    private static String encodeThumbnail( String path, int size ) {
        Bitmap bitmap = BitmapUtils.decodeFitted( path, size, size, false );
        if ( bitmap == null )
            return null;
        bitmap = BitmapUtils.fastBlur( bitmap, 1f, 2 );
        if ( bitmap == null )
            return null;
        Bitmap.CompressFormat cf;
        if ( isPng( path ) ) {
            cf = Bitmap.CompressFormat.PNG;
        } else {
            cf = Bitmap.CompressFormat.JPEG;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress( cf, 100, baos );
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString( imageBytes, 0, imageBytes.length );
    }

    /**
     * Re-encodes input into output at full resolution after applying the EXIF rotation. Returns
     * false when the input cannot be decoded, and otherwise whatever saveBitmap reports.
     */
    public static boolean compressToFile( String input, String output ) {
        Bitmap.CompressFormat format;
        if ( isPng( input ) ) {
            format = Bitmap.CompressFormat.PNG;
        } else {
            format = Bitmap.CompressFormat.JPEG;
        }
        Bitmap bitmap = BitmapFactory.decodeFile( input );
        if ( bitmap != null ) {
            bitmap = fixOrientation( input, bitmap );
            return FileUtils.saveBitmap( bitmap, format, output );
        }
        return false;

    }

    /**
     * Filters the input scaled to fit each size in turn and stops at the first successful save. An
     * out-of-memory error or a failed save moves on to the next size.
     */
    public static boolean applyFilter( GPUImage gpuImage, String input, String output ) {
        Bitmap.CompressFormat format;
        if ( isPng( input ) ) {
            format = Bitmap.CompressFormat.PNG;
        } else {
            format = Bitmap.CompressFormat.JPEG;
        }
        Bitmap outBmp = null;
        boolean succeed = false;
        boolean triedNone = false;
        for ( Point size : MAX_SIZES ) {
            try {
                Bitmap bitmap = BitmapUtils.decodeFitted( input, size.x, size.y, false );
                if ( bitmap != null ) {
                    outBmp = gpuImage.getBitmapWithFilterApplied( bitmap );
                    succeed = FileUtils.saveBitmap( outBmp, format, output );
                    outBmp.recycle();
                    if ( succeed )
                        break;
                }
            } catch ( OutOfMemoryError e ) {
                Log.e( "OOM", "can't apply filters", e );
            }
            triedNone = true;
        }
        // Because MAX_SIZES is not empty, this equals whether some save succeeded: a success on
        // the first pass breaks before triedNone is set, and every pass that fails sets it.
        return succeed || !triedNone;
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    /**
     * Overwrites the file at this path through compressToFile, which applies the EXIF rotation.
     */
    public static boolean resizeInPlace( String video ) {
        return compressToFile( video, video );
    }

    /**
     * Options for contact images, cached both in memory and on disk, that show the placeholder
     * drawable when the URI is empty.
     */
    public static DisplayImageOptions createContactPlaceholderOptions() {
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.resetViewBeforeLoading( true );
        b.cacheInMemory( true );
        b.cacheOnDisk( true );
        b.imageScaleType( ImageScaleType.EXACTLY );
        b.showImageForEmptyUri( R.drawable.ic_contact_placeholder_image );
        return b.build();
    }

    /**
     * Returns PNG bytes of the picture sampled toward 96x96 and rotated by EXIF, or null when
     * decoding fails. The bitmap is recycled and the stream closed even if compress throws.
     */
    public static byte[] getThumbnailBytes( String pathToPicture ) {
        Bitmap bitmap = decodeSampled( pathToPicture, 96, 96 );
        bitmap = bitmap != null ? fixOrientation( pathToPicture, bitmap ) : null;
        if ( bitmap != null ) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                bitmap.compress( Bitmap.CompressFormat.PNG, 100, outputStream );
                return outputStream.toByteArray();
            } finally {
                try {
                    outputStream.close();
                } catch ( IOException ignore ) {
                }
                bitmap.recycle();
            }
        }
        return null;
    }

    /**
     * A blurred preview that fits a 50-pixel box, Base64-encoded in the input's own format; null
     * on failure.
     */
    public static String createThumbnail( String path ) {
        return encodeThumbnail( path, 50 );
    }

    /**
     * Reads only the header. A missing or undecodable file leaves the mime type null and returns
     * false, so callers fall back to JPEG.
     */
    public static boolean isPng( String path ) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( path, options );
        return options.outMimeType != null && options.outMimeType.equalsIgnoreCase( "image/png" );
    }

    /**
     * Removes the disk entry whose key is exactly prefix, then every memory entry whose key starts
     * with prefix, so each sized variant of one URI is dropped.
     */
    public static void clearCache( String prefix ) {
        ImageUtils.getImageLoader().getDiskCache().remove( prefix );
        com.nostra13.universalimageloader.cache.memory.MemoryCache disk = ImageUtils.getImageLoader().getMemoryCache();
        for ( String file : disk.keys() ) {
            if ( file.startsWith( prefix ) ) {
                disk.remove( file );
            }
        }
    }
}

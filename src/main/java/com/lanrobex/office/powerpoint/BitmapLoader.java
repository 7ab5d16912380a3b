/*
 * Decodes file-backed pictures into Android bitmaps and caches them in a weak-keyed map, keyed by
 * element key and target size. loadBitmap decodes at full size and caches the result under size
 * 0×0. loadScaledBitmap downsamples raster files by a sample size and then scales them to the
 * exact size asked for, while EMF and WMF files are rendered at that size by the metafile decoder.
 * A result is stored only when it is non-null, so a failed decode is retried on the next call.
 */
package com.lanrobex.office.powerpoint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.lanrobex.office.powerpoint.model.ImageSource;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.styles.FilePicture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

public final class BitmapLoader
{
  /**
   * With a WeakHashMap, the collector can drop an entry once its key object is no longer strongly
   * reachable.
   */
  private Map<BitmapCacheKey, Bitmap> cache = new WeakHashMap<BitmapCacheKey, Bitmap>();

  /**
   * Renders the metafile at width×height through the metafile decoder; a missing file gives null,
   * and an opened stream is closed in the finally block, with close errors ignored.
   */
  private static Bitmap decodeVectorImage(String absolutePath, int width,
      int height)
  {
    Bitmap bitmap = null;
    FileInputStream fis = null;
    
    try
    {
      fis = new FileInputStream(new File(absolutePath));
      BitmapFactory.Options options = new BitmapFactory.Options();
      app.wmf.reader.MetafileDecoder decoder = new app.wmf.reader.MetafileDecoder(fis);
      bitmap = decoder.decode(width, height, new app.wmf.reader.MetafileDecoder.OptionsInfo(options));
    }
    catch (FileNotFoundException e)
    {
    }
    finally
    {
      if (fis != null)
      {
        try
        {
          fis.close();
        }
        catch (IOException e)
        {
        }
      }
    }

    return bitmap;
  }

  public final Bitmap loadBitmap(ImageSource source, EntryKey key)
  {
    // Sources that are not FilePicture skip the cache and return null.
    Bitmap bitmap = null;

    if (FilePicture.class.isInstance(source))
    {

      String path = ((FilePicture) source).getFile().getAbsolutePath();

      // Width and height 0 mark the full-size entry; loadScaledBitmap stores only positive sizes,
      // so the two never overwrite each other.
      BitmapCacheKey cacheKey = new BitmapCacheKey();
      cacheKey.elementKey = key;
      cacheKey.width = 0f;
      cacheKey.height = 0f;

      bitmap = this.cache.get(cacheKey);
      if (bitmap == null)
      {
        try
        {

          // Every raster type, UNKNOW included, goes through BitmapFactory; a null decode returns
          // uncached.
          switch (source.getType())
          {
          case BMP:
          case GIF:
          case JPG:
          case PNG:
          case UNKNOW:
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null)
            {
              this.cache.put(cacheKey, bitmap);
              return bitmap;
            }
            return bitmap;
          case EMF:
          case WMF:
            if (FilePicture.class.isInstance(source))
            {
              bitmap = decodeVectorImage(path, 0, 0);
            }
            if (bitmap != null)
            {
              this.cache.put(cacheKey, bitmap);
              return bitmap;
            }
            return bitmap;
          default:
            return bitmap;
          }

        }
        catch (OutOfMemoryError e)
        {
          // An out-of-memory error is printed and swallowed, so the caller gets null instead of an
          // error.
          e.printStackTrace();
        }

      }
    }

    return bitmap;

  }

  public final Bitmap loadScaledBitmap(ImageSource source, EntryKey key,
      int width, int height)
  {
    Bitmap bitmap = null;

    BitmapCacheKey cacheKey = new BitmapCacheKey();
    cacheKey.elementKey = key;
    cacheKey.width = width;
    cacheKey.height = height;
    bitmap = this.cache.get(cacheKey);
    // The cache is checked for any size, but decoding runs only when width and height are both
    // positive; otherwise a miss returns null.
    if ((bitmap == null) && (width > 0) && (height > 0))
    {
      try {
			switch (source.getType()) {
			case BMP:
			case GIF:
			case JPG:
			case PNG:
			case UNKNOW:
				String path;
				if (FilePicture.class.isInstance(source)) {
					path = ((FilePicture) source).getFile().getAbsolutePath();

					bitmap = null;
					Options trueOptions;
					Options options = new Options();
					options.inJustDecodeBounds = true;

					// Only reads the bounds; no bitmap is returned here.
					bitmap = BitmapFactory.decodeFile(path, options);
					// A file that BitmapFactory cannot read reports non-positive bounds, and the
					// method returns null.
					if ((options.outHeight <= 0) || (options.outWidth <= 0))
						return bitmap;

					options.inJustDecodeBounds = false;
					options.inSampleSize = 2;
					// Picks the sample size before the first one that shrinks either side to the
					// target or below. For a 1000×800 image and a 300×300 target, 2 gives 500×400,
					// which passes, and 3 gives 333×266, which fails, so the result is 2. If even
					// 2 fails, the result is 1.
					while ((options.outWidth / options.inSampleSize > width)
							&& (options.outHeight / options.inSampleSize > height)) {
						options.inSampleSize += 1;
					}
					options.inSampleSize -= 1;
					trueOptions = options;
					bitmap = BitmapFactory.decodeFile(path, trueOptions);
				}
				if (bitmap != null) {
					// The image is always stretched to exactly width×height, whatever its aspect
					// ratio, and no filtering is applied.
					bitmap = Bitmap.createScaledBitmap(bitmap, width,
							height, false);
					this.cache.put(cacheKey, bitmap);
				}
				return bitmap;

			case EMF:
			case WMF:
				// A metafile type whose source is not a FilePicture yields null.
				if (!FilePicture.class.isInstance(source))
					return bitmap;

				FilePicture filePic = (FilePicture) source;
				bitmap = decodeVectorImage(filePic.getFile().getAbsolutePath(), width, height);
				if (bitmap != null) {
					this.cache.put(cacheKey, bitmap);
				}
				return bitmap;
			default:
				return bitmap;
			}
      } catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
    }
    return bitmap;
  }

  public final void clearCache()
  {
    this.cache.clear();
  }
}

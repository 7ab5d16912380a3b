/*
 * Turns an image file into a JPEG in the app's image cache directory. It first decodes the image
 * downsampled by a power of two, then re-encodes at falling quality until the file is at most
 * 1,000,000 bytes or quality reaches 5. compress() repoints sourcePath at its own output, so
 * writeLowerQuality() re-reads and overwrites that file on each pass. After one compress() call,
 * the instance refers to the output rather than the original.
 */
package com.cylevel.youchat.view.compression;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.storage.CacheDirsHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ImageCompressor {

    private static final String logTag = "a";

    private String sourcePath;

    private int quality = 100;

    public ImageCompressor(String sourcePath){
        this.sourcePath = sourcePath;
    }

    private Bitmap decodeScaled() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, bounds);

        // Doubles the sample size while both sides still meet their targets. The long side is
        // compared with 1080, and the short side with a target scaled by the long side divided by
        // 1080 in whole numbers. A picture 3000 wide by 4000 high gives a divisor of 3 and a
        // target of 1000, so the loop passes at 1 and 2 and stops at 4, decoding about 750 by
        // 1000. Under 1080 on the long side the divisor is 0, the float quotient is infinite and
        // casts to Integer.MAX_VALUE, so sampleSize stays 1.
        int sampleSize = 1;
        if (bounds.outHeight >= bounds.outWidth) {
            int dw = 1080;
            int dh = (int) ((float) bounds.outWidth / (bounds.outHeight / 1080));
            while(bounds.outHeight / sampleSize >= dw && bounds.outWidth / sampleSize >= dh){
                sampleSize *= 2;
            }
        } else {
            int dw = 1080;
            int dh = (int) ((float) bounds.outHeight / (bounds.outWidth / 1080));
            while(bounds.outWidth / sampleSize >= dw && bounds.outHeight / sampleSize >= dh) {
                sampleSize *= 2;
            }
        }
        // decode bitmap with inSampleSize set
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        return BitmapFactory.decodeFile(sourcePath, options);
    }


    public File compress() throws IOException{


        String destinationDir = CacheDirsHolder.getInstance().getImagesDirPath();

        File dir = new File(destinationDir);
        if(!dir.exists()){
            dir.mkdirs();
        }

        Bitmap bitmap = decodeScaled();
        if (bitmap == null) {
            throw new IOException("Cannot decode source image");
        }
        // A random UUID name keeps each call from overwriting earlier output.
        File compressedFile =  new File(dir, UUID.randomUUID().toString() + ".jpg");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        } catch (Exception e) {
            Log.e(logTag,"getCompressed: ", e);
        }
        FileOutputStream fo = new FileOutputStream(compressedFile);
        fo.write(bos.toByteArray());
        fo.flush();
        fo.close();

        // From here on sourcePath names the compressed file, which is what writeLowerQuality
        // decodes and rewrites.
        sourcePath = compressedFile.getPath();

        // lower the JPEG quality step by step until the file is under 1 MB
        while(compressedFile.length() > 1000000L && quality > 5){
            // Quality goes 95, 90 and so on down to 5, so there are at most 19 extra passes; each
            // pass decodes the previous JPEG rather than the original.
            quality -= 5;
            compressedFile = writeLowerQuality();
        }
        return compressedFile;
    }

    private File writeLowerQuality() throws IOException{

        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
        File sourceImage =  new File(sourcePath);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        } catch (Exception e) {
            Log.e(logTag,"getLowerQuality: ", e);
        }
        FileOutputStream fo = new FileOutputStream(sourceImage);
        fo.write(bos.toByteArray());
        fo.flush();
        fo.close();
        return sourceImage;
    }


}

/*
 * Builds the CacheDirs paths: a YouChat folder under shared external storage, a tmp-images folder
 * under the app cache dir, and the app's private files dir. storageRoot chooses the external base
 * from the running platform level, and the builder collects the three absolute paths.
 */
package app.storage;

import android.os.Build;
import android.os.Environment;

import com.cylevel.youchat.App;

import java.io.File;

class CacheDirsFactory {

    CacheDirs create() {
        String publicDir = new File(storageRoot(), "YouChat").getAbsolutePath();
        String tmpCache = new File(App.getAppContext().getCacheDir(), "tmp-images").getAbsolutePath();
        String dataDir = App.getAppContext().getFilesDir().getAbsolutePath();

        CacheDirs.CacheDirsBuilder builder = new CacheDirs.CacheDirsBuilder();
        builder.externalDir(publicDir);
        builder.tempImagesDir(tmpCache);
        builder.filesDir(dataDir);
        return builder.build();
    }
    
    File storageRoot() {
        // From Android 11 (API R) on, the public Documents directory is used; older versions use
        // the root of external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        } else {
            return Environment.getExternalStorageDirectory();
        }
    }

}

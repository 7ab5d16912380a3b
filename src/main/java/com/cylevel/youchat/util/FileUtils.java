/*
 * Static file helpers for the app: building shareable URIs, copying streams, URIs and files,
 * moving, renaming and deleting, unzipping, saving bitmaps and notifying the media scanner. Copy
 * helpers return the resulting path, or null on failure, and log the I/O errors instead of
 * throwing them. Deletions through deleteFileSafely are followed by a media scan so the media
 * store drops the removed file.
 */
package com.cylevel.youchat.util;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.cylevel.youchat.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

	private static final String logTag = "m";

	public static Uri getUriForFile(File file) {
		// From API 24 a content URI from FileProvider is used; it throws IllegalArgumentException
		// for a file outside the paths configured for that authority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return FileProvider.getUriForFile(
					App.getAppContext(),
					"com.cylevel.youchat.provider",
					file);
		} else {
			return Uri.fromFile(file);
		}
	}

	@Nullable
	public static String copyUriToFile(@Nullable Uri uri, String path) {
		if (uri == null)
			return null;

		InputStream in;
		try {
			in = App.getAppContext().getContentResolver().openInputStream(uri);
			if (in != null) {
				File file = new File(path);
				// An existing target is reused without comparing contents, and the stream is
				// closed here because no copy takes ownership of it.
				if (file.exists()) {
					in.close();
					return path;

				}

				// The copy closes the stream itself.
				return copyStreamToFile(in, path);
			}
		} catch (IOException e) {
			// Ignore
		}

		return null;
	}

	/**
	 * Copies input stream to given file path
	 * @param input - Input stream
	 * @param path - Path of a file to which stream has to copy to
	 * @return - actual path of copied file
	 */
	@Nullable
	public static String copyStreamToFile(InputStream input, String path) {
		try {
			// A limit of 0 skips the size check, so the limit exception is never raised on this
			// path.
			return copyStreamToFileWithLimit(input, path, 0);
		} catch (FileSizeLimitException e) {
			Log.e(logTag, "copyFile: file size too big. ", e);
			return null;
		}
	}

	/**
	 * Copies input stream to given file path
	 * @param input - Input stream
	 * @param path - Path of a file to which stream has to copy to
	 * @return - actual path of copied file
	 */
	@Nullable
	public static String copyStreamToFileWithLimit(InputStream input, String path, int maxSize) throws FileSizeLimitException {
		OutputStream out = null;
		File file;
		try {
			file = new File(path);
			out = new FileOutputStream(file);
			// Data moves in 8 KB chunks, and the limit is checked after each write, so bytes past
			// the limit are already on disk. With maxSize 10000, the second chunk brings the total
			// to 16384 and throws with 16384 bytes written.
			byte[] buffer = new byte[8192];
			int length;
			int currentSize = 0;
			while ((length = input.read(buffer)) != -1) {
				out.write(buffer, 0, length);
				if (maxSize > 0) {
					currentSize += length;
					if (currentSize > maxSize)
						throw new FileSizeLimitException();
				}
			}
			out.flush();
		} catch (FileNotFoundException e) {
			Log.e(logTag, "copyFile: file not found. ", e);
			return null;
		} catch (IOException e) {
			Log.e(logTag, "copyFile: input/output exception. ", e);
			return null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(logTag, "copyFile: unable to close uotput stream. ", e);
			}

			try {
				// The input is always closed here, so callers must not read it again.
				input.close();
			} catch (IOException e) {
				Log.e(logTag, "copyFile: unable to close input stream. ", e);
			}
		}

		return path;
	}

	/**
	 * Copies src file to dst file.
	 * If the dst file does not exist, it is created
	 */
	@Nullable
	public static String copyFile(final String src, final String dst){
		try	{

			if(StringUtils.isEmpty(src))
				return null;
			
			final File sourceFile = new File(src);
			final File destinationFile = new File(dst);

			// Check if file does not moved/copied to it self
			File destinationDir = destinationFile.getParentFile();
			// This is a substring test: src "/a/b/x.jpg" with dst "/a/y.jpg" gives the directory
			// "/a", which appears in the source path, so "/a/b/x.jpg" is returned and nothing is
			// copied.
			if (destinationDir != null && sourceFile.getAbsolutePath().contains(destinationDir.getAbsolutePath()))
				return sourceFile.getAbsolutePath();

			if (destinationDir != null && ! destinationDir.exists() && ! destinationDir.mkdirs())
				return null;

			FileChannel inChannel = new FileInputStream(sourceFile).getChannel();
			FileChannel outChannel;
			try {
				// If the destination cannot be opened, the already opened source channel is closed
				// before the error goes to the outer catch, which returns null.
				outChannel = new FileOutputStream(destinationFile).getChannel();
			} catch (IOException e) {
				inChannel.close();
				throw e;
			}

			try	{
				// The whole file is sent in one transferTo call starting at offset 0.
				inChannel.transferTo(0, inChannel.size(), outChannel);
			}

			finally	{
				inChannel.close();
				outChannel.close();
			}

			return destinationFile.getAbsolutePath();
		} catch (IOException e) {
			Log.e(logTag, "copyFile: input/output exception. ", e);
		}

		return null;
	}

	/**
	 * Extract zip file to a directory
	 */
	public static void unzip(File zipFile, File targetDirectory) throws IOException {
		ZipInputStream zis = new ZipInputStream(
				new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry ze;
			int count;
			byte[] buffer = new byte[8192];
			// Canonical paths resolve ".." and symbolic links, so the prefix test below compares
			// real locations.
			String targetPath = targetDirectory.getCanonicalPath();
			while ((ze = zis.getNextEntry()) != null) {
				File file = new File(targetDirectory, ze.getName());
				// Reject entries that would be written outside the target directory
				String filePath = file.getCanonicalPath();
				if (! filePath.equals(targetPath) && ! filePath.startsWith(targetPath + File.separator))
					throw new IOException("Zip entry outside of target directory: " + ze.getName());
				// A file entry also gets its parent created, so files may come before their
				// directory entries in the archive.
				File dir = ze.isDirectory() ? file : file.getParentFile();
				if (dir != null && ! dir.isDirectory() && ! dir.mkdirs())
					throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());

				if (ze.isDirectory())
					continue;

				// An existing file at that path is overwritten; an exception stops the extraction
				// and leaves earlier entries on disk.
				FileOutputStream fout = new FileOutputStream(file);
				try {
					while ((count = zis.read(buffer)) != -1)
						fout.write(buffer, 0, count);
				} finally {
					fout.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	public static void scanMediaFiles(String[] paths) {
		// Passing null MIME types lets the scanner infer the type from each file's extension; the
		// completion callback does nothing.
		MediaScannerConnection.scanFile(App.getAppContext(), paths, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
					}
				});
	}

	public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat type, String path){
		if(bitmap==null)
			return false;

		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(path));
			bitmap.compress(type, 100, os);
			return true;
		} catch (FileNotFoundException e) {
			Log.e(logTag, "saveBitmap: file not found. ", e);
		}finally {
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.e(logTag, "saveBitmap: could not close output stream. ", e);
				}
			}
		}

		return false;
	}

	public static boolean deleteFile(String path){
		File file = new File(path);
		// Directories and missing paths return false without touching the disk.
		if (file.exists() && ! file.isDirectory()) {
			return file.delete();
		}

		return false;
	}

	public static boolean deleteFileSafely(String path){
		// Only paths that StickerManager.isLocalFile accepts are deleted, and the media scan runs
		// only after a successful delete.
		if (StickerManager.getInstance().isLocalFile(path)){
			boolean result = deleteFile(path);
			if (result)
				scanMediaFile(path);
			return result;
		}

		return false;
	}

	/**
	 * Unlike copyFile, this has no same-directory shortcut and no empty-path check, and it returns
	 * only success or failure.
	 */
	public static boolean copyFileForced(final String src, final String dst) {
		try	{
			final File sourceFile = new File(src);
			final File destinationFile = new File(dst);

			File destinationDir = destinationFile.getParentFile();
			if (destinationDir == null)
				return false;

			if (! destinationDir.exists() && ! destinationDir.mkdirs())
				return false;

			FileChannel inChannel = new FileInputStream(sourceFile).getChannel();
			FileChannel outChannel;
			try {
				outChannel = new FileOutputStream(destinationFile).getChannel();
			} catch (IOException e) {
				inChannel.close();
				throw e;
			}

			try	{
				inChannel.transferTo(0, inChannel.size(), outChannel);
			}

			finally	{
				inChannel.close();
				outChannel.close();
			}

			return true;
		} catch (IOException e) {
			Log.e(logTag, "copyFileForced: input/output exception. ", e);
		}

		return false;
	}

	@Nullable
	public static String moveFile(String src, String dst) {
		if (src.equals(dst))
			return src;

		File destinationDir = new File(dst).getParentFile();
		// This uses the same substring test as copyFile, so a source anywhere under the
		// destination's directory is returned as is.
		if (destinationDir != null && src.contains(destinationDir.getAbsolutePath()))
			return src;

		// File.renameTo does not copy data, so it returns false when the move cannot be done as a
		// rename, and null is returned.
		return new File(src).renameTo(new File(dst)) ? dst : null;
	}

	/**
	 * Let media scanner know that a new file has been saved
	 */
	public static void scanMediaFile(String path) {
		scanMediaFiles(new String[] { path });
	}

	/**
	 * Rename file
	 * @return new file path
	 */
	@Nullable
	public static String renameFile(String src, String dest) {
		if (src.equals(dest))
			return src;

		return new File(src).renameTo(new File(dest)) ? dest : null;
	}

}

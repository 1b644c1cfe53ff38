/*
 * Makes thumbnail bitmaps for local video files as an Ion loader. loadBitmap filters by uri prefix
 * and media type, queues the decode on Ion's bitmap executor and returns the future at once. The
 * queued task chooses ThumbnailUtils or createVideoThumbnail according to mustUseThumbnailUtils
 * and the API level. It shrinks frames much larger than requested and completes the future with a
 * BitmapInfo or an exception. The future is the only state the caller and the task share, and the
 * task checks it for cancellation before decoding.
 */
package com.d.b.g;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import com.koushikdutta.ion.ResponseServedFrom;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.koushikdutta.ion.loader.MediaFile;
import com.koushikdutta.ion.loader.SimpleLoader;

import java.io.File;
import java.net.URI;

/**
 * Hands back a holder that is completed later on a background executor, or null when the uri is
 * not a local video file.
 */
public class VideoLoader extends SimpleLoader {
	/**
	 * Reads a single frame through MediaMetadataRetriever and lets the retriever pick which frame.
	 * A null frame passes straight through to loadBitmap, which treats it as a failure. loadBitmap
	 * calls this only at API 10 or above.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public static Bitmap createVideoThumbnail(String s) {
		MediaMetadataRetriever mediametadataretriever = new MediaMetadataRetriever();
        try {
		    mediametadataretriever.setDataSource(s);
		    return mediametadataretriever.getFrameAtTime();
        }
        finally {
            // A failure while releasing is swallowed, so it cannot replace the returned frame or
            // an exception from setDataSource or getFrameAtTime.
            try {
                mediametadataretriever.release();
            }
            catch (Exception e) { }
        }
	}

    /**
     * The manufacturer string is lower-cased before the match, so the check does not depend on
     * capitals.
     */
    static boolean mustUseThumbnailUtils() {
        return Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

	@Override
	public Future<BitmapInfo> loadBitmap(Context context, final Ion loader, final String key, final String uri, final int width, final int height, boolean flag) {
		// Only uris starting with "file" go on. The media type is then worked out from the uri
		// text, and an unknown or non-video type also gives null.
		if (!uri.startsWith("file"))
			return null;
		final MediaFile.MediaFileType fileType = MediaFile.getFileType(uri);
		if (fileType == null)
			return null;
		if (!MediaFile.isVideoFileType(fileType.fileType))
			return null;
		// The caller gets the holder before any work runs and must wait on it; the executor thread
		// completes it.
		final SimpleFuture<BitmapInfo> holder = new SimpleFuture<BitmapInfo>();
		Ion.getBitmapLoadExecutorService().execute(new Runnable() {
			public void run() {

				File file = new File(URI.create(uri));

				// Checked before decoding, so a request cancelled while queued skips the frame
				// extraction.
				if (holder.isCancelled())
					return;
				
				try {
					Bitmap bitmap;
					// Samsung devices and API levels below 10 use ThumbnailUtils,
					// all others read the frame through MediaMetadataRetriever.
					if (mustUseThumbnailUtils() || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
						bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
					else
						bitmap = createVideoThumbnail(file.getAbsolutePath());

					// A missing frame reaches the holder as a failure rather than as a BitmapInfo
					// holding null.
					if (bitmap == null)
						throw new Exception("video bitmap failed to load");

					// Keeps the original frame size before any scaling.
					Point point = new Point(bitmap.getWidth(), bitmap.getHeight());
					// if the image is more than twice the requested size, shrink it down
					if (bitmap.getWidth() > width * 2 && bitmap.getHeight() > height * 2) {
						// Example: a 640x480 frame requested at 100x100 is over 200 on both sides,
						// so scale = min(100/640, 100/480) = 0.156 and the result is 100x75.
						float scale = Math.min((float)width / (float)bitmap.getWidth(), (float)height / (float)bitmap.getHeight());
						// A zero scale would give a zero-sized bitmap, which createScaledBitmap
						// rejects.
						if (scale != 0) {
							bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), true);
						}
					}
					// The BitmapInfo gets the possibly scaled bitmap, the unscaled size in point,
					// and the mime type from the file-type lookup.
					BitmapInfo loaded = new BitmapInfo(key, fileType.mimeType, bitmap, point);
					loaded.servedFrom = ResponseServedFrom.LOADED_FROM_CACHE;
					
					holder.setComplete(loaded);
				}
				catch (OutOfMemoryError e) {
					// OutOfMemoryError is an Error, not an Exception, so it is wrapped to reach
					// the holder as an ordinary failure.
					holder.setComplete(new Exception(e));
				}
				catch (Exception ex) {
					holder.setComplete(ex);
				}
			}
		});
		return holder;
	}

}

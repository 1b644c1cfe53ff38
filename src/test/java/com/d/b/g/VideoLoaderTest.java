/*
 * Checks VideoLoader.loadBitmap under Robolectric. The shadowed MediaMetadataRetriever supplies a
 * frame for a file path, and the returned future yields the bitmap, its original size and its mime
 * type. URIs that are not file URIs of a known video type return null instead of a future.
 */
package com.d.b.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.bitmap.BitmapInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class VideoLoaderTest {

    final Context context = RuntimeEnvironment.getApplication();

    /** Loads, asking for 100 x 100, the video at path whose frame has the given size. */
    Future<BitmapInfo> load(String path, int frameWidth, int frameHeight) {
        // The frame is registered for that path under time 1, and the loader's frame lookup reads
        // it through the shadow.
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888));
        return new VideoLoader().loadBitmap(context, null, "key", "file://" + path, 100, 100, false);
    }

    @Test
    public void videoFileGivesItsFrameShrunkWhenMoreThanTwiceTheAskedSize() throws Exception {
        // A 400 x 300 frame is more than twice the asked 100 x 100, so it shrinks to 100 x 75,
        // which keeps the 4:3 ratio, while originalSize still reports 400 x 300.
        BitmapInfo large = load("/videos/large.mp4", 400, 300).get();
        assertEquals(100, large.bitmap.getWidth());
        assertEquals(75, large.bitmap.getHeight());
        assertEquals(new Point(400, 300), large.originalSize);
        assertEquals("video/mp4", large.mimeType);

        // Here the width is exactly twice the asked 100, and the frame comes back at full size.
        BitmapInfo twice = load("/videos/twice.mp4", 200, 300).get();
        assertEquals(200, twice.bitmap.getWidth());
        assertEquals(300, twice.bitmap.getHeight());
    }

    @Test
    public void uriThatIsNotALocalVideoGivesNull() {
        // An http URI, a non-video file and an unknown extension each return null at once.
        assertNull(new VideoLoader().loadBitmap(context, null, "key", "http://localhost/video.mp4", 100, 100, false));
        assertNull(new VideoLoader().loadBitmap(context, null, "key", "file:///notes.txt", 100, 100, false));
        assertNull(new VideoLoader().loadBitmap(context, null, "key", "file:///video.unknown", 100, 100, false));
    }
}

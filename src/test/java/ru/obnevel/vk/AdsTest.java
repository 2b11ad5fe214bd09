package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The ad of the stand-in settings: the banner under the pages shows img (ad.png), the full-screen
 * ad pushed once the settings arrive shows img_big (ad_big.png); a tap on either opens url.
 */
// Real bitmaps, so that the pictures' colours can be read.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest extends StandInTest {

    @Test
    public void bannerAndFullScreenAdShowTheSettingsImagesAndOpenTheUrl() {
        MainActivity activity = startApp();
        ViewGroup views = activity.findViewById(R.id.layoutViews);
        // The full-screen ad is pushed only once the settings arrive.
        waitFor(() -> find(views, AppAdFull.class) != null);
        AppAdFull full = find(views, AppAdFull.class);
        ImageView fullImage = (ImageView) full.getChildAt(0);
        ImageView banner = (ImageView) ((ViewGroup) activity.findViewById(R.id.appAd)).getChildAt(0);
        waitFor(() -> fullImage.getDrawable() != null && banner.getDrawable() != null);
        // The stand-in paints each image one colour, taken from its name.
        assertEquals("ad_big".hashCode() & 0xFFFFFF, color(fullImage));
        assertEquals("ad".hashCode() & 0xFFFFFF, color(banner));

        fullImage.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://vk.com/daily_memes", opened.getDataString());
        // Opening the link also closes the full-screen ad.
        assertFalse(full.isAttachedToWindow());

        banner.performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        // The banner stays in place and opens the same url.
        assertEquals("https://vk.com/daily_memes", opened.getDataString());
    }

    /** The RGB colour of the middle of the picture an image view shows. */
    private static int color(ImageView view) {
        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        // Every image is a single colour, so any pixel will do, provided the bitmap is at least
        // 51x51. The mask drops alpha.
        return drawable.getBitmap().getPixel(50, 50) & 0xFFFFFF;
    }
}

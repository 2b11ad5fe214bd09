package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ru.obnevel.vk.design.TabLayout;
import ru.obnevel.vk.views.SwipeRefreshLayout;

/**
 * The Fans and Rating pages of 1001 as the app shows them, from the stand-in VK world: likers of
 * the photos of albums 201 and 202, and the friends 1002, 1003, 1004, 1008 (deactivated) with 1001.
 */
// A tall screen, so that every row is laid out at once.
@Config(qualifiers = "w360dp-h1600dp")
public class FansAndRatingTest extends StandInTest {

    @Test
    public void likersOfThePhotosAreRankedByTheirLikes() {
        MainActivity activity = startApp();
        // In the tab widget, child 1 is Fans and child 2 is Rating.
        ViewGroup pages = activity.findViewById(R.id.tabWidget);
        pages.getChildAt(1).performClick();
        PageFans page = find(activity.getWindow().getDecorView(), PageFans.class);
        assertTrue(page.isShown());
        waitFor(() -> fans(page, 0) != null && texts(fans(page, 0)).contains("Anna"));
        // Anna liked 501, 502, 504; Olga and Elena two each; Sergei, Dmitry, Maria one each.
        // Ivan's own like on 503 is not counted.
        String all = texts(fans(page, 0));
        // The first row shows the first and last name on separate lines; later rows show them on
        // one line.
        assertOrder(all, "Anna\nSmirnova\n3\n", "Olga Kovalenko\n2\n", "Elena Novikova\n2\n",
                "Sergei Ivanov\n1\n", "Dmitry Sokolov\n1\n", "Maria Bondarenko\n1\n");
        assertFalse(all.contains("Petrov"));

        TabLayout tabs = page.findViewById(R.id.tabs);
        tabs.getChildAt(1).performClick();
        waitFor(() -> fans(page, 1) != null);
        String male = texts(fans(page, 1));
        assertOrder(male, "Sergei\nIvanov\n1\n", "Dmitry Sokolov\n1\n");
        assertFalse(male.contains("Anna"));
        tabs.getChildAt(2).performClick();
        waitFor(() -> fans(page, 2) != null);
        String female = texts(fans(page, 2));
        assertOrder(female, "Anna\nSmirnova\n3\n", "Olga Kovalenko\n2\n", "Elena Novikova\n2\n",
                "Maria Bondarenko\n1\n");
        assertFalse(female.contains("Sergei"));
    }

    @Test
    public void aPullWithNoPhotosStopsItsSpinner() throws Exception {
        // With no photos of 1001 left, the pull has nothing to load.
        server.vk.photos.removeIf(photo -> photo.ownerId == 1001);
        MainActivity activity = startApp();
        ((ViewGroup) activity.findViewById(R.id.tabWidget)).getChildAt(1).performClick();
        PageFans page = find(activity.getWindow().getDecorView(), PageFans.class);
        SwipeRefreshLayout layout = page.findViewById(R.id.layoutRefresh);
        pull(layout);
        // The spinner is checked right after the pull with no wait, so it must stop at once.
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void friendsAreRankedWithTheUsersOwnPlaceAndAddFollowersOpens() {
        MainActivity activity = startApp();
        ViewGroup pages = activity.findViewById(R.id.tabWidget);
        pages.getChildAt(2).performClick();
        PageRating page = find(activity.getWindow().getDecorView(), PageRating.class);
        ListView list = page.findViewById(R.id.listFollowers);
        // Five rows: the four friends plus the user.
        waitFor(() -> list.getChildCount() == 5);
        // Four friends and 42 followers; third by followers after Anna (310) and Olga (95).
        assertEquals("4 / 42", ((TextView) page.findViewById(R.id.textFollowersValue)).getText().toString());
        assertEquals("3", ((TextView) page.findViewById(R.id.textRatingValue)).getText().toString());
        // Each row: friends / followers, then the place; the deactivated Pavel comes last uncounted.
        assertOrder(texts(list), "Anna Smirnova\n3 / 310\n1\n", "Olga Kovalenko\n3 / 95\n2\n",
                "Ivan Petrov\n4 / 42\n3\n", "Sergei Ivanov\n1 / 12\n4\n", "Pavel Orlov\n0 / 0\n5\n");
        // Only the user's own row is white; the other rows are transparent.
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        ViewGroup views = activity.findViewById(R.id.layoutViews);
        int base = views.getChildCount();
        page.findViewById(R.id.buttonAddFollowers).performClick();
        // The button pushes exactly one view.
        assertEquals(base + 1, views.getChildCount());
        View self = views.getChildAt(base);
        assertTrue(self instanceof FullDialogAddFollowers);
        assertTrue(texts(self).contains("Ivan Petrov"));

        // Back pops that dialog, so the next one lands at base again.
        activity.onBackPressed();
        list.getChildAt(0).findViewById(R.id.bgItem).performClick();
        View friend = views.getChildAt(base);
        assertTrue(friend instanceof FullDialogAddFollowers);
        assertTrue(texts(friend).contains("Anna Smirnova\n3 / 310"));
    }

    /** The likers panel the pager shows at position (all, male, female), once added. */
    private static View fans(PageFans page, int position) {
        ViewPager pager = page.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The pager tags each child with its position. Only pages the pager has already
            // created are found.
            if (Integer.valueOf(position).equals(child.getTag())) return child;
        }
        return null;
    }
}

/*
 * Drives the verse slide screen under Robolectric. Each test opens the reader at Genesis chapter 2
 * verse 1 and reaches the slide through the reader's menu. It then acts on the ViewPager by touch,
 * menu item, dialog or back key, and reads the shown verse from the current page's text view. No
 * state is shared between tests: each builds its own screen, and helpers such as page() and
 * pager() work on the activity passed to them. Where an action posts work, the test must call
 * App.idle() or advance the looper before reading the page.
 */
package com.mineto.ace.kjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mineto.ace.kjv.favorite.FavoriteDataHelper;
import com.mineto.ace.kjv.slide.ScreenSlidePagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SlideTest {

    @Test
    public void opensAtTheVerseInViewAndSwipesOneVerse() {
        ScreenSlidePagerActivity slide = openSlide();

        assertEquals("Genesis", slide.getSupportActionBar().getTitle().toString());
        // The first page is verse 2:1, not 1:1, so the slide opens at the verse the reader was at.
        // A page's text is "chapter:verse text".
        assertEquals("2:1 Thus the heavens and the earth were finished, and all the host of them.", page(slide));
        // A swipe toward the left moves forward exactly one verse, from 2:1 to 2:2.
        swipeLeft(pager(slide));
        assertTrue(page(slide), page(slide).startsWith("2:2 "));
    }

    @Test
    public void pagesKeepTheirVerseWhenTheScreenIsRecreated() {
        ActivityController<ScreenSlidePagerActivity> controller = slideController();
        // Recreating through the controller rebuilds the activity from its saved state, and
        // App.idle() runs pending work before the page is read, so the page must survive that
        // rebuild.
        controller.recreate();
        App.idle();
        assertEquals("2:1 Thus the heavens and the earth were finished, and all the host of them.", page(controller.get()));
    }

    @Test
    public void autoAdvanceStepsEachDurationWrapsAndStops() {
        // The duration preference is stored as a string of milliseconds, here 3000.
        App.prefs().edit().putString("pref_slide_auto_scroll_duration", "3000").apply();
        ScreenSlidePagerActivity slide = openSlide();
        ViewPager pager = pager(slide);

        // Starting auto scroll steps one page at once, from 2:1 to 2:2, and flips the menu title
        // to its stop form.
        shadowOf(slide).clickMenuItem(R.id.menu_id_slide_auto_scroll);
        App.idle();
        assertEquals("Stop Auto Scroll", autoScrollTitle(slide));
        assertTrue(page(slide).startsWith("2:2 "));
        // Idling 2999 ms and then 1 ms pins the step to exactly one duration: the page is still
        // 2:2 at 2999 ms and turns to 2:3 at 3000 ms.
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertTrue(page(slide).startsWith("2:2 "));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(page(slide).startsWith("2:3 "));

        // From the last page, one more duration wraps to page 0, which holds Genesis 1:1.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertTrue(page(slide).startsWith("1:1 In the beginning"));

        // A second click stops auto scroll. Three durations (9000 ms) then pass with the pager
        // still at 0.
        shadowOf(slide).clickMenuItem(R.id.menu_id_slide_auto_scroll);
        App.idle();
        assertEquals("Auto Scroll", autoScrollTitle(slide));
        ShadowLooper.idleMainLooper(9000, TimeUnit.MILLISECONDS);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void sharesTheVerseWithItsBook() {
        ScreenSlidePagerActivity slide = openSlide();

        shadowOf(slide).clickMenuItem(R.id.menu_id_slide_share);
        // The started activity is a chooser; the send intent it wraps is read from its
        // EXTRA_INTENT. The shared text is the book name, a space, the page text, two newlines and
        // the suffix.
        Intent send = shadowOf(slide).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Genesis 2:1 Thus the heavens and the earth were finished, and all the host of them."
                + "\n\nShared via KJV Bible", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bookmarkOpensTheAdderWithTheVerse() {
        ScreenSlidePagerActivity slide = openSlide();

        shadowOf(slide).clickMenuItem(R.id.menu_id_slide_add_bookmark);
        // The adder gets the index as "Book chapter:verse" and the verse text without its "2:1 "
        // prefix.
        ActivityBookMarkAdder adder = App.next(slide, ActivityBookMarkAdder.class).get();
        assertEquals("Genesis 2:1", ((TextView) adder.findViewById(R.id.markIndex)).getText().toString());
        assertEquals("Thus the heavens and the earth were finished, and all the host of them.",
                ((TextView) adder.findViewById(R.id.markContent)).getText().toString());
    }

    @Test
    public void favoriteIsStoredOnceThenSaidToBeAlreadyAFavorite() {
        ScreenSlidePagerActivity slide = openSlide();

        shadowOf(slide).clickMenuItem(R.id.menu_id_slide_add_favorite);
        assertEquals("Genesis 2:1 added to favorite.", ShadowToast.getTextOfLatestToast());
        // The favorite is looked up by book key "01" and by chapter and verse as strings. The
        // second click finds it and answers with a different toast instead of storing it again.
        assertTrue(new FavoriteDataHelper(slide).isFavorite("01", "2", "1"));
        shadowOf(slide).clickMenuItem(R.id.menu_id_slide_add_favorite);
        assertEquals("Genesis 2:1 is already a favorite verse", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToTakesChapterAndVerseInEachForm() {
        ScreenSlidePagerActivity slide = openSlide();

        // The locator accepts "chapter verse", a chapter alone (which lands on its verse 1) and
        // "chapter:verse". Jumping back and forth shows that each form moves from wherever the
        // pager is.
        goTo(slide, "6 8");
        assertTrue(page(slide).startsWith("6:8 But Noah"));
        goTo(slide, "6");
        assertTrue(page(slide).startsWith("6:1 "));
        goTo(slide, "6:8");
        assertTrue(page(slide).startsWith("6:8 But Noah"));
    }

    @Test
    public void goToWithAnEmptyEntrySaysSoAndStays() {
        ScreenSlidePagerActivity slide = openSlide();

        // A blank entry gives a toast and leaves the pager on 2:1.
        goTo(slide, " ");
        assertEquals("inappropriate chapter:verse input", ShadowToast.getTextOfLatestToast());
        assertTrue(page(slide).startsWith("2:1 "));
    }

    @Test
    public void backStepsToThePreviousPageAndLeavesFromTheFirst() {
        ScreenSlidePagerActivity slide = openSlide();

        // Back from 2:1 lands on 1:31, the verse before it, so the pager runs across chapter
        // borders. The activity keeps running.
        slide.onBackPressed();
        assertTrue(page(slide).startsWith("1:31 "));
        assertFalse(slide.isFinishing());
        // Only on page 0 does back finish the activity.
        pager(slide).setCurrentItem(0);
        slide.onBackPressed();
        assertTrue(slide.isFinishing());
    }

    @Test
    public void pinchZoomSavesTheTextSizeAndKeepsThePage() {
        ScreenSlidePagerActivity slide = openSlide();

        // Two fingers start at x 100 and 200 on the content view, and the second moves to 210,
        // widening the span from 100 to 110. After that pinch the saved size is 32.
        View content = currentFragment(slide).requireView().findViewById(R.id.content);
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100f));
        content.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 200f));
        content.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 100f, 210f));
        content.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 210f));
        App.idle();

        assertEquals(32, App.prefs().getInt("listTextSize", 0));
        assertTrue(page(slide).startsWith("2:1 "));
        TextView text = currentFragment(slide).requireView().findViewById(R.id.text_slide);
        // getTextSize() returns pixels, so the saved size of 32 sp is multiplied by scaledDensity.
        // The tolerance absorbs float rounding.
        assertEquals(32f * slide.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01f);
    }

    /** The slide view opened from the reader's menu at Genesis 2, the list at its top. */
    private static ScreenSlidePagerActivity openSlide() {
        return slideController().get();
    }

    private static ActivityController<ScreenSlidePagerActivity> slideController() {
        // The reader takes its book key, chapter and verse from these extras: book "01", chapter
        // 2, verse 1.
        Intent extras = new Intent();
        extras.putExtra("key", "01");
        extras.putExtra("chapter", 2);
        extras.putExtra("subchapter", 1);
        ActivityMain main = App.startReader(extras).get();
        // The slide is opened only through the reader's menu, so it starts from the intent the
        // reader builds, and App.next() is given the reader it came from.
        shadowOf(main).clickMenuItem(R.id.menu_id_slide);
        return App.next(main, ScreenSlidePagerActivity.class);
    }

    private static ViewPager pager(ScreenSlidePagerActivity slide) {
        return slide.findViewById(R.id.pager);
    }

    private static Fragment currentFragment(ScreenSlidePagerActivity slide) {
        ViewPager pager = pager(slide);
        // requireView() on the returned fragment throws if the page has no view yet, so callers
        // read pages only after the pager has laid them out.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** The text of the page the pager shows. */
    private static String page(ScreenSlidePagerActivity slide) {
        TextView text = currentFragment(slide).requireView().findViewById(R.id.text_slide);
        return text.getText().toString();
    }

    private static String autoScrollTitle(ScreenSlidePagerActivity slide) {
        // The title is read from the options menu the shadow holds, so it reflects the latest
        // change the activity made to that item.
        return shadowOf(slide).getOptionsMenu().findItem(R.id.menu_id_slide_auto_scroll).getTitle().toString();
    }

    private static void goTo(ScreenSlidePagerActivity slide, String entry) {
        shadowOf(slide).clickMenuItem(R.id.menu_id_slide_quick_locator);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(entry);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /** A finger drawn from the right edge to the left across the pager. */
    private static void swipeLeft(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        // The finger stays at mid height. It moves from 0.9 to 0.1 of the width in 20 ms steps
        // over 180 ms, which is fast and long enough for the pager to take it as a fling. Idling
        // one second lets the settle scroll finish.
        float y = pager.getHeight() / 2f;
        float w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A touch event with one finger per x, all at the same height. */
    private static MotionEvent touch(long t, int action, float... xs) {
        // Each pointer's id equals its index, and every finger sits at y 100, so only the x
        // spacing sets the pinch span.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100f;
        }
        // Meta state, button state, device, edge flags, source and flags are all 0; both
        // precisions are 1.
        return MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}

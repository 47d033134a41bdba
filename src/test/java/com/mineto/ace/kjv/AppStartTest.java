/*
 * Robolectric tests of how the reader opens: with no extras, with widget-style extras, and after
 * an earlier run stopped on another chapter. Each test goes through the full start with
 * App.startReader and checks the action-bar title and one row of the verse list.
 */
package com.mineto.ace.kjv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startOpensGenesisOne() {
        ActivityMain main = App.startReader(null).get();

        ListView list = App.readerList(main);
        System.out.println("Reader:" + main.getSupportActionBar().getTitle());
        // Prints the first rows for a look at the output; only the asserts decide the test.
        for (int i = 0; i < 3; i++) {
            System.out.println(App.row(list, i));
        }
        // The expected title has a leading space before the book name.
        assertEquals(" Genesis 1", main.getSupportActionBar().getTitle().toString());
        assertEquals("1:1 In the beginning God created the heaven and the earth.", App.row(list, 0));
    }

    @Test
    public void widgetExtrasOpenTheVerse() {
        Intent extras = new Intent();
        extras.putExtra("key", "43");
        extras.putExtra("chapter", 3);
        extras.putExtra("subchapter", 16);
        ActivityMain main = App.startReader(extras).get();

        ListView list = App.readerList(main);
        assertEquals(" John 3", main.getSupportActionBar().getTitle().toString());
        // Only the location part of the row is compared, since the first visible row should be the
        // verse scrolled to.
        assertEquals("3:16", App.row(list, list.getFirstVisiblePosition()).split(" ")[0]);
    }

    @Test
    public void resumesTheChapterShownAtPause() {
        Intent extras = new Intent();
        extras.putExtra("key", "19");
        extras.putExtra("chapter", 23);
        extras.putExtra("subchapter", 1);
        ActivityController<ActivityMain> first = App.startReader(extras);
        // The resume check depends on the first reader being destroyed before the second start.
        first.pause().stop().destroy();

        // This start has no extras, so Psalms 23 is expected only because the first run stopped
        // there.
        ActivityMain again = App.startReader(null).get();
        assertEquals(" Psalms 23", again.getSupportActionBar().getTitle().toString());
        assertEquals("23:1", App.row(App.readerList(again), 0).split(" ")[0]);
    }
}

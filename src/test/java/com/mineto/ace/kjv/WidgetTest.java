/*
 * Checks the home-screen widgets, the alarm receiver and the daily auto-start alarm under
 * Robolectric. @Config installs ProviderWideUpdate for the whole class, so provider-wide and
 * partial widget updates reach the views that getViewFor() returns. The tests compare widget text
 * with the lines of quotes.txt, follow click intents into the reader, and inspect the alarm the
 * app arms at launch. The widgets field comes from the shadow of the app's AppWidgetManager, which
 * Robolectric resets for each test, so every test starts with no widgets.
 */
package com.mineto.ace.kjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.mineto.ace.kjv.alarm.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ProviderWideUpdate.class)
public class WidgetTest {

    /**
     * Robolectric's AppWidgetManager drops updateAppWidget(ComponentName, ...) and
     * partiallyUpdateAppWidget; the system hands the first to every widget of that provider as a
     * whole update, and applies the second over each widget's views as they are.
     */
    @Implements(AppWidgetManager.class)
    public static class ProviderWideUpdate extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the id-based overload with every widget id of the provider, so each
            // widget gets the same whole update.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // reapply() changes the existing view in place rather than inflating a new one, so
            // anything not touched by the partial views stays as it was.
            for (int id : ids) {
                views.reapply(App.context(), getViewFor(id));
            }
        }
    }

    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(App.context()));

    @Test
    public void placedWidgetsShowAQuote() {
        // With recreation on, every update inflates fresh views, as a whole update does on a real
        // host.
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // as a host does with a whole update
        View widget = widgets.getViewFor(widgets.createWidget(DailyWidget.class, R.layout.widget));
        View white = widgets.getViewFor(widgets.createWidget(DailyWidgetWhiteText.class, R.layout.widget_white_text));

        assertTrue(quotes().contains(text(widget, R.id.the_verse)));
        assertTrue(quotes().contains(text(white, R.id.the_verse_old)));
        // The white variant writes its quote into the_verse_old and colours it white.
        assertEquals(Color.WHITE, ((TextView) white.findViewById(R.id.the_verse_old)).getCurrentTextColor());
    }

    @Test
    public void clickingTheVerseOpensTheReaderThere() {
        View widget = widgets.getViewFor(widgets.createWidget(DailyWidget.class, R.layout.widget));
        String quote = text(widget, R.id.the_verse);

        widget.findViewById(R.id.the_verse).performClick();
        ActivityMain main = App.startReader(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();

        // A quote starts "Book chapter:verse ". The lazy first group stops at the first "
        // digits:digits ", so "1 John 3:16 ..." yields "1 John", "3" and "16".
        Matcher m = Pattern.compile("^(.+?) (\\d+):(\\d+) ").matcher(quote);
        assertTrue(quote, m.find());
        // The reader's title is a space, then the book, a space, and the chapter.
        assertEquals(" " + m.group(1) + " " + m.group(2), main.getSupportActionBar().getTitle().toString());
        ListView list = App.readerList(main);
        // Rows are zero-based, so verse 1 is row 0; the row must be both the right verse and on
        // screen.
        int row = Integer.parseInt(m.group(3)) - 1;
        assertTrue(App.row(list, row).startsWith(m.group(2) + ":" + m.group(3) + " "));
        assertTrue(list.getFirstVisiblePosition() <= row && row <= list.getLastVisiblePosition());
    }

    @Test
    public void nextButtonUpdatesTheWidgetAgain() {
        int id = widgets.createWidget(DailyWidget.class, R.layout.widget);
        View widget = widgets.getViewFor(id);
        ((TextView) widget.findViewById(R.id.the_verse)).setText("");

        widget.findViewById(R.id.button_next).performClick();
        App.idle();
        // The view is fetched again by id, because a partial update reapplies onto the views held
        // for that id.
        assertTrue(quotes().contains(text(widgets.getViewFor(id), R.id.the_verse)));
    }

    @Test
    public void alarmSaysSoAndOpensTheReader() {
        // An explicit broadcast to the receiver stands for the alarm firing.
        App.context().sendBroadcast(new Intent(App.context(), AlarmReceiver.class));
        App.idle();

        assertEquals("bible alarm", ShadowToast.getTextOfLatestToast());
        Intent welcome = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityWelcome.class.getName(), welcome.getComponent().getClassName());
        ActivityMain main = App.startReader(welcome).get();
        // The reader reached from the welcome screen after the alarm opens at Genesis 1.
        assertEquals(" Genesis 1", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void eachStartArmsTomorrowsAutoStartUnlessItIsOff() {
        App.launch(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) App.context().getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The alarm is due at 20:00:00.000 local time on the next calendar day, and it wakes the
        // device.
        assertEquals(day.format(tomorrow.getTime()) + " 20:00:00.000",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(alarm.getTriggerAtMs())));

        // commit() writes the preference at once, so the next launch reads it. With it false, that
        // launch leaves no alarm, including the one armed earlier.
        App.prefs().edit().putBoolean("autoStartTomorrow", false).commit();
        App.launch(null);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    private static List<String> quotes() {
        // Every line of quotes.txt, read as UTF-8, is one quote a widget may show.
        return Utils.getAssetFileLines(App.context(), "quotes.txt", "UTF-8");
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}

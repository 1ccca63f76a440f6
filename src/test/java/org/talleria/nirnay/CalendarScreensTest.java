/*
 * Robolectric tests that start the app with Harness.start, open the calendar from the drawer with
 * Harness.open, and check the toolbar title, the grid's day views, the picked day's row, the month
 * list, the fab and the toolbar menu. Expected values come from the stored year data, read through
 * DaysScreensTest.monthDays and day. Loads that finish later are waited for with
 * Harness.idleUntil, bounded at 10 seconds, before asserting. The grid's day views are found by
 * walking the laid-out view tree and reading each DayView's date through reflection.
 * DaysScreensTest reuses several static helpers from here, such as shown and menu.
 */
package org.talleria.nirnay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.talleria.nirnay.utils.NotesDbAdapter;

@RunWith(RobolectricTestRunner.class)
public class CalendarScreensTest {
    /**
     * ISO is the pattern of the data's "Date" field. SHOWN is the pattern the day row and the
     * month list use to print a full date. Both use the default locale.
     */
    static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd");
    static final SimpleDateFormat SHOWN = new SimpleDateFormat("EEEE, d MMM yyyy");

    /** Today marked; paging; a picked day's row matches the data; the fab; the menu. */
    @Test
    public void calendarPagesAndShowsThePickedDaysRow() throws Exception {
        MainActivity main = Harness.start();
        Harness.open(main, R.id.nav_calendar);
        MaterialCalendarView cv = shown(main).getView().findViewById(R.id.calendarView);
        CalendarDay today = CalendarDay.today();
        // The toolbar title is the month in "MMMM yyyy" form. Today's day view is expected to
        // carry at least one RelativeSizeSpan, which is how the grid marks today.
        assertEquals(title(today), text(main, R.id.tbtvtitle));
        assertTrue(spans(dayView(main, cv, today), RelativeSizeSpan.class) > 0);

        // The first later month holding a day with muhurats and festivals and a day with a grahan.
        JSONObject feast = null, grahan = null;
        // The calendar is cloned so that stepping the search month does not move today's value.
        Calendar month = (Calendar) today.getCalendar().clone();
        // Both picks are reset for each month, so they must come from the same month. The first
        // month after today's that holds both ends the loop. Because of the else-if, a day with
        // muhurats, festivals and a grahan is taken only as the feast. Stepping past December
        // reads the next year's stored data.
        while (feast == null || grahan == null) {
            month.add(Calendar.MONTH, 1);
            JSONArray days = DaysScreensTest.monthDays(month.get(Calendar.YEAR), month.get(Calendar.MONTH));
            feast = grahan = null;
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                if (feast == null && day.has("Muhrats") && day.has("Festivals")) {
                    feast = day;
                } else if (grahan == null && day.has("Grahans")) {
                    grahan = day;
                }
            }
        }
        // The grid is paged one month at a time until it shows the found month. After each step
        // the test waits for the toolbar title to follow. The expected title is held in a local so
        // that the lambda can use it.
        while (!cv.getCurrentDate().equals(CalendarDay.from(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1))) {
            cv.goToNext();
            String expected = title(cv.getCurrentDate());
            assertTrue(Harness.idleUntil(() -> expected.equals(text(main, R.id.tbtvtitle)), 10000));
        }
        // Away from today's month the fab is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());

        // A note is written straight into the notes table, with the feast's data date as its
        // title. The helper is then closed, so the screen reads the note when the feast day is
        // picked; the check comes after the loop.
        NotesDbAdapter notes = new NotesDbAdapter(main).open();
        ContentValues note = new ContentValues();
        note.put("title", feast.getString("Date"));
        note.put("body", "Katha at home");
        notes.database.insert("notes", null, note);
        notes.dbHelper.close();
        // The grahan day is picked before the feast day, so the row left showing at the end is the
        // feast's, and that is where the note text is checked.
        for (JSONObject day : new JSONObject[] {grahan, feast}) {
            dayView(main, cv, CalendarDay.from(ISO.parse(day.getString("Date")))).performClick();
            assertRow(main, day);
        }
        assertTrue(text(main, R.id.tvCalNotes).contains("Katha at home"));

        // The fab takes the grid back to today's month and then hides again.
        main.findViewById(R.id.fab).performClick();
        assertTrue(Harness.idleUntil(() -> title(today).equals(text(main, R.id.tbtvtitle)), 10000));
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());

        // menu checks that the list item is offered and the calendar item hidden, then picks the
        // list item. That swaps the screen to CalendarFragment2.
        menu(main, R.id.miCalendarList, R.id.miCalendar);
        assertTrue(shown(main) instanceof CalendarFragment2);
    }

    /** The month as rows that expand on a tap; a swipe pages; the fab; the menu goes back. */
    @Test
    public void monthListExpandsRowsAndSwipes() throws Exception {
        MainActivity main = Harness.start();
        Harness.open(main, R.id.nav_calendar);
        menu(main, R.id.miCalendarList, R.id.miCalendar);
        ListView list = shown(main).getView().findViewById(R.id.lvCalendar);
        CalendarDay today = CalendarDay.today();
        // The list holds one row per day of the month, so the row count must equal the length of
        // today's month.
        int length = today.getCalendar().getActualMaximum(Calendar.DAY_OF_MONTH);
        assertTrue(Harness.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == length, 10000));
        assertEquals(title(today), text(main, R.id.tbtvtitle));

        // The window is laid out first so that the list has child rows with positions. The first
        // visible position plus one is the day of the month shown in the first child row.
        layout(main);
        View first = list.getChildAt(0), second = list.getChildAt(1);
        int position = list.getFirstVisiblePosition();
        assertEquals(SHOWN.format(date(today.getYear(), today.getMonth(), position + 1).getTime()),
                ((TextView) first.findViewById(R.id.tvCalDate)).getText().toString());
        // Rows start collapsed. A tap expands a row's text and hides its more icon. Tapping a
        // second row collapses the first, so only one row is open at a time.
        assertEquals(View.GONE, first.findViewById(R.id.tvCalText).getVisibility());
        tap(list, first);
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvCalText).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.ivCalMore).getVisibility());
        tap(list, second);
        assertEquals(View.GONE, first.findViewById(R.id.tvCalText).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.tvCalText).getVisibility());

        // Direction -1 swipes right to left, which pages to the next month. The title and the row
        // count must both change to that month's values.
        swipe(list, -1);
        Calendar next = (Calendar) today.getCalendar().clone();
        next.add(Calendar.MONTH, 1);
        int nextLength = next.getActualMaximum(Calendar.DAY_OF_MONTH);
        assertTrue(Harness.idleUntil(() -> title(CalendarDay.from(next)).equals(text(main, R.id.tbtvtitle))
                && list.getAdapter().getCount() == nextLength, 10000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());

        // The fab returns to today's month. The menu then offers the grid item and hides the list
        // item, and picking it shows CalendarFragment.
        main.findViewById(R.id.fab).performClick();
        assertTrue(Harness.idleUntil(() -> title(today).equals(text(main, R.id.tbtvtitle)), 10000));
        menu(main, R.id.miCalendar, R.id.miCalendarList);
        assertTrue(shown(main) instanceof CalendarFragment);
    }

    /**
     * The month/year picker moves the grid to its choice; paging keeps the picked day, across
     * December to January (loading the next year's data), clamping it to a shorter month, and back.
     */
    @Test
    public void pickerAndPagingKeepTheDayAcrossTheYearEnd() throws Exception {
        MainActivity main = Harness.start();
        Harness.open(main, R.id.nav_calendar);
        MaterialCalendarView cv = shown(main).getView().findViewById(R.id.calendarView);
        CalendarDay today = CalendarDay.today();
        int year = today.getYear();

        // A toolbar tap opens a DatePickerDialog inside a dialog fragment tagged "Date Picker",
        // which starts at the shown month and year. Confirming December moves the grid there.
        main.findViewById(R.id.toolbar).performClick();
        Harness.settle();
        DatePickerDialog picker = (DatePickerDialog)
                ((DialogFragment) main.getFragmentManager().findFragmentByTag("Date Picker")).getDialog();
        assertEquals(today.getMonth(), picker.getDatePicker().getMonth());
        assertEquals(year, picker.getDatePicker().getYear());
        picker.getDatePicker().updateDate(year, Calendar.DECEMBER, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.idleUntil(() -> ("December " + year).equals(text(main, R.id.tbtvtitle)), 10000));

        // Trace: Dec 31, then Jan 31 of the next year, then the last day of February (28 or 29),
        // since February is shorter. Paging back twice keeps that clamped day, so December shows
        // day 28 or 29, not 31.
        dayView(main, cv, CalendarDay.from(year, Calendar.DECEMBER, 31)).performClick();
        assertRow(main, day(year, Calendar.DECEMBER, 31));
        cv.goToNext();
        assertRow(main, day(year + 1, Calendar.JANUARY, 31));
        cv.goToNext();
        int february = date(year + 1, Calendar.FEBRUARY, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        assertRow(main, day(year + 1, Calendar.FEBRUARY, february));
        cv.goToPrevious();
        cv.goToPrevious();
        assertRow(main, day(year, Calendar.DECEMBER, february));
        assertEquals("December " + year, text(main, R.id.tbtvtitle));
    }

    /** Waits for the day row to show this day, then checks it against the data. */
    private static void assertRow(MainActivity main, JSONObject day) throws Exception {
        // idleUntil's result is ignored here. The assertEquals after it then fails with both dates
        // shown if the row never caught up.
        String date = SHOWN.format(ISO.parse(day.getString("Date")));
        Harness.idleUntil(() -> date.equals(text(main, R.id.tvCalDate)), 10000);
        assertEquals(date, text(main, R.id.tvCalDate));
        // The tithi line is built as Month, Sud_vad and Tithi joined by spaces, then ", VS " and
        // samvat.
        assertEquals(day.getString("Month") + " " + day.getString("Sud_vad") + " " + day.getString("Tithi")
                + ", VS " + day.getString("samvat"), text(main, R.id.tvCalTithi));
        assertEquals(day.getString("Specialtithi"), text(main, R.id.tvCalEvents));
        // Auspicious is 0, 1 or 2 and indexes the marks "", " *" and " **". A value outside that
        // range throws.
        assertEquals(new String[] {"", " *", " **"}[day.getInt("Auspicious")], text(main, R.id.tvCalAusp));
        String remarks = text(main, R.id.tvCalText);
        assertTrue(remarks.contains(day.getString("remark1")));
        // Each row is {array key, first field, separator, second field}. For example, a Grahans
        // item must show as GrahanType + " - " + Text. optJSONArray gives null for a missing
        // array, and that array is then skipped.
        String[][] parts = {{"Muhrats", "MuhratType", " ", "MuhratTime"}, {"Festivals", "FestivalName", " ", "Description"},
                {"Grahans", "GrahanType", " - ", "Text"}};
        for (String[] part : parts) {
            JSONArray items = day.optJSONArray(part[0]);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                assertTrue(remarks, remarks.contains(item.getString(part[1]) + part[2] + item.getString(part[3])));
            }
        }
    }

    /**
     * The day is one-based and the array index zero-based, so day 1 is element 0. The month is
     * zero-based, as in Calendar.
     */
    static JSONObject day(int year, int month, int day) throws Exception {
        return DaysScreensTest.monthDays(year, month).getJSONObject(day - 1);
    }

    /**
     * clear() resets every field, including the time of day, so only the given year, zero-based
     * month and day are set.
     */
    static Calendar date(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month, day);
        return date;
    }

    /**
     * This is the fragment currently placed in content_frame.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Returns null when the view is absent, so idleUntil conditions such as
     * expected.equals(text(...)) are just false instead of throwing.
     */
    static String text(MainActivity main, int id) {
        TextView view = main.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /**
     * Formats the month as the toolbar shows it: the full month name and the year, in the default
     * locale.
     */
    static String title(CalendarDay month) {
        return new SimpleDateFormat("MMMM yyyy").format(month.getDate());
    }

    /** Picks an item of the toolbar's menu as a tap does, after checking which item the screen offers. */
    static void menu(MainActivity main, int itemId, int hiddenId) {
        // main.menu is the activity's menu. onMenuItemSelected is called as the options panel
        // would call it, and must report the item as handled.
        MenuItem item = main.menu.findItem(itemId);
        assertTrue(item.isVisible());
        assertTrue(!main.menu.findItem(hiddenId).isVisible());
        assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
        Harness.settle();
    }

    /**
     * Measures and lays out the whole window at exactly 480 by 800 pixels. This gives list rows
     * and day views their sizes and positions before they are searched, tapped or swiped.
     */
    static void layout(MainActivity main) {
        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** The grid's shown view of a day of the shown month. */
    static View dayView(MainActivity main, View grid, CalendarDay day) throws Exception {
        layout(main);
        View found = find(grid, day);
        assertNotNull(day.toString(), found);
        return found;
    }

    /**
     * A depth-first search. A visible DayView is compared by the date its getDate returns. One
     * whose date differs yields null, and the search goes on through the remaining siblings.
     */
    private static View find(View view, CalendarDay day) throws Exception {
        if (view.getClass().getSimpleName().equals("DayView") && view.getVisibility() == View.VISIBLE) {
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            return day.equals(getDate.invoke(view)) ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), day);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Counts the spans of the given type over the whole day text. Plain text that is not Spanned
     * counts 0.
     */
    static int spans(View dayView, Class<?> type) {
        CharSequence text = ((TextView) dayView).getText();
        return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), type).length : 0;
    }

    /** A finger's tap on a row of the list: down and up on its centre. */
    static void tap(View list, View row) {
        // Down and up land on the same point, 50 ms apart. The main looper then idles 500 ms so
        // that work the list posts after the touch runs before the checks.
        long start = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A horizontal fling across the view: direction -1 right to left, 1 left to right. */
    static void swipe(View view, int direction) {
        // With direction -1 the finger goes from x 390 through 240 to 90. With direction 1 it goes
        // from 90 to 390. Either way it covers 300 pixels in 100 ms at y 200, inside the
        // 480-pixel-wide layout.
        long start = SystemClock.uptimeMillis();
        float from = 240 - direction * 150;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_MOVE, 240, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, 240 + direction * 150, 200, 0));
    }
}

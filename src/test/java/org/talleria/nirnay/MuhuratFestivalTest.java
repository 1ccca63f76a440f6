/*
 * Robolectric tests of the Muhurat and Festival screens against the service data read through
 * DaysScreensTest.monthDays. Each test finds a month in that data, pages the screen's
 * MaterialCalendarView to it, and compares the list rows and the grid's marked days with the JSON
 * days. The toolbar menu switches between the list fragment and the calendar grid fragment, and
 * the tests check that the selected tab follows the switch. loadKeepsShownRows holds AsyncTask
 * background work to check that a load leaves the rows on screen alone until it hands over. marked
 * decides a grid day is marked by a weekday-coloured span on its number.
 */
package org.talleria.nirnay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.talleria.nirnay.CalendarScreensTest.ISO;
import static org.talleria.nirnay.CalendarScreensTest.SHOWN;
import static org.talleria.nirnay.CalendarScreensTest.dayView;
import static org.talleria.nirnay.DaysScreensTest.monthDays;
import static org.talleria.nirnay.CalendarScreensTest.menu;
import static org.talleria.nirnay.CalendarScreensTest.shown;
import static org.talleria.nirnay.CalendarScreensTest.text;
import static org.talleria.nirnay.CalendarScreensTest.title;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MuhuratFestivalTest {

    /**
     * The Janoi tab lists only the month's Janoi days; the menu opens the calendar on that
     * tab with those days marked, another tab re-marks it, and the menu goes back.
     */
    @Test
    public void muhuratTabListsThatTypesDaysAndCalendarMarksThem() throws Exception {
        MainActivity main = Harness.start();
        Harness.open(main, R.id.nav_muhurats);
        Fragment list = shown(main);
        assertTrue(list instanceof MuhuratCalendarFragment);
        // From this month on, the first month with Janoi days and a muhurat day of another type only.
        Calendar month = CalendarDay.today().getCalendar();
        // Starts one month back because the loop adds a month before each try, so the first month
        // tried is this one.
        month.add(Calendar.MONTH, -1);
        List<JSONObject> janoi = new ArrayList<>(), others = new ArrayList<>();
        // Keeps moving forward until a month has at least one Janoi day and one muhurat day with
        // no Janoi time; both lists are rebuilt for each month.
        while (janoi.isEmpty() || others.isEmpty()) {
            month.add(Calendar.MONTH, 1);
            janoi.clear();
            others.clear();
            JSONArray days = monthDays(month.get(Calendar.YEAR), month.get(Calendar.MONTH));
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                if (day.has("Muhrats")) {
                    (times(day, "Janoi").isEmpty() ? others : janoi).add(day);
                }
            }
        }
        // Pages forward only, one month per step, waiting for each title.
        pageTo(main, list.getView().findViewById(R.id.cvMuhurat), month);

        ListView rows = list.getView().findViewById(R.id.lvMhCal);
        ListAdapter before = rows.getAdapter();
        // Tab 2 is Janoi, per the order in tabOf; selecting it starts the load whose background
        // work is held.
        loadKeepsShownRows(rows, () -> ((TabLayout) list.getView().findViewById(R.id.mhtabLayout)).getTabAt(2).select());
        // The load is done once the list carries a new adapter, not the one held before.
        assertTrue(Harness.idleUntil(() -> rows.getAdapter() != before, 10000));
        assertEquals(janoi.size(), rows.getAdapter().getCount());
        for (int i = 0; i < janoi.size(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(SHOWN.format(ISO.parse(janoi.get(i).getString("Date"))), field(row, R.id.tvCalDate));
            for (String time : times(janoi.get(i), "Janoi")) {
                // Each of the day's Janoi times must appear in the row as "Time: " and the time.
                assertTrue(field(row, R.id.tvCalText).contains("Time: " + time));
            }
        }

        menu(main, R.id.miCalendar, R.id.miCalendarList);
        Fragment grid = shown(main);
        assertTrue(grid instanceof MuhuratCalendarFragment2);
        TabLayout tabs = grid.getView().findViewById(R.id.mhtabLayout);
        // The grid opens on the tab the list had selected.
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals("Janoi Muhurat Days", field(grid.getView(), R.id.tvMuhuratTitle));
        MaterialCalendarView cv = grid.getView().findViewById(R.id.cvMuhurat);
        JSONObject other = others.get(0);
        // Waits for the first Janoi day to be marked, then checks every Janoi day and that the
        // other day is not.
        assertTrue(Harness.idleUntil(() -> marked(main, cv, janoi.get(0)), 10000));
        for (JSONObject day : janoi) {
            assertTrue(marked(main, cv, day));
        }
        assertTrue(!marked(main, cv, other));

        // Switches to the other day's muhurat type, taken from its first muhurat.
        tabs.getTabAt(tabOf(other)).select();
        assertTrue(Harness.idleUntil(() -> marked(main, cv, other), 10000));
        for (JSONObject day : janoi) {
            // After the switch a Janoi day stays marked only if it also has a time of that type;
            // for example a day with both Janoi and Marriage times stays marked on the Marriage
            // tab.
            assertEquals(!times(day, type(other)).isEmpty(), marked(main, cv, day));
        }

        menu(main, R.id.miCalendarList, R.id.miCalendar);
        assertTrue(shown(main) instanceof MuhuratCalendarFragment);
        // Back on the list, the tab chosen on the grid stays selected.
        assertEquals(tabOf(other), ((TabLayout) shown(main).getView().findViewById(R.id.mhtabLayout)).getSelectedTabPosition());
    }

    /** The month's festivals, the year's in the Annual tab; the menu opens the marked calendar and back. */
    @Test
    public void festivalsOfTheMonthAndYearAndTheMarkedCalendar() throws Exception {
        MainActivity main = Harness.start();
        Harness.open(main, R.id.nav_festivals);
        Fragment list = shown(main);
        assertTrue(list instanceof FestivalFragment2);
        Calendar month = CalendarDay.today().getCalendar();
        // First month from this one with at least one festival day; the loop has no bound, so the
        // data must contain one.
        while (festivals(month.get(Calendar.YEAR), month.get(Calendar.MONTH)).isEmpty()) {
            month.add(Calendar.MONTH, 1);
        }
        List<JSONObject> festivals = festivals(month.get(Calendar.YEAR), month.get(Calendar.MONTH));
        ListView rows = list.getView().findViewById(R.id.lvFestivals);
        pageTo(main, list.getView().findViewById(R.id.calendarView), month);
        assertRows(rows, festivals);

        int year = month.get(Calendar.YEAR);
        ((TabLayout) list.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        assertTrue(Harness.idleUntil(() -> "Festivals".equals(text(main, R.id.tbtvtitle)), 10000));
        assertEquals(String.valueOf(year), text(main, R.id.tbtvtitle2));
        assertRows(rows, yearFestivals(year));

        ((TabLayout) list.getView().findViewById(R.id.tabLayout)).getTabAt(0).select();
        // Back on the Monthly tab the title returns to the month paged to earlier.
        assertTrue(Harness.idleUntil(() -> title(CalendarDay.from(month)).equals(text(main, R.id.tbtvtitle)), 10000));
        menu(main, R.id.miCalendar, R.id.miCalendarList);
        Fragment grid = shown(main);
        assertTrue(grid instanceof FestivalFragment);
        MaterialCalendarView cv = grid.getView().findViewById(R.id.calendarView);
        assertTrue(Harness.idleUntil(() -> marked(main, cv, festivals.get(0)), 10000));
        JSONArray days = monthDays(year, month.get(Calendar.MONTH));
        for (int i = 0; i < days.length(); i++) {
            // Every day of the month is marked exactly when its JSON has a Festivals entry.
            assertEquals(days.getJSONObject(i).has("Festivals"), marked(main, cv, days.getJSONObject(i)));
        }
        // Paging the grid to the next month must not change its list's rows before that load hands
        // over.
        loadKeepsShownRows(grid.getView().findViewById(R.id.lvFestivals), cv::goToNext);
        Harness.settle();
        menu(main, R.id.miCalendarList, R.id.miCalendar);
        assertTrue(shown(main) instanceof FestivalFragment2);
    }

    /** The Annual tab's year picker reloads the chosen year; the Monthly tab then shows that year's month. */
    @Test
    public void annualYearPickerReloadsAndMonthlyTabFollowsTheYear() throws Exception {
        MainActivity main = Harness.start();
        Harness.open(main, R.id.nav_festivals);
        View view = shown(main).getView();
        ListView rows = view.findViewById(R.id.lvFestivals);
        CalendarDay today = CalendarDay.today();
        int next = today.getYear() + 1;
        ((TabLayout) view.findViewById(R.id.tabLayout)).getTabAt(1).select();
        assertTrue(Harness.idleUntil(() -> "Festivals".equals(text(main, R.id.tbtvtitle)), 10000));

        // Clicking the toolbar opens the year picker, found by its fragment tag.
        main.findViewById(R.id.toolbar).performClick();
        Harness.settle();
        DatePickerDialog picker = (DatePickerDialog)
                ((DialogFragment) main.getFragmentManager().findFragmentByTag("Date Picker")).getDialog();
        assertEquals(today.getYear(), picker.getDatePicker().getYear());
        // Only the year is expected to matter; day and month are set to 1 January.
        picker.getDatePicker().updateDate(next, Calendar.JANUARY, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.idleUntil(() -> String.valueOf(next).equals(text(main, R.id.tbtvtitle2)), 10000));
        assertRows(rows, yearFestivals(next));

        ((TabLayout) view.findViewById(R.id.tabLayout)).getTabAt(0).select();
        // Today's month, but in the picked year.
        Calendar month = CalendarDay.from(next, today.getMonth(), 1).getCalendar();
        assertTrue(Harness.idleUntil(() -> title(CalendarDay.from(month)).equals(text(main, R.id.tbtvtitle)), 10000));
        // The Monthly tab now lists that month of the picked year, not of this year.
        assertRows(rows, festivals(next, today.getMonth()));
    }

    /** Both marked calendars open on today's month with no day circled but the one their row shows. */
    @Test
    public void markedCalendarsCircleOnlyTheRowsDay() throws Exception {
        MainActivity main = Harness.start();
        int[][] screens = {{R.id.nav_festivals, R.id.calendarView, R.id.lvFestivals}, {R.id.nav_muhurats, R.id.cvMuhurat, R.id.lvMhCal}};
        // Names of each grid fragment's decorator fields, read reflectively, in the same order as
        // screens.
        String[] decorators = {"dateStore", "dateDecorator"};
        for (int i = 0; i < screens.length; i++) {
            Harness.open(main, screens[i][0]);
            menu(main, R.id.miCalendar, R.id.miCalendarList);
            Fragment grid = shown(main);
            ListView row = grid.getView().findViewById(screens[i][2]);
            // Waits until the grid's list has at least one row before reading it.
            assertTrue(Harness.idleUntil(() -> row.getAdapter() != null && row.getAdapter().getCount() > 0, 10000));
            Harness.settle();
            CalendarDay today = CalendarDay.today();
            // Each grid opens on the first of the current month.
            assertEquals(CalendarDay.from(today.getYear(), today.getMonth(), 1),
                    ((MaterialCalendarView) grid.getView().findViewById(screens[i][1])).getCurrentDate());
            assertEquals(SHOWN.format(today.getDate()), field(row.getAdapter().getView(0, null, row), R.id.tvCalDate));
            Object circled = DaysScreensTest.field(DaysScreensTest.field(grid, decorators[i]), "selectedDay");
            // The decorator's selected day is either unset or today, the day of the first row.
            assertTrue(String.valueOf(circled), circled == null || circled.equals(today));
        }
    }

    /** Starts a load as the action does and runs its background work: the rows on screen stay as they were until the load hands over. */
    private static void loadKeepsShownRows(ListView rows, Runnable action) {
        // The adapter held before the action; the check at the end rereads this same object.
        ListAdapter shown = rows.getAdapter();
        List<String> before = dates(shown, rows);
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks started now queue their background work on this executor instead of running
        // it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        action.run();
        // Runs the main-thread part of starting the load, such as any pre-execute step, but no
        // background work yet.
        shadowOf(Looper.getMainLooper()).idle();
        // Restored before the queued work runs, so tasks started later use the default executor
        // again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs the held background work; any results it posts to the main looper are not idled
        // here.
        background.runAll();
        // The old adapter must still give the same dates, so a load that clears or refills its
        // data in place fails here.
        assertEquals(before, dates(shown, rows));
    }

    private static List<String> dates(ListAdapter adapter, ListView rows) {
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            dates.add(field(adapter.getView(i, null, rows), R.id.tvCalDate));
        }
        return dates;
    }

    /** Pages the screen's month calendar forward to the month, as a swipe does. */
    private static void pageTo(MainActivity main, MaterialCalendarView cv, Calendar month) {
        CalendarDay target = CalendarDay.from(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        // Only goToNext is used, so the target month must not lie before the shown one or this
        // never ends.
        while (!cv.getCurrentDate().equals(target)) {
            cv.goToNext();
            String expected = title(cv.getCurrentDate());
            // Each page must be reflected in the toolbar title before the next step.
            assertTrue(Harness.idleUntil(() -> expected.equals(text(main, R.id.tbtvtitle)), 10000));
        }
    }

    private static List<String> times(JSONObject day, String type) throws Exception {
        List<String> times = new ArrayList<>();
        JSONArray muhurats = day.optJSONArray("Muhrats");
        // optJSONArray gives null when the day has no Muhrats, so such a day yields an empty list.
        for (int i = 0; muhurats != null && i < muhurats.length(); i++) {
            if (muhurats.getJSONObject(i).getString("MuhratType").equals(type)) {
                times.add(muhurats.getJSONObject(i).getString("MuhratTime"));
            }
        }
        return times;
    }

    private static String type(JSONObject day) throws Exception {
        // Only the first muhurat's type counts as the day's type.
        return day.getJSONArray("Muhrats").getJSONObject(0).getString("MuhratType");
    }

    private static int tabOf(JSONObject day) throws Exception {
        // Tab order of the Muhurat screen; a type not listed gives -1.
        return java.util.Arrays.asList("Marriage", "Vastu-Kalash", "Janoi", "Dipavali").indexOf(type(day));
    }

    /**
     * Month is zero-based as for monthDays; checked exceptions become AssertionError so the method
     * can be used in loop conditions.
     */
    private static List<JSONObject> festivals(int year, int month) {
        List<JSONObject> festivals = new ArrayList<>();
        try {
            JSONArray days = monthDays(year, month);
            for (int i = 0; i < days.length(); i++) {
                if (days.getJSONObject(i).has("Festivals")) {
                    festivals.add(days.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return festivals;
    }

    private static List<JSONObject> yearFestivals(int year) {
        List<JSONObject> festivals = new ArrayList<>();
        // Months 0 to 11, in order, so the list follows the year's date order.
        for (int month = 0; month < 12; month++) {
            festivals.addAll(festivals(year, month));
        }
        return festivals;
    }

    /** The list shows a row for each of these days: its date and its first festival's name first. */
    private static void assertRows(ListView rows, List<JSONObject> festivals) throws Exception {
        // Waits for both the count and the first row's date, so rows of an earlier load with the
        // same count are not taken as the new ones.
        assertTrue(Harness.idleUntil(() -> rows.getAdapter().getCount() == festivals.size()
                && (festivals.isEmpty() || shows(rows, 0, festivals.get(0))), 10000));
        for (int i = 0; i < festivals.size(); i++) {
            assertTrue(shows(rows, i, festivals.get(i)));
            assertEquals(festivals.get(i).getJSONArray("Festivals").getJSONObject(0).getString("FestivalName"),
                    field(rows.getAdapter().getView(i, null, rows), R.id.tvFestivalName).split(", ")[0]);
        }
    }

    private static boolean shows(ListView rows, int position, JSONObject day) {
        try {
            // Compares the row's festival date with the day's date in the shown pattern; any parse
            // or JSON error fails the test.
            return SHOWN.format(ISO.parse(day.getString("Date")))
                    .equals(field(rows.getAdapter().getView(position, null, rows), R.id.tvFestivalDate));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String field(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Whether the grid marks the day as special (the decorator's weekday colour on its number). */
    private static boolean marked(MainActivity main, MaterialCalendarView cv, JSONObject day) {
        try {
            // The grid cell for the day, found through CalendarScreensTest.dayView.
            CharSequence text = ((TextView) dayView(main, cv, CalendarDay.from(ISO.parse(day.getString("Date"))))).getText();
            int colour = main.getResources().getColor(R.color.colorWeekDayColor);
            if (text instanceof Spanned) {
                // Marked when any foreground-colour span on the day's number uses the weekday
                // colour; plain text or other colours count as unmarked.
                for (ForegroundColorSpan span : ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class)) {
                    if (span.getForegroundColor() == colour) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Robolectric tests for the auspicious-days, eclipse and choghadiya screens, each opened from
 * MainActivity's drawer. Expected rows are built from the stored yearly JSON, which monthDays
 * reads straight from CalendarDbAdapter. They are compared with rows rendered by each screen's
 * list adapter, flattened to text by rows. The dotted calendar is checked by counting the distinct
 * offsets of CircleBackgroundSpan in each DayView, read through reflection. The choghadiya test
 * pinches the dialog's TouchImageView with synthetic two-finger events and reads the zoom from its
 * image matrix.
 */
package org.talleria.nirnay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.talleria.nirnay.decorators.CircleBackgroundSpan;
import org.talleria.nirnay.utils.CalendarDbAdapter;
import org.talleria.nirnay.utils.TouchImageView;

/** The auspicious days, eclipse and choghadiya screens, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DaysScreensTest {

    /** The days of a month as the app stored them (month zero-based), read apart from the app's shared loader. */
    static JSONArray monthDays(int year, int month) throws Exception {
        // The stored text for a year is a JSON array holding one object per month. Each object
        // keys that month's day array by its one-based number as a string; for example, month 0 is
        // getJSONObject(0).getJSONArray("1"). The database is closed directly after the read.
        CalendarDbAdapter db = new CalendarDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        String data = db.getCalDataByYear(String.valueOf(year));
        db.database.close();
        return new JSONArray(data).getJSONObject(month).getJSONArray(String.valueOf(month + 1));
    }

    /** A data date (yyyy-MM-dd) in a display pattern. */
    private static String shown(String pattern, String date) throws Exception {
        // Parses with the data pattern, then formats with the display pattern, both in the default
        // locale.
        return new SimpleDateFormat(pattern).format(new SimpleDateFormat("yyyy-MM-dd").parse(date));
    }

    /**
     * Each row comes from the adapter's getView with no view to reuse, so every row is rendered,
     * whatever is on screen. A row's text is each id's text followed by "|"; for example, two ids
     * give "a|b|".
     */
    private static List<String> rows(ListView list, int... ids) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : ids) {
                text.append(((TextView) row.findViewById(id)).getText()).append('|');
            }
            out.add(text.toString());
        }
        return out;
    }

    /** The month's auspicious days listed; the menu swaps to the dotted calendar and back. */
    @Test
    public void auspiciousListAndDottedCalendarFollowTheMonthsData() throws Exception {
        MainActivity main = Harness.start();
        Harness.open(main, R.id.nav_ausdays);
        assertTrue(CalendarScreensTest.shown(main) instanceof AuspiciousDaysFragment2);
        ListView list = CalendarScreensTest.shown(main).getView().findViewById(R.id.lvAusDays);
        assertTrue(Harness.idleUntil(() -> list.getAdapter() != null, 20000));

        CalendarDay today = CalendarDay.today();
        JSONArray days = monthDays(today.getYear(), today.getMonth());
        List<String> expected = new ArrayList<>();
        Map<Integer, Integer> dots = new TreeMap<>();
        // Every day gets a dot count, including 0, keyed by its day of the month. Only days marked
        // above 0 become rows. A mark of 2 shows " **" and any other positive mark shows " *".
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            int mark = Integer.parseInt(day.getString("Auspicious"));
            dots.put(i + 1, mark);
            if (mark > 0) {
                expected.add(shown("d MMMM", day.getString("Date")) + "|"
                        + day.getString("Month") + " " + day.getString("Sud_vad") + " " + day.getString("Tithi")
                        + "|" + (mark == 2 ? " **" : " *") + "|");
            }
        }
        assertEquals(expected, rows(list, R.id.tvAusDate, R.id.tvAusTithi, R.id.ivAusdays));

        // The menu is rebuilt for the current fragment before the visibility of its items is read.
        main.invalidateOptionsMenu();
        Harness.settle();
        assertTrue(main.menu.findItem(R.id.miCalendar).isVisible());
        shadowOf(main).clickMenuItem(R.id.miCalendar);
        Harness.settle();
        assertTrue(CalendarScreensTest.shown(main) instanceof AuspiciousDaysFragment);
        MaterialCalendarView calendar = CalendarScreensTest.shown(main).getView().findViewById(R.id.calendarView);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        ListView dayRow = CalendarScreensTest.shown(main).getView().findViewById(R.id.lvAusDays);
        assertTrue(Harness.idleUntil(() -> dayRow.getAdapter() != null, 20000));
        assertEquals(dots, dotsOf(calendar, today));
        // The day shown in the row is today's, and no other day carries the selected mark.
        assertEquals(Arrays.asList(new SimpleDateFormat("EEEE, d MMM yyyy").format(today.getDate()) + "|"),
                rows(dayRow, R.id.tvCalDate));
        // Reads the fragment's dateSelectionStore and then that object's selectedDay through
        // reflection. Either no selection or today passes.
        Object marked = field(field(CalendarScreensTest.shown(main), "dateSelectionStore"), "selectedDay");
        assertTrue(String.valueOf(marked), marked == null || marked.equals(today));

        main.invalidateOptionsMenu();
        Harness.settle();
        assertTrue(main.menu.findItem(R.id.miCalendarList).isVisible());
        shadowOf(main).clickMenuItem(R.id.miCalendarList);
        Harness.settle();
        assertTrue(CalendarScreensTest.shown(main) instanceof AuspiciousDaysFragment2);
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Day of the month to the number of dots drawn under it, for the days of today's month. */
    private static Map<Integer, Integer> dotsOf(View view, CalendarDay month) {
        Map<Integer, Integer> out = new TreeMap<>();
        collectDots(view, month, out);
        return out;
    }

    /**
     * DayViews outside the given month are skipped. A span repeated at one offset counts once; for
     * example, offsets {a, a, b} give 2. If the same day turns up in more than one DayView, the
     * larger count is kept.
     */
    private static void collectDots(View view, CalendarDay month, Map<Integer, Integer> out) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectDots(((ViewGroup) view).getChildAt(i), month, out);
            }
        } else if (view.getClass().getSimpleName().equals("DayView")) {
            try {
                Method getDate = view.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                CalendarDay day = (CalendarDay) getDate.invoke(view);
                CharSequence text = ((TextView) view).getText();
                if (day.getYear() == month.getYear() && day.getMonth() == month.getMonth()) {
                    // A dot is drawn at its span's offset; a span repeated at one offset is one dot.
                    Set<Object> offsets = new HashSet<>();
                    Field offset = CircleBackgroundSpan.class.getDeclaredField("offset");
                    offset.setAccessible(true);
                    for (Object span : text instanceof Spanned
                            ? ((Spanned) text).getSpans(0, text.length(), CircleBackgroundSpan.class) : new Object[0]) {
                        offsets.add(offset.get(span));
                    }
                    out.put(day.getDay(), Math.max(offsets.size(), out.getOrDefault(day.getDay(), 0)));
                }
            } catch (ReflectiveOperationException e) {
                // Reflection failures become AssertionErrors. This lets the recursion run without
                // declaring checked exceptions, while still failing the test.
                throw new AssertionError(e);
            }
        }
    }

    /** Solar and Lunar tabs, each listing that grahan type's days of the toolbar year; the year picker reloads them, and an unreadable year lists none. */
    @Test
    public void eclipseTabsListTheYearsSolarAndLunarGrahans() throws Exception {
        // The year in the toolbar starts at the current year. Selecting each tab must move the
        // pager to the same index before that page's rows are checked.
        MainActivity main = Harness.start();
        Harness.open(main, R.id.nav_eclipse);
        assertTrue(CalendarScreensTest.shown(main) instanceof EclipseFragment);
        int year = CalendarDay.today().getYear();
        assertEquals(String.valueOf(year), ((TextView) main.findViewById(R.id.tbtvyear)).getText().toString());
        TabLayout tabs = CalendarScreensTest.shown(main).getView().findViewById(R.id.tabLayout);
        ViewPager pager = CalendarScreensTest.shown(main).getView().findViewById(R.id.viewPager);
        for (int tab = 0; tab < 2; tab++) {
            tabs.getTabAt(tab).select();
            Harness.settle();
            assertEquals(tab, pager.getCurrentItem());
            assertEclipses(pager, tab, year);
        }

        // After another year is picked, the pager stays on the last selected tab, 1, and both tabs
        // list the new year's grahans.
        pickYear(main, year + 1);
        assertEquals(1, pager.getCurrentItem());
        for (int tab = 0; tab < 2; tab++) {
            assertEclipses(pager, tab, year + 1);
        }

        // A year whose stored data is unreadable lists nothing, not the year shown before.
        CalendarDbAdapter db = new CalendarDbAdapter(RuntimeEnvironment.getApplication()).open();
        // Empties the stored text for the current year, then closes the helper. Picking that year
        // again leaves the shown page's list with an adapter but no rows.
        db.database.execSQL("UPDATE jsoncaldata SET cydata = '' WHERE year = ?", new Object[] {String.valueOf(year)});
        db.dbHelper.close();
        pickYear(main, year);
        // instantiateItem gives back the fragment the pager already holds at that position.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        ListView list = page.getView().findViewById(R.id.lvECTabs);
        assertTrue(Harness.idleUntil(() -> list.getAdapter() != null, 20000));
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Taps the toolbar and sets the year in the picker it opens. */
    static void pickYear(MainActivity main, int year) {
        main.findViewById(R.id.toolbar).performClick();
        Harness.settle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("Date Picker")).getDialog();
        picker.updateDate(year, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();
    }

    /** The tab's rows are the year's grahans of its type (solar, then lunar), in date order. */
    private static void assertEclipses(ViewPager pager, int tab, int year) throws Exception {
        // Tab 0 matches days whose GrahanType equals the first string, and tab 1 those equal to
        // the second, as the data stores them.
        String type = tab == 0 ? "સૂર્યગ્રહણ" : "ચંદ્રગ્રહણ";
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        assertTrue(page instanceof CalendarListFragment);
        ListView list = page.getView().findViewById(R.id.lvECTabs);
        assertTrue(Harness.idleUntil(() -> list.getAdapter() != null, 20000));
        List<String> expected = new ArrayList<>();
        // Scanning months 0 to 11, and each month's days in order, gives the expected rows in date
        // order. Each row is the date, the type plus " \n", and the text plus " \n". At least one
        // grahan is required, so an empty list cannot pass.
        for (int m = 0; m < 12; m++) {
            JSONArray days = monthDays(year, m);
            for (int i = 0; i < days.length(); i++) {
                JSONArray grahans = days.getJSONObject(i).optJSONArray("Grahans");
                for (int g = 0; grahans != null && g < grahans.length(); g++) {
                    if (grahans.getJSONObject(g).getString("GrahanType").equals(type)) {
                        expected.add(shown("EEEE, d MMM yyyy", days.getJSONObject(i).getString("Date"))
                                + "|" + type + " \n|" + grahans.getJSONObject(g).getString("Text") + " \n|");
                    }
                }
            }
        }
        assertTrue(expected.size() > 0);
        assertEquals(expected, rows(list, R.id.tvGrahanDate, R.id.tvGrahanType, R.id.tvGrahanText));
    }

    /** Day and Night images, whose pages go with the screen when it is left; a tap opens the picture in a dialog that zooms with a pinch. */
    @Test
    public void choghadiyaTapOpensZoomableImage() throws Exception {
        // After leaving for the about screen and coming back, the fragment manager must hold a
        // single fragment. So the pages of the earlier visit went away with it.
        MainActivity main = Harness.start();
        Harness.open(main, R.id.nav_cholist);
        Harness.open(main, R.id.nav_about);
        Harness.open(main, R.id.nav_cholist);
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        assertTrue(CalendarScreensTest.shown(main) instanceof ChoghadiyaFragment);
        ViewPager pager = CalendarScreensTest.shown(main).getView().findViewById(R.id.chviewPager);
        // Page 0 must show the day picture as its background, and page 1 the night one.
        int[] pictures = {R.drawable.choghadia, R.drawable.choghadia_n};
        for (int tab = 0; tab < 2; tab++) {
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
            ImageView image = page.getView().findViewById(R.id.ivChDay);
            assertEquals(pictures[tab], shadowOf(image.getBackground()).getCreatedFromResId());
        }
        // Resetting first means getLatestDialog returns the dialog the tap opens, not an earlier
        // one.
        ShadowDialog.reset();
        Fragment night = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        night.getView().findViewById(R.id.ivChDay).performClick();
        Harness.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TouchImageView zoom = dialog.findViewById(R.id.tivch);
        assertEquals(R.drawable.choghadia_n, shadowOf(zoom.getDrawable()).getCreatedFromResId());

        // The fitted scale is the matrix scale at zoom 1. A pinch from 100 to 400 pixels raises
        // it. A pinch from 10 to 1000 asks for 100 times as much, but TouchImageView clamps its
        // zoom at the maximum it was given, asserted here as four times the fitted scale.
        float fitted = scale(zoom);
        pinch(zoom, 100, 400);
        assertTrue(scale(zoom) > fitted);
        pinch(zoom, 10, 1000);
        assertEquals(4 * fitted, scale(zoom), 0.01f);
    }

    /**
     * TouchImageView scales both axes by the same factor, so the x scale alone gives the zoom.
     */
    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers moving apart from gap to gap2 pixels, around the view's centre. */
    private static void pinch(View view, float gap, float gap2) {
        // Finger 0 goes down on the left. Finger 1 goes down as pointer index 1, shifted into the
        // action. Ten moves widen the gap in equal steps, e.g. 100 to 400 goes 130, 160 and on to
        // 400. Finger 1 then lifts, and finger 0 lifts at its last position.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        props[0].toolType = props[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - gap / 2, cy, 0));
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, cx, cy, gap));
        for (int step = 1; step <= 10; step++) {
            float g = gap + (gap2 - gap) * step / 10;
            view.dispatchTouchEvent(event(t, t + step * 10, MotionEvent.ACTION_MOVE, props, cx, cy, g));
        }
        view.dispatchTouchEvent(event(t, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, cx, cy, gap2));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 130, MotionEvent.ACTION_UP, cx - gap2 / 2, cy, 0));
    }

    /**
     * Places the two pointers on a horizontal line through the centre, at minus and plus half the
     * gap. Both have pressure and size 1. The remaining arguments give meta state 0, button state
     * 0, precisions 1 and 1, and device, edge flags, source and flags all 0.
     */
    private static MotionEvent event(long down, long time, int action, MotionEvent.PointerProperties[] props,
            float cx, float cy, float gap) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = cx - gap / 2;
        coords[1].x = cx + gap / 2;
        coords[0].y = coords[1].y = cy;
        coords[0].pressure = coords[1].pressure = coords[0].size = coords[1].size = 1;
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}

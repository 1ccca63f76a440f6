/*
 * Robolectric tests that start the app through Harness and click the star, notes and share icons
 * on today's Calendar row. They check the Favourites and Notes screens, the toasts, the dialogs
 * and the started chooser intent. The list helper lays out the whole window so a screen's ListView
 * holds real child rows. toast() and dialog() read the newest toast and dialog Robolectric
 * recorded. Favourites are checked through their screen, while notes are also counted straight
 * from the notes table through NotesDbAdapter, keyed by the day's yyyy-MM-dd title.
 */
package org.talleria.nirnay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.talleria.nirnay.beans.CalendarData;
import org.talleria.nirnay.utils.CalendarFavorites;
import org.talleria.nirnay.utils.NotesDbAdapter;

/** The star, notes and share icons of a day row, and the Favourites and Notes screens. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesNotesTest {
    /**
     * The yyyy-MM-dd form of the service's "Date" fields, which is also the title notes are stored
     * under (see notesOn).
     */
    private static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The date text shown on day, favourite and note rows; with no locale given it formats in the
     * default one, unlike the French copy built in the first test.
     */
    private static final SimpleDateFormat SHOWN = new SimpleDateFormat("EEEE, d MMM yyyy");

    /** The laid-out rows of the current screen's list. */
    private static ListView list(MainActivity main, int id) {
        // The current screen is whatever fragment fills content_frame, so this must run after
        // Harness.open has settled the switch.
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = screen.getView().findViewById(id);
        // Fails the test if the screen's load sets no adapter within 20 seconds.
        assertTrue(Harness.idleUntil(() -> list.getAdapter() != null, 20000));
        View root = main.getWindow().getDecorView();
        // ListView creates its child views only during layout, so the decor view is measured and
        // laid out at 480 by 1600 first; without it getChildAt would return null.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return list;
    }

    /** Today's row on the Calendar screen, the one the app opens on. */
    private static View todayRow(MainActivity main) {
        ListView list = list(main, R.id.lvCalendar);
        // The Calendar list opens on today, so its first child is today's row; the next line
        // checks that.
        View row = list.getChildAt(0);
        assertEquals(SHOWN.format(CalendarDay.today().getDate()), text(row, R.id.tvCalDate));
        return row;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // The wait's result is ignored: if no toast comes within 10 seconds the text is null and
        // the caller's assertEquals fails instead.
        Harness.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        String text = ShadowToast.getTextOfLatestToast();
        // Cleared so the next call waits for a new toast instead of reading this one again.
        ShadowToast.reset();
        return text;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types the note into the open editor and presses the button. */
    private static void editNote(String note, int button) {
        // The editor is the newest dialog, so a click that opens no dialog leaves an older one
        // here and the isShowing check may not catch it.
        AlertDialog editor = dialog();
        assertTrue(editor.isShowing());
        ((EditText) find(editor.getWindow().getDecorView(), EditText.class)).setText(note);
        editor.getButton(button).performClick();
        // Gives the save and its toast time to run on the looper before the caller reads them.
        Harness.settle();
    }

    /**
     * Depth-first, parent before children; returns the first view of the type or null. Used to
     * reach the editor's EditText, which has no id here.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        // A view that is not a ViewGroup skips the loop and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static long notesOn(String isoDate) {
        NotesDbAdapter db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
        // Counts rows whose title is the date; the tests expect 1 while a day has a note and 0
        // after deletion.
        long n = DatabaseUtils.queryNumEntries(db.database, "notes", "title=?", new String[]{isoDate});
        // Closes the helper this method opened, so each count uses and releases its own
        // connection.
        db.dbHelper.close();
        return n;
    }

    /** The row's star adds the day, beside one saved under another locale; the Favourites screen lists it, its unstar removes it. */
    @Test
    public void starListsDayInFavouritesAndUnstarRemovesIt() throws Exception {
        MainActivity main = Harness.start();
        // Next year's 3 March in the row date pattern but French: a favourite of another year and
        // locale that must not show among this year's.
        String french = new SimpleDateFormat("EEEE, d MMM yyyy", Locale.FRENCH).format(ISO.parse((CalendarDay.today().getYear() + 1) + "-03-03"));
        // Stored directly under id 99 before today's star is clicked, so the screen must skip it
        // and list only today's.
        new CalendarFavorites().addFavorite(main, new CalendarData(99, french, "", "", "", "", "", "", ""));
        View row = todayRow(main);
        row.findViewById(R.id.ivCalFavourite).performClick();
        assertEquals("Added to Favorite", toast());

        Harness.open(main, R.id.nav_fav);
        ListView favourites = list(main, R.id.lvFavList);
        // Only today's favourite counts; the French entry is next year's.
        assertEquals(1, favourites.getAdapter().getCount());
        View fav = favourites.getChildAt(0);
        assertEquals(text(row, R.id.tvCalDate), text(fav, R.id.tvFavDate));
        assertEquals(text(row, R.id.tvCalTithi), text(fav, R.id.tvFavTithi));

        // Clicking the row first, then checking its star is visible, before the star is used to
        // unstar.
        favourites.performItemClick(fav, 0, 0);
        assertEquals(View.VISIBLE, fav.findViewById(R.id.ivFavFavourite).getVisibility());
        fav.findViewById(R.id.ivFavFavourite).performClick();
        assertEquals("Removed from Favorite", toast());
        // Reopening the screen reloads from the store, so the empty list shows the removal was
        // saved, not just hidden.
        Harness.open(main, R.id.nav_fav);
        assertEquals(0, list(main, R.id.lvFavList).getAdapter().getCount());
    }

    /** The Favourites screen shows one year's favourites in date order; its year picker shows another. */
    @Test
    public void favouritesAreSortedByDateAndFilteredByYear() throws Exception {
        MainActivity main = Harness.start();
        int year = CalendarDay.today().getYear();
        CalendarFavorites store = new CalendarFavorites();
        // Each entry is year, zero-based month, day: 20 Oct, 3 Mar next year, 5 Feb, 2 Oct. They
        // are added out of date order so the screen's sorting is what puts them in order.
        int[][] days = {{year, 9, 20}, {year + 1, 2, 3}, {year, 1, 5}, {year, 9, 2}};
        for (int i = 0; i < days.length; i++) {
            // The month's array starts at day 1, hence the minus one.
            JSONObject json = DaysScreensTest.monthDays(days[i][0], days[i][1]).getJSONObject(days[i][2] - 1);
            // The favourite is stored with the SHOWN text of the service's date, the form the
            // Favourites rows show.
            store.addFavorite(main, new CalendarData(i, SHOWN.format(ISO.parse(json.getString("Date"))),
                    json.getString("Month"), "", "", "", "", "", ""));
        }

        Harness.open(main, R.id.nav_fav);
        // Only this year's three, sorted: 5 Feb, 2 Oct, 20 Oct; the next-year entry is filtered
        // out.
        assertEquals(Arrays.asList(year + "-02-05", year + "-10-02", year + "-10-20"), dates(list(main, R.id.lvFavList)));

        // After picking next year the subtitle shows it and only the 3 March favourite is listed.
        DaysScreensTest.pickYear(main, year + 1);
        assertEquals(String.valueOf(year + 1), ((TextView) main.findViewById(R.id.tbtvtitle2)).getText().toString());
        assertEquals(Arrays.asList((year + 1) + "-03-03"), dates(list(main, R.id.lvFavList)));
    }

    private static List<String> dates(ListView list) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds every row, including rows outside the laid-out
            // area, and the shown date is parsed back to ISO for comparison.
            out.add(ISO.format(SHOWN.parse(text(list.getAdapter().getView(i, null, list), R.id.tvFavDate))));
        }
        return out;
    }

    /** The row's notes icon creates the note; the Notes screen lists, edits and, once confirmed, deletes it. */
    @Test
    public void noteCreatedFromRowIsListedEditedAndDeleted() throws Exception {
        MainActivity main = Harness.start();
        // The ISO form of today, the title the note is expected under in the table.
        String day = ISO.format(CalendarDay.today().getDate());
        View row = todayRow(main);
        row.findViewById(R.id.ivCalNotes).performClick();
        // The notes icon opens the editor; the positive button saves a new note for the day.
        editNote("Bring flowers", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Note created!", toast());
        // The row's own notes line updates in place, prefixed with "Notes: ".
        assertEquals("Notes: Bring flowers", text(row, R.id.tvCalNotes));

        Harness.open(main, R.id.nav_notes);
        ListView notes = list(main, R.id.lvNotesList);
        assertEquals(1, notes.getAdapter().getCount());
        View note = notes.getChildAt(0);
        assertEquals(text(row, R.id.tvCalDate), text(note, R.id.tvNotesDate));
        // Trimmed because the Notes row's text carries surrounding whitespace.
        assertEquals("Bring flowers", text(note, R.id.tvCalNotes).trim());

        note.findViewById(R.id.ivNoteEdit).performClick();
        editNote("Bring fruit", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Note updated!", toast());
        Harness.open(main, R.id.nav_notes);
        notes = list(main, R.id.lvNotesList);
        assertEquals(1, notes.getAdapter().getCount());
        assertEquals("Bring fruit", text(notes.getChildAt(0), R.id.tvCalNotes).trim());
        // The edit changed the existing note rather than adding a second one for the day.
        assertEquals(1, notesOn(day));

        notes.getChildAt(0).findViewById(R.id.ivNoteDelete).performClick();
        // The delete icon only asks for confirmation; nothing is removed until the positive
        // button.
        assertEquals("Are you sure?", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Deleted", toast());
        assertEquals(0, list(main, R.id.lvNotesList).getAdapter().getCount());
        // The deletion reaches the table, not just the list.
        assertEquals(0, notesOn(day));
    }

    /** One note per day: the row's editor shows the bare note and saving updates it; Cancel and No change nothing. */
    @Test
    public void noteStaysOnePerDayAndChangesOnlyWhenConfirmed() throws Exception {
        MainActivity main = Harness.start();
        String day = ISO.format(CalendarDay.today().getDate());
        View row = todayRow(main);
        row.findViewById(R.id.ivCalNotes).performClick();
        editNote("Fast", DialogInterface.BUTTON_POSITIVE);
        // Consumes the creation toast so the next toast() reads the update's.
        toast();

        row.findViewById(R.id.ivCalNotes).performClick();
        EditText field = (EditText) find(dialog().getWindow().getDecorView(), EditText.class);
        // Reopening the editor prefills the bare note, without the row's "Notes: " prefix.
        assertEquals("Fast", field.getText().toString());
        editNote("Fast and pray", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Note updated!", toast());
        row.findViewById(R.id.ivCalNotes).performClick();
        // Cancel (negative) discards the typed text; the count stays 1 and the list below still
        // shows the saved text.
        editNote("Discarded", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, notesOn(day));

        Harness.open(main, R.id.nav_notes);
        ListView notes = list(main, R.id.lvNotesList);
        assertEquals("Fast and pray", text(notes.getChildAt(0), R.id.tvCalNotes).trim());
        notes.getChildAt(0).findViewById(R.id.ivNoteDelete).performClick();
        // Answering no to the delete prompt closes it and keeps the note both in the table and on
        // the screen.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.settle();
        assertFalse(dialog().isShowing());
        assertEquals(1, notesOn(day));
        assertEquals(1, list(main, R.id.lvNotesList).getAdapter().getCount());
    }

    /** The row's share icon sends the day's text through a chooser. */
    @Test
    public void shareSendsTheDaysTextThroughChooser() throws Exception {
        MainActivity main = Harness.start();
        CalendarDay today = CalendarDay.today();
        // Today's day object from the same service data the app loaded, used to build the expected
        // share text.
        JSONObject day = DaysScreensTest.monthDays(today.getYear(), today.getMonth()).getJSONObject(today.getDay() - 1);
        todayRow(main).findViewById(R.id.ivCalShare).performClick();

        // The share click starts a chooser, and the real ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // Only a prefix is required: date line, then month, paksha-style field, tithi and ", VS "
        // year, a blank line, then both remarks; the message shows the actual text on failure.
        assertTrue(shared, shared.startsWith(SHOWN.format(today.getDate()) + "\n" + day.getString("Month") + " "
                + day.getString("Sud_vad") + " " + day.getString("Tithi") + ", VS " + day.getString("samvat")
                + "\n\n" + day.getString("remark1") + " " + day.getString("remark2")));
    }
}

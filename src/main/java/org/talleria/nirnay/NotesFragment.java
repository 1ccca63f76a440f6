/*
 * Shows one year's notes as a list and lets the user change the year, edit a note or delete one.
 * onCreateView sets the toolbar title and year, keeps the activity and list view, and calls
 * loadNotes. loadNotes queries the notes whose title contains the year text and installs a new
 * cursor adapter. The year picker and the delete confirmation both call loadNotes again to refresh
 * the list. Each row's getView wires the row touch listener, the edit and delete buttons and the
 * date reformatting, while onTouch slides out the panel of the row held in touchedPosition and
 * then clears it.
 */
package org.talleria.nirnay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.talleria.nirnay.utils.ListGestureActivity;
import org.talleria.nirnay.utils.NoteEditorDialog;
import org.talleria.nirnay.utils.NotesDbAdapter;
import org.talleria.nirnay.utils.YearPickerFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class NotesFragment extends ListGestureActivity implements View.OnTouchListener {

    View rootView;
    NotesDbAdapter dbHelper;
    Activity activity;
    private ListView notesList;
    private SimpleCursorAdapter adapter;
    private int year;
    /**
     * Marks touchedPosition as having no open row panel; onTouch uses any other value as a child
     * index of notesList.
     */
    private final int noSelection = -1;
    protected int touchedPosition = noSelection;

    public NotesFragment() {
    }

    /**
     * Requires activity and notesList to be set, as onCreateView does before its first call. Each
     * call stores a new NotesDbAdapter in dbHelper, so every row's delete handler uses the helper
     * left there by the latest call.
     */
    final void loadNotes() {
        //DBMethod
        dbHelper = new NotesDbAdapter(activity);
        dbHelper.open();
        String yearText = String.valueOf(year);
        // The filter matches the year digits anywhere in the title. The titles are sorted as text,
        // which for the yyyy-MM-dd titles that svdf parses below is also date order.
        Cursor noteCursor = dbHelper.database.query("notes", new String[]{"_id", "title", "body"},
                "title like '%" + yearText + "%'", null, null, null, "title ASC");
        activity.startManagingCursor(noteCursor);
        // svdf reads the stored title form, and tvdf writes the display form: full weekday name,
        // unpadded day, short month name and year.
        final SimpleDateFormat svdf = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat tvdf = new SimpleDateFormat("EEEE, d MMM yyyy");

        // The cursor of the adapter being replaced is closed here, as nothing else manages it.
        if (adapter != null) adapter.getCursor().close();
        String[] from = new String[]{"title", "body", "_id"};
        int[] to = new int[]{R.id.tvNotesDate, R.id.tvCalNotes, R.id.tvNotesId};
        // Columns are mapped by order: title to the date view, body to the notes view and _id to
        // the id view, which getView reads back as noteId.
        adapter = new SimpleCursorAdapter(activity, R.layout.content_notes_layout, noteCursor, from, to) {
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View row = super.getView(position, convertView, parent);

                row.setOnTouchListener(NotesFragment.this);

                // Rows alternate colors, so position 0 is white, position 1 takes the calendar
                // background color, and so on.
                if (position % 2 == 0) {
                    row.setBackgroundColor(Color.WHITE);
                } else {
                    row.setBackgroundColor(getResources().getColor(R.color.colorCalendarBG));
                }

                final TextView bodyView = (TextView) row.findViewById(R.id.tvCalNotes);
                final ImageView deleteView = (ImageView) row.findViewById(R.id.ivNoteDelete);
                final ImageView editView = (ImageView) row.findViewById(R.id.ivNoteEdit);
                final TextView dateView = (TextView) row.findViewById(R.id.tvNotesDate);
                final String noteId = ((TextView) row.findViewById(R.id.tvNotesId)).getText().toString();

                //DBMethod
                NotesDbAdapter noteDB = new NotesDbAdapter(getActivity());
                noteDB.open();
                // The body is looked up by title while dateView still holds the raw yyyy-MM-dd
                // text, so this must stay before the text is replaced with the display form below.
                String bodyText = noteDB.getBodiesByTitle(dateView.getText().toString());
                noteDB.dbHelper.close();
                bodyView.setText(bodyText);
                editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new NoteEditorDialog(activity, dateView.getText().toString(), bodyView.getText().toString(), row);
                    }
                });

                // If parsing fails, the stack trace is printed and date stays null, and setText
                // then receives that null.
                String date = null;
                try {
                    date = tvdf.format(svdf.parse(dateView.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                dateView.setText(date);

                // The delete button carries the note id as its tag
                deleteView.setTag(noteId);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final String id = v.getTag().toString();
                        AlertDialog.Builder builder;
                        // Lollipop and later get the device default dark dialog theme, and older
                        // versions get the Holo dark one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(activity, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        } else {
                            builder = new AlertDialog.Builder(activity, android.app.AlertDialog.THEME_HOLO_DARK);
                        }
                        builder.setTitle("Are you sure?");
                        builder.setNegativeButton("No", null);
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The tag holds the _id text bound from the cursor, so parsing it
                                // gives the row id used in the delete clause; text that is not a
                                // number would throw NumberFormatException here.
                                long rowId = Long.parseLong(id);
                                //DBMethod
                                dbHelper.open();
                                dbHelper.database.delete("notes", "_id=" + rowId, null);
                                // loadNotes replaces dbHelper and the adapter, so the deleted note
                                // disappears from the list. The helper opened here is closed first.
                                dbHelper.dbHelper.close();
                                loadNotes();
                                Toast.makeText(activity, "Deleted", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    }
                });

                return (row);
            }
        };
        notesList.setAdapter(adapter);
        // Once the adapter holds the cursor, the activity no longer manages it. It stays open
        // until the next loadNotes call closes it through adapter.getCursor().
        activity.stopManagingCursor(noteCursor);
        dbHelper.dbHelper.close();
    }

    @Override
    public void onSwipe() {
    }

    @Override
    public ListView getListView() {
        // Returns null until onCreateView has assigned the list.
        return notesList;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_notes,
                container, false);

        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        View fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        // year is reset to the current year each time the view is created, so a year picked
        // earlier does not survive recreation of the view.
        year = 0;
        CalendarDay today = CalendarDay.today();
        if (year == 0) {
            year = today.getYear();
        }

        Context ctx = getContext();
        Resources r = ctx.getResources();
        float fpx = r.getDisplayMetrics().density;
        // Converts 50 density-independent pixels to pixels, rounding to nearest: density 1.5 gives
        // 75.5, which is cast to 75, and density 2 gives 100.5, which is cast to 100.
        int px = (int) (50 * fpx + 0.5f);
        toolbar.findViewById(R.id.tbtvtitle).setPadding(0, 0, px, 0);
        toolbar.findViewById(R.id.tbtvtitle2).setPadding(0, 0, px, 0);
        ((TextView) toolbar.findViewById(R.id.tbtvtitle)).setText("NOTES");
        ((TextView) toolbar.findViewById(R.id.tbtvtitle2)).setText(String.valueOf(year));
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new YearPickerFragment();
                YearPickerFragment dpd = YearPickerFragment.newInstance(year);
                // Only the year of the picked date is used, and month and day are ignored. Setting
                // the year updates the toolbar subtitle and reloads the list for that year.
                dpd.listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int y, int monthOfYear, int dayOfMonth) {
                        year = y;
                        ((TextView) toolbar.findViewById(R.id.tbtvtitle2)).setText(String.valueOf(year));
                        loadNotes();
                    }
                };
                dpd.show(getActivity().getFragmentManager(), "Date Picker");
            }
        });

        // Both activity and notesList must be assigned before the loadNotes call below, which uses
        // them.
        activity = getActivity();
        notesList = (ListView) rootView.findViewById(R.id.lvNotesList);
        View emptyView = rootView.findViewById(R.id.empty);
        notesList.setEmptyView(emptyView);

        loadNotes();

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both calendar menu items are hidden while this screen is shown.
        menu.findItem(R.id.miCalendarList).setVisible(false);
        menu.findItem(R.id.miCalendar).setVisible(false);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // touchedPosition is a child index of the list, which counts only the rows currently on
        // screen, not an adapter position.
        if (touchedPosition != noSelection) {
            LinearLayout llnotes = ((LinearLayout) notesList.getChildAt(touchedPosition).findViewById(R.id.llnotes));
            // The panel is hidden at once and hidden again when the slide-out animation ends, so
            // it is gone even if no animation runs.
            llnotes.setVisibility(View.GONE);

            Animation animSlideRightOut = AnimationUtils.loadAnimation(llnotes.getContext(), R.anim.slide_out_right);
            if (null != animSlideRightOut) {
                animSlideRightOut.setAnimationListener(new ViewHidingAnimationListener(llnotes) {
                    @Override
                    protected void hideView(View view) {
                        view.setVisibility(View.GONE);
                    }
                });
                llnotes.startAnimation(animSlideRightOut);
            }

            // Cleared so that later touches do nothing until another row is marked.
            touchedPosition = noSelection;
        }
        // Returning false leaves the event unconsumed, so the row's own touch and click handling
        // still runs.
        return false;
    }

    /**
     * Keeps the view to hide and passes it to hideView when the animation ends; start and repeat
     * events are ignored.
     */
    abstract class ViewHidingAnimationListener implements Animation.AnimationListener {
        private final View view;

        protected ViewHidingAnimationListener(View view) {
            this.view = view;
        }

        protected abstract void hideView(View view);

        @Override
        public void onAnimationEnd(Animation animation) {
            hideView(view);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}

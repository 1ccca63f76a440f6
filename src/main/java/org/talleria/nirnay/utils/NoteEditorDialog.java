/*
 * Shows a dialog for editing the note of one date and saves it to the notes table on a background
 * task. The constructor builds and shows the dialog at once, prefilling the editor with the passed
 * text after stripping a leading "Notes:" label. Save starts a SaveNoteTask with the edited text
 * and the date string. The task turns the displayed date into a yyyy-MM-dd title, updates the row
 * with that title or inserts a new one, then shows a toast and writes the text back into the
 * tvCalNotes view found under parentView.
 */
package org.talleria.nirnay.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.talleria.nirnay.R;

public final class NoteEditorDialog {
	final Context context;
	View parentView;

	public NoteEditorDialog(final Context context, final String date,
			String currentCalNotes, final View parentView) {
		this.context = context;
		this.parentView = parentView;

		AlertDialog.Builder mBuilder;
		// API level 21 and above use the device default dark theme, and older levels use Holo
		// dark.
		if (Build.VERSION.SDK_INT >= 21) {
			// Lollipop Dialog theme
			mBuilder = new AlertDialog.Builder(this.context,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		} else {
			mBuilder = new AlertDialog.Builder(this.context,
					AlertDialog.THEME_HOLO_DARK);
		}
		mBuilder.setTitle("Create Note");
		final EditText editText = new EditText(context);
		TextView tvNoteDate = new TextView(this.context);
		tvNoteDate.setText(date);
		tvNoteDate.setTextColor(Color.WHITE);
		LinearLayout rll = new LinearLayout(this.context);
		rll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams currentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tvNoteDate.setLayoutParams(currentParams);
		editText.setLayoutParams(currentParams);
		editText.setTextColor(Color.WHITE);

		// The text arrives as displayed, with a "Notes: " prefix. The prefix and the space after it
		// are cut, so "Notes: hi" becomes "hi" and a bare "Notes:" becomes "".
		currentCalNotes = currentCalNotes.trim();
		// The length check keeps substring(0, 6) from throwing on text shorter than the label,
		// such as "Note".
		if (currentCalNotes.length() >= 6
				&& currentCalNotes.substring(0, 6).equals("Notes:"))
			currentCalNotes = currentCalNotes.substring(6,
					currentCalNotes.length()).trim();
		editText.setText(currentCalNotes);
		rll.addView(tvNoteDate);
		rll.addView(editText);
		mBuilder.setView(rll);
		mBuilder.setIcon(R.drawable.ic_dialog_notes);
		mBuilder.setNegativeButton("Cancel", null);
		mBuilder.setPositiveButton("Save",
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The text is read when Save is pressed, not when the dialog opens. It is
						// sent with the date as a two-element array, which saveNote reads as index
						// 0 for the text and index 1 for the date.
						new SaveNoteTask().execute(new String[] {
								editText.getText().toString(), date });
					}
				});

		mBuilder.show();
	}

	private final class SaveNoteTask extends AsyncTask {

		/**
		 * Becomes 1 only when an existing row is updated; onPostExecute uses it to choose between
		 * the two toasts.
		 */
		private int updateFlag = 0;

		String noteText = "";
		String noteDate = "";
		/**
		 * Created with the outer context when the task object is built, which happens in the Save
		 * click handler.
		 */
		private ProgressDialog _pd = new ProgressDialog(context);

		public SaveNoteTask() {
			super();
		}

		/**
		 * Always returns null, and the result goes unused. noteText is kept in a field so that
		 * onPostExecute can show it.
		 */
		private Boolean saveNote(String... noteDetails) {
			noteText = noteDetails[0];
			noteDate = noteDetails[1];

			NotesDbAdapter dbAdapter = new NotesDbAdapter(context);
			SimpleDateFormat dbdf = new SimpleDateFormat("yyyy-MM-dd");
			String noteId = "";
			String formatedNoteTitle = "";
			try {
				SimpleDateFormat selectedDateFormat = new SimpleDateFormat(
						"EEEE, d MMM yyyy");
				// A date such as "Monday, 3 Feb 2020" becomes the title "2020-02-03". If parsing
				// fails, the note is filed under today's date.
				Date selectedDate = selectedDateFormat.parse(noteDate);
				formatedNoteTitle = dbdf.format(selectedDate);
			} catch (ParseException e) {
				e.printStackTrace();
				formatedNoteTitle = dbdf.format(new Date());
			}

			dbAdapter.open();
			// A non-empty id means a note with this title already exists, so it is updated in
			// place rather than inserted a second time.
			noteId = dbAdapter.getIdByTitle(formatedNoteTitle);
			if (noteId != null && !noteId.isEmpty()) {
				long id = Long.parseLong(noteId);
				ContentValues args = new ContentValues();
				args.put("title", formatedNoteTitle);
				args.put("body", noteText.trim());
				dbAdapter.database.update("notes", args, "_id=" + id, null);
				updateFlag = 1;
			} else { // Need to create new note.
				ContentValues initialValues = new ContentValues();
				initialValues.put("title", formatedNoteTitle);
				initialValues.put("body", noteText.trim());
				dbAdapter.database.insert("notes", null, initialValues);
			}
			// Closes the helper opened above, once the update or insert is done.
			dbAdapter.dbHelper.close();
			return null;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// execute received a String[], and Java passes it through as the varargs array, so
			// this cast succeeds.
			return saveNote((String[]) params);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The toast and the label refresh happen even when the progress dialog was
			// cancelled, since the note is saved either way.
			if (_pd.isShowing())
				_pd.dismiss();
			if (updateFlag == 1)
				Toast.makeText(context, "Note updated!", Toast.LENGTH_SHORT)
						.show();
			else
				Toast.makeText(context, "Note created!",
						Toast.LENGTH_SHORT).show();

			TextView tv = (TextView) parentView
					.findViewById(R.id.tvCalNotes);
			// Shows the text untrimmed under the "Notes: " prefix, the same form that the
			// constructor strips when the dialog opens again.
			tv.setText("Notes: " + noteText);

		}

		@Override
		protected final void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog is visible while the save
			// runs.
			_pd.setMessage("Saving..");
			_pd.show();
		}
	}
}

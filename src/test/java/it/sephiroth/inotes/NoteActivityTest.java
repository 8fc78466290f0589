/*
 * Exercises NoteActivity as other screens and the system open it: ACTION_VIEW on a note's view
 * URI, the new-note action, ACTION_SEARCH and ACTION_SEND. Each test creates notes through
 * Host.note, builds the activity through open or view, works its buttons and menu, and then checks
 * both the views and the stored row, read through Host.text or note. The reminder test follows one
 * alarm from the picker dialog through AlarmManager and AlarmReceiver into ReminderActivity, using
 * the LastSoundPool shadow to finish the alarm sound's load by hand.
 */
package it.sephiroth.inotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.widget.TextView;

import it.sephiroth.inotes.components.DateTimePicker;
import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.receivers.AlarmReceiver;
import it.sephiroth.inotes.util.DatabaseHelper;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup runs create, start and resume, so the views are ready; the controller is returned so
	 * tests can drive later lifecycle steps such as pause and destroy.
	 */
	private ActivityController<NoteActivity> open(Intent intent) {
		return Robolectric.buildActivity(NoteActivity.class, intent).setup();
	}

	private ActivityController<NoteActivity> view(long id) {
		return open(new Intent(Intent.ACTION_VIEW, Note.NoteColumns.getNoteView(id)));
	}

	/**
	 * text_01 shows the note; while editing, the tests type into text_02 instead.
	 */
	private static String shown(NoteActivity activity) {
		return ((TextView) activity.findViewById(R.id.text_01)).getText().toString();
	}

	@Test
	public void opensNoteByItsUri() {
		long id = Host.note("buy milk");
		NoteActivity activity = view(id).get();
		assertEquals("buy milk", shown(activity));
		assertEquals("buy milk", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		// The default theme is this app: its note_content_padding* integers reach the text.
		assertEquals(6, activity.findViewById(R.id.text_01).getPaddingLeft());
	}

	@Test
	public void editAndSaveStoresText() {
		long id = Host.note("buy milk");
		NoteActivity activity = view(id).get();
		// The first click on the edit button opens the editor and the second saves, so the new
		// text reaches both the store and the display.
		activity.findViewById(R.id.button_edit).performClick();
		((TextView) activity.findViewById(R.id.text_02)).setText("buy bread");
		activity.findViewById(R.id.button_edit).performClick();
		assertEquals("buy bread", Host.text(id));
		assertEquals("buy bread", shown(activity));
	}

	@Test
	public void closingWhileEditingKeepsTheChange() {
		long id = Host.note("buy milk");
		ActivityController<NoteActivity> controller = view(id);
		controller.get().findViewById(R.id.button_edit).performClick();
		((TextView) controller.get().findViewById(R.id.text_02)).setText("buy bread");
		// Tearing the activity down without a second click still writes the edited text.
		controller.pause().stop().destroy();
		assertEquals("buy bread", Host.text(id));
	}

	@Test
	public void revertDropsTheEdit() {
		long id = Host.note("buy milk");
		NoteActivity activity = view(id).get();
		activity.findViewById(R.id.button_edit).performClick();
		((TextView) activity.findViewById(R.id.text_02)).setText("scribble");
		// Revert puts the stored text back into the editor; a second activity is then opened on
		// the same note before the store is checked.
		shadowOf(activity).clickMenuItem(R.id.edit_revert);
		assertEquals("buy milk", ((TextView) activity.findViewById(R.id.text_02)).getText().toString());
		view(id);
		assertEquals("buy milk", Host.text(id));
	}

	@Test
	public void nextAndPreviousMoveAndStopAtTheEnds() {
		long first = Host.note("one");
		long second = Host.note("two");
		long third = Host.note("three");
		NoteActivity activity = view(second).get();
		// The ids follow creation order: from the second note, next opens the third and prev the
		// first, and the activity finishes after moving.
		activity.findViewById(R.id.button_next).performClick();
		assertEquals(Note.NoteColumns.getNoteView(third), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());

		activity = view(second).get();
		activity.findViewById(R.id.button_prev).performClick();
		assertEquals(Note.NoteColumns.getNoteView(first), shadowOf(activity).getNextStartedActivity().getData());

		// At the last note next is disabled, and at the first note prev is disabled.
		assertFalse(view(third).get().findViewById(R.id.button_next).isEnabled());
		assertFalse(view(first).get().findViewById(R.id.button_prev).isEnabled());
	}

	@Test
	public void newNoteOpensInTheEditorAndIsDroppedWhenLeftEmpty() {
		ActivityController<NoteActivity> controller = open(new Intent("it.sephiroth.inotes.ACTION_NEW_NOTE"));
		// The new-note action inserts a row at once, and the activity's intent then carries that
		// row's URI, whose last segment is the id.
		long id = Long.parseLong(controller.get().getIntent().getData().getLastPathSegment());
		assertEquals("", Host.text(id));
		assertTrue(controller.get().findViewById(R.id.text_02).isShown());
		controller.pause().stop().destroy();
		// A new note left empty is removed when the activity goes away, so Host.text returns null;
		// one with text is kept.
		assertNull(Host.text(id));

		controller = open(new Intent("it.sephiroth.inotes.ACTION_NEW_NOTE"));
		id = Long.parseLong(controller.get().getIntent().getData().getLastPathSegment());
		((TextView) controller.get().findViewById(R.id.text_02)).setText("kept");
		controller.pause().stop().destroy();
		assertEquals("kept", Host.text(id));
	}

	@Test
	public void deleteAsksThenRemovesTheNote() {
		long id = Host.note("buy milk");
		NoteActivity activity = view(id).get();
		shadowOf(activity).clickMenuItem(R.id.edit_delete);
		// Host.yes confirms the delete prompt; the row is gone and the activity finishes.
		Host.yes();
		assertNull(Host.text(id));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareSendsTheText() {
		NoteActivity activity = view(Host.note("buy milk")).get();
		shadowOf(activity).clickMenuItem(R.id.edit_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and it carries the note
		// text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("buy milk", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void markCompletedTogglesTheCompletedTime() {
		long id = Host.note("buy milk");
		NoteActivity activity = view(id).get();
		shadowOf(activity).clickMenuItem(R.id.edit_completed);
		// The first menu click sets a nonzero completion time, and the second sets it back to 0.
		assertTrue(note(id).getCompleted() > 0);
		shadowOf(activity).clickMenuItem(R.id.edit_completed);
		assertEquals(0, note(id).getCompleted());
	}

	/**
	 * Reads the whole stored row fresh from the provider each call, so it sees changes made by the
	 * activity.
	 */
	private Note note(long id) {
		return DatabaseHelper.getNote(app.getContentResolver(), Note.NoteColumns.getNoteUri(id));
	}

	/** Keeps the last SoundPool that loaded a sound, so a test can finish its load. */
	@Implements(SoundPool.class)
	public static class LastSoundPool extends ShadowSoundPool {
		/**
		 * Static so the test can reach the shadow of the pool created inside ReminderActivity; it
		 * holds whichever pool loaded a sound most recently.
		 */
		static ShadowSoundPool last;

		@Implementation
		@Override
		protected int load(Context context, int resId, int priority) {
			// Recorded before the real load so the pool is known even if the load is never
			// reported finished.
			last = this;
			return super.load(context, resId, priority);
		}
	}

	@Test
	@Config(shadows = LastSoundPool.class)
	public void reminderIsStoredScheduledFiresAndResets() {
		long id = Host.note("call Anna");
		NoteActivity activity = view(id).get();
		shadowOf(activity).clickMenuItem(R.id.edit_alarm);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// One hour ahead, in milliseconds.
		long when = System.currentTimeMillis() + 3600000L;
		((DateTimePicker) dialog.findViewById(R.id.DateTimePicker)).setTime(when);
		dialog.findViewById(R.id.SetDateTime).performClick();

		// Both sides are turned into whole minutes, milliseconds over 60000 and stored seconds
		// over 60, so a sub-minute gap passes: for example 7200059000 ms gives 120000, and 7200000
		// s gives 120000 too.
		assertEquals(when / 60000L, note(id).getAlarm() / 60L);
		assertTrue(activity.findViewById(R.id.alarm_image).isShown());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The scheduled trigger is the stored alarm in seconds times 1000.
		assertEquals(note(id).getAlarm() * 1000L, alarm.getTriggerAtMs());

		// The alarm fires: the receiver opens the reminder, which shows this note.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// The receiver is called directly with the intent saved in the alarm's PendingIntent, as
		// the system would deliver it.
		new AlarmReceiver().onReceive(app, fired);
		Intent reminder = shadowOf(app).getNextStartedActivity();
		assertEquals("it.sephiroth.inotes.ACTION_REMINDER", reminder.getAction());
		Robolectric.buildActivity(ReminderActivity.class, reminder).setup();
		// The reminder dialog's message is the note text.
		assertEquals("call Anna", shadowOf(Host.dialog()).getMessage().toString());
		// The alarm sound plays once it has loaded.
		assertFalse(LastSoundPool.last.wasResourcePlayed(R.raw.alarma));
		// Marks the load as done; only then is the sound played.
		LastSoundPool.last.notifyResourceLoaded(R.raw.alarma, true);
		assertTrue(LastSoundPool.last.wasResourcePlayed(R.raw.alarma));
		// A broadcast without a type is ignored.
		new AlarmReceiver().onReceive(app, new Intent().putExtra("note_id", id));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Send to calendar needs the alarm.
		shadowOf(activity).clickMenuItem(R.id.edit_calendar);
		// With an alarm set, the calendar menu starts an activity of the calendar event type.
		assertEquals("vnd.android.cursor.item/event", shadowOf(activity).getNextStartedActivity().getType());

		shadowOf(activity).clickMenuItem(R.id.edit_alarm);
		// Reset in the picker dialog clears the stored alarm to 0 and removes the scheduled alarm.
		ShadowDialog.getLatestDialog().findViewById(R.id.ResetDateTime).performClick();
		assertEquals(0, note(id).getAlarm());
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void searchOpensTheFirstMatch() {
		Host.note("buy milk");
		Host.note("call Anna");
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "anna");
		// The lowercase query "anna" still opens "call Anna", so the match ignores case.
		assertEquals("call Anna", shown(open(search).get()));
	}

	@Test
	public void sharedTextBecomesANewNoteAndAnEmptyShareCloses() throws Exception {
		// Text in EXTRA_TEXT becomes a new note and is shown.
		NoteActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from the web")).get();
		assertEquals("from the web", shown(activity));

		File file = new File(app.getExternalCacheDir(), "shared.txt");
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("line one\nline two");
		}
		// A stream URI is read from the file; the expected "line oneline two" shows the line break
		// does not reach the displayed text.
		activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).get();
		assertEquals("line oneline two", shown(activity));

		// A share with neither text nor stream finishes without showing anything.
		assertTrue(open(new Intent(Intent.ACTION_SEND).setType("text/plain")).get().isFinishing());
	}

	@Test
	public void sharedFileFromTheAppsOwnDataIsRefused() throws Exception {
		File file = new File(app.getFilesDir(), "private.txt");
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("secret");
		}
		// A file from the app's own files directory is not read: the activity finishes and shows a
		// dialog.
		NoteActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).get();
		assertTrue(activity.isFinishing());
		assertNotNull(Host.dialog());
	}
}

/*
 * Drives MainActivity under Robolectric against the app's real note provider and shared
 * preferences, checking list order, live updates, search, delete mode, export and import, and the
 * screens, services and broadcasts the menu and startup launch. Most tests seed notes through
 * Host.note before the activity is built, then read rows back through title or the ListView count.
 * Provider changes made after the activity is set up only reach the list once Host.idle has run,
 * so each such write is followed by it. Results from other screens are fed back with
 * receiveResult, using the intent captured when the menu launched them.
 */
package it.sephiroth.inotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.SettingsUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The counts asserted below include only the notes each test adds itself, so every test expects to
 * start with an empty note store.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Tests write through this resolver straight into the provider, bypassing the activity, to
	 * change rows behind the list's back.
	 */
	private final ContentResolver resolver = app.getContentResolver();

	/**
	 * Reads the title view of one row, counted from the top; the row index is the child index, so
	 * it matches list position only while the list is unscrolled.
	 */
	private static String title(ListView list, int row) {
		// A list that has not been laid out has no child views, so the rows are built from the
		// adapter first; without this getChildAt returns nothing to read from.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(row).findViewById(R.id.note_title)).getText().toString();
	}

	@Test
	public void listsNotesNewestFirst() {
		Host.note("first");
		Host.note("second");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = activity.getListView();
		assertEquals(2, list.getCount());
		// With no sort setting the later note comes first: "second" was added after "first", so it
		// fills row 0.
		assertEquals("second", title(list, 0));
	}

	@Test
	public void sortOrderModifiedPutsTheLastChangedFirst() {
		long first = Host.note("first");
		Host.note("second");
		ContentValues cv = new ContentValues();
		// The column holds seconds, hence the division; adding 60 makes "first" the latest change
		// by one minute, ahead of "second" written moments before.
		cv.put("modified", System.currentTimeMillis() / 1000L + 60);
		resolver.update(Note.NoteColumns.getNoteUri(first), cv, null, null);
		// Stored before setupActivity so the new activity reads the "modified" order when it first
		// queries.
		SettingsUtils.setSortOrder(SettingsUtils.getSharedPreferences(app), "modified");
		assertEquals("first", title(Robolectric.setupActivity(MainActivity.class).getListView(), 0));
	}

	@Test
	public void backFromSettingsTheListTakesTheNewSortOrderAndSize() {
		long first = Host.note("first");
		Host.note("second");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.edit_settings);
		// The settings intent is kept only so the result can be routed back to the activity as if
		// that screen had closed.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The sort order, font size and note change below all happen while the activity waits for
		// the settings result.
		SettingsUtils.setSortOrder(SettingsUtils.getSharedPreferences(app), "modified");
		SettingsUtils.getSharedPreferences(app).edit().putString("main-note-font-size", "30").commit();
		ContentValues cv = new ContentValues();
		cv.put("modified", System.currentTimeMillis() / 1000L + 60);
		resolver.update(Note.NoteColumns.getNoteUri(first), cv, null, null);

		// Even a canceled result makes the list pick up the new sort order and the "30" font size;
		// row 0 becomes "first", the note pushed one minute ahead.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals("first", title(activity.getListView(), 0));
		assertEquals(30f, ((TextView) activity.getListView().getChildAt(0).findViewById(R.id.note_title)).getTextSize(), 0.01f);
	}

	@Test
	public void listFollowsProviderChangesAndHidesDeletedTasks() {
		Host.note("first");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// This note is inserted after the activity already shows its list, so a count of 2 proves
		// the list follows the provider.
		long id = Host.note("second");
		Host.idle();
		assertEquals(2, activity.getListView().getCount());

		ContentValues cv = new ContentValues();
		cv.put("gtask_deleted", 1);
		// Flagging gtask_deleted keeps the row in the table, yet the list drops it from 2 rows to
		// 1.
		resolver.update(Note.NoteColumns.getNoteUri(id), cv, null, null);
		Host.idle();
		assertEquals(1, activity.getListView().getCount());
	}

	@Test
	public void searchNarrowsTheListAndEmptySearchBringsAllBack() throws Exception {
		Host.note("buy milk");
		Host.note("call Anna");
		Host.note("buy bread");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		EditText search = (EditText) activity.findViewById(R.id.note_search);
		ListView list = activity.getListView();

		// Filtering does not finish within setText, so waitForCount polls. "buy" matches two of
		// the three notes, and clearing the text brings back all three.
		search.setText("buy");
		waitForCount(list, 2);
		search.setText("");
		waitForCount(list, 3);
	}

	/**
	 * Polls up to 100 times, 20 ms apart (about two seconds), running pending work each pass, and
	 * stops as soon as the count matches. The final assert then fails with the real count if time
	 * ran out.
	 */
	private static void waitForCount(ListView list, int count) throws InterruptedException {
		for (int i = 0; i < 100 && list.getCount() != count; i++) {
			Thread.sleep(20);
			Host.idle();
		}
		assertEquals(count, list.getCount());
	}

	@Test
	public void plusButtonOpensANewNoteAndARowOpensItsNote() {
		long id = Host.note("buy milk");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.button_plus).performClick();
		assertEquals("it.sephiroth.inotes.ACTION_NEW_NOTE", shadowOf(activity).getNextStartedActivity().getAction());

		ListView list = activity.getListView();
		// Row 0 is the only note, so its click must open that note's view URI (getNoteView, not
		// getNoteUri) with ACTION_VIEW.
		shadowOf(list).performItemClick(0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Note.NoteColumns.getNoteView(id), view.getData());
	}

	@Test
	public void deletingTwoWithConfirmLeavesOne() {
		// Set before anything else so the delete work started below runs to completion within the
		// test.
		Host.runTasksInline();
		Host.note("one");
		Host.note("two");
		long kept = Host.note("three");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.edit_delete);
		assertTrue(activity.findViewById(R.id.delete_view).isShown());
		ListView list = activity.getListView();
		// The list is newest first, so row 0 is "three" and rows 1 and 2 select "two" and "one";
		// only the note in row 0 is left.
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(2);
		activity.findViewById(R.id.delete_button).performClick();
		// Host.yes answers the delete confirmation; Host.idle then lets the list refresh to one
		// row.
		Host.yes();
		Host.idle();

		assertEquals(1, list.getCount());
		assertEquals("three", Host.text(kept));
		assertEquals("Deleted 2 notes", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.delete_view).isShown());
	}

	@Test
	public void selectAllThenDeselectAll() {
		Host.note("one");
		Host.note("two");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.edit_delete);
		TextView selectAll = (TextView) activity.findViewById(R.id.select_all_button);
		// The first click selects both notes and turns the label into "deselect all"; the second
		// click clears every selection.
		selectAll.performClick();
		assertEquals(app.getString(R.string.deselect_all), selectAll.getText().toString());
		selectAll.performClick();
		activity.findViewById(R.id.delete_button).performClick();
		// With nothing selected the delete button asks for no confirmation at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void exportThenImportBringsTheNotesBack() {
		Host.runTasksInline();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The text mixes markup, an ampersand, quotes, a newline and a non-ASCII symbol, to check
		// that all of them survive an export and import round trip.
		String text = "<b>Tom & \"Jerry\"</b>\nsecond line ☺";
		Host.note(text);
		Host.note("plain");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		shadowOf(activity).clickMenuItem(R.id.edit_export);
		// Item 0 of the export dialog writes the file only; item 1 writes it and shares it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast ends with the file path, so everything from the first '/' onward is taken as
		// an absolute path.
		File file = new File(toast.substring(toast.indexOf('/')));
		assertTrue(file.isFile());

		// Every note is removed before importing, so the 2 rows afterwards can come only from the
		// file.
		resolver.delete(Note.NoteColumns.getAllNoteUri(), null, null);
		shadowOf(activity).clickMenuItem(R.id.edit_import);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Answers the file picker with the exported file's URI, as a picker app would.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Host.idle();

		assertEquals("Imported 2 notes", ShadowToast.getTextOfLatestToast());
		assertEquals(2, activity.getListView().getCount());
		// Exactly one note holds this tail of the original text, newline and symbol included, so
		// the special characters came back intact.
		assertEquals(1, DatabaseHelper.searchNote(resolver, "Tom & \"Jerry\"</b>\nsecond line ☺").getCount());
	}

	@Test
	public void exportAndShareSendsTheFile() {
		Host.runTasksInline();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.note("plain");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.edit_export);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.idle();
		// The started activity is a chooser; the send intent sits in its EXTRA_INTENT and points
		// through EXTRA_STREAM at the exported file.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(stream.getPath()).isFile());
	}

	@Test
	public void exportWithoutStorageShowsTheError() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// A regular file named "inotes" now sits under the external storage directory, so no
		// directory of that name can be created there.
		File blocker = new File(Environment.getExternalStorageDirectory(), "inotes");
		// Makes sure the storage directory exists in the test sandbox before the file is created
		// in it.
		blocker.getParentFile().mkdirs();
		try {
			blocker.createNewFile();
		} catch (java.io.IOException e) {
			// createNewFile declares IOException and this test declares nothing, so the error is
			// rethrown as a test failure.
			throw new AssertionError(e);
		}
		shadowOf(activity).clickMenuItem(R.id.edit_export);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_cannot_create_backup_file)));
	}

	@Test
	public void startSendsAppStartAndShowsTheChangelogOncePerVersion() {
		Robolectric.setupActivity(MainActivity.class);
		Host.idle();
		// The first broadcast sent on startup must be the app-start action, and the next started
		// service the background boot service.
		assertEquals("it.sephiroth.inotes.ACTION_APP_START", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals("it.sephiroth.inotes.ACTION_BG_SERVICE_START_BOOT", shadowOf(app).getNextStartedService().getAction());
		assertNull("a new install shows no changelog", ShadowAlertDialog.getLatestAlertDialog());

		// Clearing the flag makes the next launch look like the first run of a new version.
		SettingsUtils.setApplicationChangeLogAlreadyShown(app, SettingsUtils.getSharedPreferences(app), false);
		Robolectric.setupActivity(MainActivity.class);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Google Tasks"));
		// Forgets the changelog dialog so the next assertNull reflects only the third launch;
		// without this the dialog from the second launch would still be the latest one.
		ShadowAlertDialog.reset();
		Robolectric.setupActivity(MainActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void syncMenuStartsTheDropboxSync() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.edit_sync);
		Intent sync = shadowOf(activity).getNextStartedService();
		// Other services may be started before the sync one, so the queue is drained until the
		// Dropbox sync action turns up or the queue runs out.
		while (sync != null && !"it.sephiroth.inotes.ACTION_DROPBOX_SYNC_START".equals(sync.getAction())) {
			sync = shadowOf(activity).getNextStartedService();
		}
		assertTrue(sync != null);
	}

	@Test
	public void themeChangedInSettingsOffersARestart() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.edit_settings);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// A RESULT_OK carrying EXTRA_THEME_CHANGED makes the activity offer a restart, which
		// Host.yes accepts; the activity then finishes and starts a new MainActivity.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra(SettingsActivity.EXTRA_THEME_CHANGED, true));
		Host.yes();
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}

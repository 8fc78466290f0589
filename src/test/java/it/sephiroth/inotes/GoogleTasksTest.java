/*
 * Robolectric tests of Google Tasks sync. Before each test an account is added, chosen on the
 * settings screen and enabled, and the confirm dialog is accepted. Remote tasks are kept in a
 * Tasks object for that account name, with its files under a temporary folder named through a
 * system property; tests insert and update tasks there and read them back. syncNow clicks the
 * preference, runs the service that starts, and polls for notification 144 or 143 to learn the
 * outcome.
 */
package it.sephiroth.inotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.google.api.services.tasks.v1.Tasks;
import com.google.api.services.tasks.v1.model.Task;

import it.sephiroth.inotes.providers.NoteProvider;
import it.sephiroth.inotes.service.GTasksSyncService;
import it.sephiroth.inotes.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleTasksTest {

	@Rule
	public TemporaryFolder server = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final Account account = new Account("me@gmail.com", "com.google");
	private Tasks remote;
	private GoogleTasksSettingsActivity screen;

	@Before
	public void enableOnTheSettingsScreen() {
		// The property is set before the Tasks object is built, so both the test and the service
		// use this test's folder.
		System.setProperty("gtasks.standin.dir", server.getRoot().getPath());
		remote = new Tasks(account.name);
		shadowOf(AccountManager.get(app)).addAccount(account);

		screen = Robolectric.buildActivity(GoogleTasksSettingsActivity.class, new Intent("it.sephiroth.inotes.ACTION_GTASKS_SETTINGS")).setup().get();
		((ListPreference) screen.findPreference("gtasks-account")).setValue(account.name);
		Preference enabled = screen.findPreference("gtasks-enabled");
		// The change listener is called with true directly, as if the box had been ticked;
		// Host.yes then accepts the dialog it opens.
		enabled.getOnPreferenceChangeListener().onPreferenceChange(enabled, true);
		Host.yes();
	}

	/** Sync now on the settings screen, run by the service; waits for and returns the notification shown. */
	private Notification syncNow() throws InterruptedException {
		Preference now = screen.findPreference("gtasks-sync-now");
		now.getOnPreferenceClickListener().onPreferenceClick(now);
		Intent intent = shadowOf(screen).getNextStartedService();
		Robolectric.buildService(GTasksSyncService.class, intent).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = null;
		// Idles the main looper and checks both notification ids every 20 ms, up to about 10 s;
		// returns null if neither appears.
		for (int i = 0; i < 500 && shown == null; i++) {
			Thread.sleep(20);
			Host.idle();
			shown = shadowOf(manager).getNotification(144);
			if (shown == null) shown = shadowOf(manager).getNotification(143);
		}
		return shown;
	}

	private List<Task> liveTasks() throws Exception {
		List<Task> result = new ArrayList<Task>();
		for (Task task : remote.list()) {
			// deleted is a Boolean, so both null and false count as live.
			if (task.deleted == null || !task.deleted) result.add(task);
		}
		return result;
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void enablingSetsTheAccountsSync() {
		assertTrue(((CheckBoxPreference) screen.findPreference("gtasks-enabled")).isChecked());
		assertEquals(1, ContentResolver.getIsSyncable(account, NoteProvider.AUTHORITY));
		assertTrue(ContentResolver.getSyncAutomatically(account, NoteProvider.AUTHORITY));
		// The period is in seconds; GoogleTasksUtils.addPeriodicSync divides milliseconds by 1000,
		// so 10,800,000 ms gives 3 × 3600 = 10,800.
		assertEquals(3 * 3600L, ContentResolver.getPeriodicSyncs(account, NoteProvider.AUTHORITY).get(0).period);
	}

	@Test
	public void syncBringsTasksInAndSendsNotesOut() throws Exception {
		Task first = new Task();
		first.title = "milk";
		remote.insert(first);
		Task second = new Task();
		second.title = "title";
		second.notes = "call Anna";
		second.due = "2030-01-02T10:00:00.000Z";
		remote.insert(second);
		long mine = Host.note("written here");
		// The tasks come in away from the main thread.
		List<Boolean> onMainThread = Host.noteChangesOnMainThread();

		assertEquals(app.getString(R.string.gsync_complete_text), text(syncNow()));
		// There must be at least one change notice, and none of them on the main thread.
		assertFalse(onMainThread.isEmpty());
		assertFalse(onMainThread.contains(true));
		assertEquals(1, DatabaseHelper.searchNote(app.getContentResolver(), "milk").getCount());
		assertEquals(1, DatabaseHelper.searchNote(app.getContentResolver(), "call Anna").getCount());
		// The two inserted tasks plus the note sent from here.
		assertEquals(3, liveTasks().size());
		Task sent = null;
		for (Task task : liveTasks()) {
			if ("written here".equals(task.notes)) sent = task;
		}
		assertNotNull(sent);

		// An edit here updates the task; a note deleted here goes from both sides.
		Thread.sleep(1100);
		DatabaseHelper.updateNote(app, mine, "edited here");
		syncNow();
		assertEquals(1, countTasks("edited here"));
		DatabaseHelper.setNoteDeleted(app, mine, true);
		syncNow();
		assertEquals(0, countTasks("edited here"));
		// After the delete syncs, the note is gone here as well, and two live tasks remain.
		assertNull(Host.text(mine));
		assertEquals(2, liveTasks().size());
	}

	private int countTasks(String notes) throws Exception {
		int count = 0;
		for (Task task : liveTasks()) {
			if (notes.equals(task.notes)) count++;
		}
		return count;
	}

	@Test
	public void aChangedTaskUpdatesItsNote() throws Exception {
		Task task = new Task();
		task.notes = "before";
		task = remote.insert(task);
		syncNow();
		Thread.sleep(1100);
		task.notes = "after";
		// A completed date on the task must show up as a positive completed value on its note.
		task.completed = "2030-01-02T10:00:00.000Z";
		remote.update(task);
		syncNow();
		assertEquals(1, DatabaseHelper.searchNote(app.getContentResolver(), "after").getCount());
		assertEquals(0, DatabaseHelper.searchNote(app.getContentResolver(), "before").getCount());
		android.database.Cursor cursor = DatabaseHelper.searchNote(app.getContentResolver(), "after");
		cursor.moveToFirst();
		assertTrue(DatabaseHelper.bindNoteCursor(cursor).getCompleted() > 0);
		cursor.close();
	}

	@Test
	public void aNoteSavedHereAsksForASync() {
		long id = Host.note("buy milk");
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, new Intent(Intent.ACTION_VIEW, it.sephiroth.inotes.providers.Note.NoteColumns.getNoteView(id))).setup().get();
		// The first click enters edit mode and the second saves the new text.
		note.findViewById(R.id.button_edit).performClick();
		((android.widget.TextView) note.findViewById(R.id.text_02)).setText("buy bread");
		note.findViewById(R.id.button_edit).performClick();
		// Saving must record exactly one sync request for the account under NoteProvider's
		// authority.
		assertEquals(1, org.robolectric.shadows.ShadowContentResolver.getStatus(account, NoteProvider.AUTHORITY).syncRequests);
	}

	@Test
	public void aFailingServerShowsTheError() throws Exception {
		// The folder property now names an ordinary file, so the service fails, and the error text
		// is expected to contain that name.
		System.setProperty("gtasks.standin.dir", server.newFile("not-a-folder").getPath());
		Host.note("written here");
		Notification shown = syncNow();
		assertEquals(app.getString(R.string.sync_error_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(text(shown).contains("not-a-folder"));
		// Tapping the error notification opens MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}

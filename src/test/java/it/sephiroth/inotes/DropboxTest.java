/*
 * Robolectric tests of the Dropbox settings screen and sync service: login validation, the token
 * kept through DropBoxHelper, logout, when a sync uploads, downloads or does nothing, forced
 * transfers, and the error shown without a login. The remote side is a file tree under a JUnit
 * temporary folder, named through a system property before each test. The remote field points at
 * the database file an upload writes. run waits for the service to stop itself, and sync reads the
 * outcome from notification 43 (done) or 44 (error).
 */
package it.sephiroth.inotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import it.sephiroth.inotes.service.DropboxSyncService;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.DropBoxHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

	@Rule
	public TemporaryFolder server = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private File remote;

	@Before
	public void setUp() {
		// The folder is new for each test, so every test starts with an empty remote tree and no
		// account.
		System.setProperty("dropbox.standin.dir", server.getRoot().getPath());
		remote = new File(server.getRoot(), "files/me@example.com/dropbox/SimplyNotes/inotes.bak");
		Host.runTasksInline();
	}

	private DropBoxSettingsActivity login(String email, String password) {
		DropBoxSettingsActivity activity = Robolectric.setupActivity(DropBoxSettingsActivity.class);
		((TextView) activity.findViewById(R.id.login_email)).setText(email);
		((TextView) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_submit).performClick();
		Host.idle();
		return activity;
	}

	@Test
	public void badEmailAndShortPasswordAreRefused() {
		// An e-mail without @ is refused; three characters is too short a password, while the
		// seven of secret1 pass in other tests.
		login("nobody", "secret1");
		assertEquals(app.getString(R.string.dp_invalid_email), ShadowToast.getTextOfLatestToast());
		login("me@example.com", "abc");
		assertEquals(app.getString(R.string.dp_password_too_short), ShadowToast.getTextOfLatestToast());
		// getKeys gives null because neither refusal stored a token.
		assertNull(new DropBoxHelper(app).getKeys());
	}

	@Test
	public void loginShowsTheAccountAndLogoutClearsIt() {
		DropBoxSettingsActivity activity = login("me@example.com", "secret1");
		assertEquals(app.getString(R.string.dp_logged_into), ShadowToast.getTextOfLatestToast());
		assertTrue(((TextView) activity.findViewById(R.id.text)).getText().toString().contains("E-mail: me@example.com"));
		// The two elements are the token key and the secret.
		assertEquals(2, new DropBoxHelper(app).getKeys().length);
		assertTrue(activity.findViewById(R.id.edit_sync_now).isEnabled());

		// A new screen logs in with the stored token.
		activity = Robolectric.setupActivity(DropBoxSettingsActivity.class);
		Host.idle();
		assertFalse(activity.findViewById(R.id.login_email).isEnabled());

		// Once logged in, the same submit button logs out.
		activity.findViewById(R.id.login_submit).performClick();
		assertNull(new DropBoxHelper(app).getKeys());
		// After logout the stored e-mail reads back as an empty string, not null.
		assertEquals("", new DropBoxHelper(app).getEmail());
		assertFalse(activity.findViewById(R.id.edit_sync_now).isEnabled());
	}

	@Test
	public void wrongPasswordIsRejected() {
		// This logs in with secret1, then logs out. Logging in again with the same e-mail and
		// secret2 is refused, and no token is kept.
		login("me@example.com", "secret1").findViewById(R.id.login_submit).performClick();
		login("me@example.com", "secret2");
		assertEquals(app.getString(R.string.dp_unsuccesful_login), ShadowToast.getTextOfLatestToast());
		assertNull(new DropBoxHelper(app).getKeys());
	}

	/** Starts the service as the system does and waits until the run stops it. */
	private static void run(Intent intent) throws InterruptedException {
		DropboxSyncService service = Robolectric.buildService(DropboxSyncService.class, intent).create().startCommand(0, 1).get();
		// Polls for up to 500 × 20 ms, about 10 s, because the service does its run away from the
		// test thread.
		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(20);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Delivers what the run posted to the main thread, such as the notification.
		Host.idle();
	}

	private String sync(DropBoxSettingsActivity activity, int button) throws InterruptedException {
		activity.findViewById(button).performClick();
		Intent intent = shadowOf(activity).getNextStartedService();
		// The click can start other services first, so earlier intents are skipped until the
		// sync-start action.
		while (!"it.sephiroth.inotes.ACTION_DROPBOX_SYNC_START".equals(intent.getAction())) {
			intent = shadowOf(activity).getNextStartedService();
		}
		run(intent);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(manager).getNotification(43);
		Notification error = shadowOf(manager).getNotification(44);
		// The done notification is read if there is one; otherwise the error notification is used.
		return (done != null ? done : error).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void syncUploadsThenBringsBackANewerCopy() throws Exception {
		Host.note("one");
		long two = Host.note("two");
		Host.note("three");
		DropBoxSettingsActivity activity = login("me@example.com", "secret1");
		// The remote tree starts empty, so the first sync uploads.
		assertEquals(app.getString(R.string.sync_complete_uloaded_file), sync(activity, R.id.edit_sync_now));
		assertTrue(remote.length() > 0);

		// Another device changes note two and uploads its newer copy.
		File copy = server.newFile("copy.db");
		Files.copy(remote.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE notes SET text='two, changed elsewhere' WHERE _id=" + two);
		ContentValues later = new ContentValues();
		// Seconds, not milliseconds: the millis are divided by 1000 and 3600 is added, which dates
		// the copy one hour after now.
		later.put("modified", System.currentTimeMillis() / 1000L + 3600);
		db.update("sync", later, null, null);
		db.close();
		Files.copy(copy.toPath(), remote.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// Because the remote copy is newer, the sync replaces the local database, bringing the
		// edit and keeping all three notes.
		assertEquals(app.getString(R.string.sync_complete_replaced_database), sync(activity, R.id.edit_sync_now));
		assertEquals(1, DatabaseHelper.searchNote(app.getContentResolver(), "two, changed elsewhere").getCount());
		assertEquals(3, DatabaseHelper.getNotesList(app.getContentResolver(), null, null).getCount());

		// With both sides now the same, a third sync reports that none is needed.
		assertEquals(app.getString(R.string.sync_no_sync_need), sync(activity, R.id.edit_sync_now));
	}

	@Test
	public void forceUploadAndForceDownload() throws Exception {
		Host.note("mine");
		DropBoxSettingsActivity activity = login("me@example.com", "secret1");
		assertEquals(app.getString(R.string.sync_complete_uloaded_file), sync(activity, R.id.edit_force_upload));
		byte[] uploaded = Files.readAllBytes(remote.toPath());

		Host.note("added here");
		// The download replaces the notes away from the main thread.
		List<Boolean> onMainThread = Host.noteChangesOnMainThread();
		// Forcing the download overwrites the local note added after the upload.
		assertEquals(app.getString(R.string.sync_complete_replaced_database), sync(activity, R.id.edit_force_download));
		// The replacement must give exactly one change notice, and not on the main thread.
		assertEquals(Arrays.asList(false), onMainThread);
		assertEquals(0, DatabaseHelper.searchNote(app.getContentResolver(), "added here").getCount());
		assertEquals(1, DatabaseHelper.searchNote(app.getContentResolver(), "mine").getCount());
		// A download leaves the remote file byte for byte as it was uploaded.
		assertArrayEquals(uploaded, Files.readAllBytes(remote.toPath()));
	}

	@Test
	public void syncWithoutLoginShowsTheError() throws InterruptedException {
		// No login was made, so the service is started directly and shows the authentication error
		// as notification 44.
		run(new Intent("it.sephiroth.inotes.ACTION_DROPBOX_SYNC_START"));
		Notification error = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(44);
		assertEquals(app.getString(R.string.sync_error_cannot_authenticate), error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}

/*
 * Robolectric tests that send actions to the backup settings screen and check the results: dated
 * backup files in the external-storage folder, the restore list and the import, the removal of
 * every backup except the auto-backup file, the auto-backup alarm, and alarms restored at boot.
 * Each test starts with storage mounted, the backup folder created and three notes stored.
 * AsyncTasks run inline, so idling the main looper is enough to see an action's result. The time
 * zone a test sets is reset after it.
 */
package it.sephiroth.inotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;

import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.receivers.SystemBroadcastReceiver;
import it.sephiroth.inotes.service.BackgroundService;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.IOUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private File dir;

	@Before
	public void storage() throws Exception {
		// Without this, backup and restore work would still be pending when the test checks for
		// files and toasts.
		Host.runTasksInline();
		// MEDIA_MOUNTED is the state IOUtils.isExternalStorageAvail checks for.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = IOUtils.createDirs(app);
		Host.note("one");
		// The XML special characters in this note let the restore test check that they survive the
		// round trip through the .xml backup.
		Host.note("two & <three>");
		Host.note("four");
	}

	private ActivityController<BackupSettingsActivity> screen() {
		return Robolectric.buildActivity(BackupSettingsActivity.class).setup();
	}

	private static void run(ActivityController<BackupSettingsActivity> screen, String action) {
		// newIntent sends the action to the screen that already exists, and idle runs the work it
		// posts.
		screen.newIntent(new Intent(action));
		Host.idle();
	}

	private String[] backups() {
		String[] names = dir.list();
		// dir.list returns names in no fixed order, so they are sorted before being compared.
		Arrays.sort(names);
		return names;
	}

	@Test
	public void backUpNowWritesADatedFile() {
		run(screen(), "it.sephiroth.inotes.ACTION_SETTINGS_BACKUP_EXECUTE");
		String[] names = backups();
		assertEquals(1, names.length);
		// notes_, three groups of 2, 2 and 4 digits, three groups of 2 digits, then .xml.
		assertTrue(names[0].matches("notes_\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d-\\d\\d\\.xml"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.export_success_to)));
	}

	@After
	public void zone() {
		TimeZone.setDefault(null);
	}

	@Test
	public void restoreListsTheBackupAndImportsIt() {
		// The backup is made at 7 PM here, whatever the time of day.
		int offset = (int) ((19 - System.currentTimeMillis() / 3600000L % 24 + 36) % 24) - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
		ActivityController<BackupSettingsActivity> screen = screen();
		run(screen, "it.sephiroth.inotes.ACTION_SETTINGS_BACKUP_EXECUTE");
		// All notes are deleted so that the count after the restore comes only from the backup.
		app.getContentResolver().delete(Note.NoteColumns.getAllNoteUri(), null, null);

		run(screen, "it.sephiroth.inotes.ACTION_SETTINGS_RESTORE_EXECUTE");
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, list.getItems().length);
		assertFalse("shows a date, not the file name", list.getItems()[0].toString().startsWith("notes_"));
		// The label ends in PM only because the zone above puts the backup at 7 PM.
		assertTrue("shows the time of day", list.getItems()[0].toString().endsWith("PM"));
		list.clickOnItem(0);
		Host.idle();
		// These are the three notes stored before each test.
		assertEquals(3, DatabaseHelper.getNotesList(app.getContentResolver(), null, null).getCount());
		assertEquals(1, DatabaseHelper.searchNote(app.getContentResolver(), "two & <three>").getCount());
	}

	@Test
	public void restoreWithNoBackupSaysSo() {
		run(screen(), "it.sephiroth.inotes.ACTION_SETTINGS_RESTORE_EXECUTE");
		assertEquals(app.getString(R.string.error_no_files), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removeBackupsKeepsTheAutoBackup() throws Exception {
		ActivityController<BackupSettingsActivity> screen = screen();
		run(screen, "it.sephiroth.inotes.ACTION_SETTINGS_BACKUP_EXECUTE");
		// An empty file with the auto-backup name, which the removal has to leave in place.
		new File(dir, BackgroundService.FILENAME).createNewFile();
		run(screen, "it.sephiroth.inotes.ACTION_SETTINGS_REMOVE_BACKUPS_EXECUTE");
		Host.yes();
		assertEquals(Arrays.asList(BackgroundService.FILENAME), Arrays.asList(backups()));
		// The 1 counts the dated backup made above; the auto-backup file is not counted.
		assertEquals("Deleted 1 files", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changingTheIntervalSchedulesTheTimerWhichWritesTheAutoBackup() {
		BackupSettingsActivity activity = screen().get();
		ListPreference time = (ListPreference) activity.findPreference("auto-backup-time");
		// A value of 12 means hours, so the repeat interval expected is 12 × 3,600,000 ms.
		time.setValue("12");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(12 * 3600000L, alarm.getIntervalMs());

		Intent timer = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("it.sephiroth.inotes.ACTION_AUTO_BACKUP_TIMER", timer.getAction());
		// The service is started with the alarm's own intent, as it would be when the alarm fires.
		Robolectric.buildService(BackgroundService.class, timer).create().startCommand(0, 1);
		assertTrue(new File(dir, BackgroundService.FILENAME).length() > 0);
	}

	@Test
	public void bootStartsTheServiceWhichRestoresNoteAlarms() {
		long id = Host.note("call Anna");
		// The alarm is set one hour ahead, so it is still due when the boot restores it.
		DatabaseHelper.updateNoteAlarm(app, id, new Date(System.currentTimeMillis() + 3600000L));
		new SystemBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent boot = shadowOf(app).getNextStartedService();
		assertEquals("it.sephiroth.inotes.ACTION_BG_SERVICE_START_BOOT", boot.getAction());

		Robolectric.buildService(BackgroundService.class, boot).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		boolean noteAlarm = false;
		// The result is ORed over every scheduled alarm, so the test passes whatever position the
		// note's alarm has among them.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			noteAlarm |= shadowOf(alarm.operation).getSavedIntent().getLongExtra("note_id", 0) == id;
		}
		assertTrue(noteAlarm);
	}
}

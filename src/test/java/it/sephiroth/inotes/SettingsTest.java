/*
 * Tests SettingsActivity and ThemesSettingsActivity: the preference screens, the font choosers and
 * Google Tasks prompt started through action intents sent with newIntent, and how stored choices
 * reach NoteActivity when it is created afresh. External storage is marked mounted before each
 * test. Theme tests install a fake theme package in the shadow package manager and either run
 * background tasks inline or hold them back to check the loading dialog.
 */
package it.sephiroth.inotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.ListPreference;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.theme.ThemeManager;
import it.sephiroth.inotes.util.SettingsUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void storage() {
		// Runs before every test in this class.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private ActivityController<SettingsActivity> screen() {
		return Robolectric.buildActivity(SettingsActivity.class).setup();
	}

	/**
	 * Builds a new NoteActivity each call, so it reads the font preferences as they are at that
	 * moment.
	 */
	private Typeface noteTypeface(long id) {
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, new Intent(Intent.ACTION_VIEW, Note.NoteColumns.getNoteView(id))).setup().get();
		return ((TextView) note.findViewById(R.id.text_01)).getTypeface();
	}

	@Test
	public void aboutShowsTheVersion() {
		assertEquals("Version 2.0", screen().get().findPreference("about-simply-note").getSummary().toString());
	}

	@Test
	public void fontChoosersOfferFontFilesAndStoreTheChoice() throws Exception {
		File fontDir = ((MainApplication) app).getFontDirectory();
		// Copies a bundled font into the font directory under a new name, so the chooser lists one
		// extra file.
		Files.copy(Paths.get("src/main/assets/fonts/HelveticaNeueLight.ttf"), new File(fontDir, "Mine.ttf").toPath());
		long id = Host.note("hello");
		ActivityController<SettingsActivity> screen = screen();

		screen.newIntent(new Intent("it.sephiroth.inotes.ACTION_SETTINGS_NOTE_FONT_CLICK"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter fonts = dialog.getListView().getAdapter();
		// Four entries, with the copied file last at index 3.
		assertEquals(4, fonts.getCount());
		assertEquals("Mine.ttf", fonts.getItem(3));
		// Item 1 is stored as "Default", and its typeface is kept for comparison.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("Default", SettingsUtils.getSharedPreferences(app).getString("single-note-font-file", null));
		Typeface plain = noteTypeface(id);

		screen.newIntent(new Intent("it.sephiroth.inotes.ACTION_SETTINGS_NOTE_FONT_CLICK"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("Mine.ttf", SettingsUtils.getSharedPreferences(app).getString("single-note-font-file", null));
		// Choosing the copied file changes the typeface the note screen uses.
		assertNotEquals(plain, noteTypeface(id));

		screen.newIntent(new Intent("it.sephiroth.inotes.ACTION_SETTINGS_MAIN_FONT_CLICK"));
		// In the main font chooser, item 2 is stored as "HelveticaNeueLight".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("HelveticaNeueLight", SettingsUtils.getSharedPreferences(app).getString("main-note-font-file", null));
	}

	@Test
	public void linksOpenTheirScreens() {
		SettingsActivity settings = screen().get();
		assertEquals(ThemesSettingsActivity.class.getName(), settings.findPreference("themes-screen").getIntent().getComponent().getClassName());
		assertEquals(BackupSettingsActivity.class.getName(), settings.findPreference("backup-screen").getIntent().getComponent().getClassName());
		assertNull("no backup has run yet", settings.findPreference("backup-screen").getSummary());
		assertEquals(DropBoxSettingsActivity.class.getName(), settings.findPreference("dropbox-screen").getIntent().getComponent().getClassName());
		assertEquals("it.sephiroth.inotes.ACTION_GTASKS_SETTINGS_CLICK", settings.findPreference("gtask-screen").getIntent().getAction());
	}

	@Test
	public void sizesReachTheNoteScreen() {
		long id = Host.note("hello");
		((ListPreference) screen().get().findPreference("single-note-font-size")).setValue("24");
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, new Intent(Intent.ACTION_VIEW, Note.NoteColumns.getNoteView(id))).setup().get();
		assertEquals(24f, ((TextView) note.findViewById(R.id.text_01)).getTextSize(), 0.01f);
	}

	@Test
	public void googleTasksAsksToBuyWhenUnlicensed() {
		ActivityController<SettingsActivity> screen = screen();
		screen.newIntent(new Intent("it.sephiroth.inotes.ACTION_GTASKS_SETTINGS_CLICK"));
		// Without a license the Google Tasks entry shows the buy dialog and starts no activity.
		assertEquals(app.getString(R.string.buy_pro_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(null, shadowOf(screen.get()).getNextStartedActivity());
	}

	@Test
	public void feedbackOpensAnEmailChooser() {
		ActivityController<SettingsActivity> screen = screen();
		screen.newIntent(new Intent("it.sephiroth.inotes.ACTION_SEND_FEEDBACK"));
		Intent chooser = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND intent.
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void themesListThisAppAndInstalledThemesAndStoreTheChoice() {
		Host.runTasksInline();
		PackageInfo theme = new PackageInfo();
		theme.packageName = "it.sephiroth.inotes.theme.dark";
		theme.applicationInfo = new ApplicationInfo();
		theme.applicationInfo.packageName = theme.packageName;
		theme.applicationInfo.nonLocalizedLabel = "Dark";
		// Adds a fake package with the theme package name and the label "Dark", so the list shows
		// this app plus one theme.
		shadowOf(app.getPackageManager()).installPackage(theme);

		ThemesSettingsActivity themes = Robolectric.setupActivity(ThemesSettingsActivity.class);
		Host.idle();
		assertEquals(2, themes.getListView().getCount());
		// Row 1 is the installed theme; clicking it stores its package name as the theme.
		shadowOf(themes.getListView()).performItemClick(1);
		assertEquals("it.sephiroth.inotes.theme.dark", SettingsUtils.getApplicationTheme(SettingsUtils.getSharedPreferences(app)));
		// Runs the list refresh so the radio buttons show row 1 checked and row 0 unchecked.
		Host.idle();
		assertFalse(radio(themes, 0).isChecked());
		assertTrue(radio(themes, 1).isChecked());
		// A name the theme lacks gives 0, as for the other kinds.
		assertEquals(0f, new ThemeManager(app).getDimension("no_such_dimen"), 0f);
	}

	private static RadioButton radio(ThemesSettingsActivity themes, int row) {
		return (RadioButton) themes.getListView().getChildAt(row).findViewById(R.id.radio);
	}

	@Test
	public void themesLoadStillRunningIsDroppedOnPause() {
		// An executor that drops every task, so the themes load never finishes and its loading
		// dialog stays up.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		ActivityController<ThemesSettingsActivity> themes = Robolectric.buildActivity(ThemesSettingsActivity.class).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		themes.pause();
		// Pausing hides the loading dialog, and resuming shows it again.
		assertFalse(loading.isShowing());
		themes.resume();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}

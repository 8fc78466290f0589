/*
 * Stores and reads the app's user settings in the private "shared-settings" preference file: note
 * fonts and font sizes, list sort order and scroll position, first-run and changelog flags,
 * auto-backup timing, sync account data and the theme name. Callers get the preference object from
 * getSharedPreferences and pass it in, so every method reads and writes that one file. Each write
 * goes through a fresh editor and is committed at once. Getters return a fixed default when a key
 * is absent. The font getters turn a stored name into a Typeface and fall back to the platform
 * default font.
 */
package it.sephiroth.inotes.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import it.sephiroth.inotes.MainApplication;
import it.sephiroth.inotes.log.Logger;

import java.io.File;
import java.util.Date;

public class SettingsUtils {

	/**
	 * MODE_PRIVATE keeps the file to this app. Any context of the app opens the same named file,
	 * so values written by one caller are seen by all others.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("shared-settings", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the stored main-list font name. The two bundled names load from assets, "Default"
	 * selects the platform font, and any other value is taken as a file name inside the
	 * application's font directory. When the key is unset the default is MarkerFelt.
	 */
	public static Typeface getMainNoteTypeface(Activity context, SharedPreferences prefs) {
		String value = prefs.getString("main-note-font-file", "MarkerFelt");
		Typeface tf = null;

		try {
			if (value.equals("MarkerFelt"))
				tf = Typeface.createFromAsset(context.getAssets(), "fonts/MarkerFelt.ttc");
			else if (value.equals("HelveticaNeueLight"))
				tf = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLight.ttf");
			else if (value.equals("Default"))
				tf = null;
			else {
				// The cast requires the application object to be MainApplication. A
				// ClassCastException or an unreadable font file lands in the catch below and ends
				// in the default typeface.
				File folder = ((MainApplication) context.getApplication()).getFontDirectory();
				// With no font directory, tf stays null, so a custom name quietly falls back to
				// the default font.
				if (folder != null) {
					File file = new File(folder, value);
					tf = Typeface.createFromFile(file);
				}
			}
		} catch (Exception e) {
			// Only the failing name is logged and the exception itself is dropped, so the method
			// still returns a usable typeface.
			Logger.error(SettingsUtils.class, "error creating " + value);
		}

		// Reached with null for "Default", for a missing font directory, or after a load error.
		if (tf == null)
			tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

		return tf;
	}

	/**
	 * Uses the same resolution as getMainNoteTypeface, but reads the single-note key. Any change
	 * to font handling has to be made in both methods.
	 */
	public static Typeface getSingleNoteTypeface(Activity context, SharedPreferences prefs) {
		String value = prefs.getString("single-note-font-file", "MarkerFelt");
		Typeface tf = null;

		try {
			if (value.equals("MarkerFelt"))
				tf = Typeface.createFromAsset(context.getAssets(), "fonts/MarkerFelt.ttc");
			else if (value.equals("HelveticaNeueLight"))
				tf = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLight.ttf");
			else if (value.equals("Default"))
				tf = null;
			else {
				File folder = ((MainApplication) context.getApplication()).getFontDirectory();
				if (folder != null) {
					File file = new File(folder, value);
					tf = Typeface.createFromFile(file);
				}
			}
		} catch (Exception e) {
			Logger.error(SettingsUtils.class, "error creating " + value);
		}

		if (tf == null)
			tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

		return tf;
	}

	/**
	 * Sizes are stored as strings. If the stored text is not a decimal integer, such as "17.5",
	 * parseInt throws NumberFormatException to the caller. An absent key gives 17.
	 */
	public static int getMainNoteFontSize(SharedPreferences prefs) {
		String value = prefs.getString("main-note-font-size", "17");
		return Integer.parseInt(value);
	}

	/**
	 * Same parsing rule as the main note size. An absent key gives 18.
	 */
	public static int getSingleNoteFontSize(SharedPreferences prefs) {
		String value = prefs.getString("single-note-font-size", "18");
		return Integer.parseInt(value);
	}

	/**
	 * Same parsing rule. An absent key gives 13.
	 */
	public static int getMainDateFontSize(SharedPreferences prefs) {
		String value = prefs.getString("main-date-font-size", "13");
		return Integer.parseInt(value);
	}

	/**
	 * The name should be one that getMainNoteTypeface recognises ("MarkerFelt",
	 * "HelveticaNeueLight", "Default") or a file name in the font directory. Anything else reads
	 * back as the default typeface.
	 */
	public static void setMainNoteTypeface(SharedPreferences prefs, String fontname) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("main-note-font-file", fontname);
		editor.commit();
	}

	public static void setSingleNoteTypeface(SharedPreferences prefs, String fontname) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("single-note-font-file", fontname);
		editor.commit();
	}

	/**
	 * Failures while writing the scroll offset are logged and swallowed, so the caller never sees
	 * an exception from this setter.
	 */
	public static void setCurrentListScrollPosition(SharedPreferences prefs, int y) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("note-list-scroll-position", y);
			editor.commit();
		} catch (Exception e) {
			Logger.error(SettingsUtils.class, e.toString());
		}
	}

	/**
	 * Both this and getDropboxAccessSecret return null until a value has been stored through the
	 * matching setter.
	 */
	public static String getDropboxAccessKeyName(SharedPreferences prefs) {
		return prefs.getString("ACCESS_KEY", null);

	}

	public static String getDropboxAccessSecret(SharedPreferences prefs) {
		return prefs.getString("ACCESS_SECRET", null);
	}

	public static void setDropboxAccessKeyName(SharedPreferences prefs, String key) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ACCESS_KEY", key);
		editor.commit();
	}

	public static void setDropboxAccessSecret(SharedPreferences prefs, String key) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ACCESS_SECRET", key);
		editor.commit();
	}

	/**
	 * An absent key gives "created". The value is returned as stored, with no check that it names
	 * a known order.
	 */
	public static String getSortOrder(SharedPreferences prefs) {
		return prefs.getString("main-list-sort-order", "created");
	}

	public static void setSortOrder(SharedPreferences prefs, String order) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("main-list-sort-order", order);
		editor.commit();
	}

	/**
	 * True until setIsFirstExecution runs. No method here sets it back to true.
	 */
	public static boolean getIsFirstExecution(SharedPreferences prefs) {
		return prefs.getBoolean("first-execution", true);
	}

	/**
	 * Takes no value, so it can only record that the first run has happened.
	 */
	public static void setIsFirstExecution(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("first-execution", false);
		editor.commit();
	}

	/**
	 * Stored as a string. Both a missing key and unparsable text give 6: "abc" fails to parse and
	 * the preset 6 is returned.
	 */
	public static int getAutoBackupTime(SharedPreferences prefs) {
		String strtime = prefs.getString("auto-backup-time", "6");
		int i = 6;
		try {
			i = Integer.parseInt(strtime);
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Written as text so that getAutoBackupTime's parsing reads it back: 12 is stored as "12".
	 */
	public static void setAutoBackupTime(SharedPreferences prefs, int time) {
		String strtime = String.valueOf(time);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("auto-backup-time", strtime);
		editor.commit();
	}

	/**
	 * A missing key reads as the current time, not 0, so before any recorded backup the last run
	 * appears to be now.
	 */
	public static long getAutoBackupLastExecutionTime(SharedPreferences prefs) {
		long value = prefs.getLong("auto-backup-last-time", System.currentTimeMillis());
		Logger.info(SettingsUtils.class, "getAutoBackupLastExecutionTime: " + value + ", date: " + new Date(value));
		return value;
	}

	public static void setAutoBackupLastExecutionTime(SharedPreferences prefs, long value) {
		Logger.info(SettingsUtils.class, "setAutoBackupLastExecutionTime: " + value);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("auto-backup-last-time", value);
		editor.commit();
	}

	public static void setDropboxEmail(SharedPreferences prefs, String email) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("dropbox-email", email);
		edit.commit();
	}

	/**
	 * Returns "" when unset. clearDropboxEmail also writes "" instead of removing the key, so an
	 * empty string means no email in both cases.
	 */
	public static String getDropboxEmail(SharedPreferences prefs) {
		return prefs.getString("dropbox-email", "");
	}

	public static void clearDropboxEmail(SharedPreferences prefs) {
		setDropboxEmail(prefs, "");
	}

	/**
	 * An absent key defaults to the package-name string. Each read is logged.
	 */
	public static String getApplicationTheme(SharedPreferences prefs) {
		String theme = prefs.getString("app-theme", "it.sephiroth.inotes");
		Logger.log(SettingsUtils.class, "theme: " + theme);
		return theme;
	}

	public static void setApplicationTheme(SharedPreferences prefs, String value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("app-theme", value);
		edit.commit();
	}

	/**
	 * Return <code>true</code> if the Google Tasks sync
	 * is enabled
	 * @param prefs
	 * @return
	 */
	public static boolean getGoogleTasksEnabled(SharedPreferences prefs) {
		return prefs.getBoolean("gtasks-enabled", false);
	}

	public static void setGoogleTasksEnabled(SharedPreferences prefs, boolean value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("gtasks-enabled", value);
		edit.commit();
	}

	/**
	 * Null when never set or after clearGoogleTasksAccountName, which removes the key rather than
	 * storing an empty string.
	 */
	public static String getGoogleTasksAccountName(SharedPreferences prefs) {
		return prefs.getString("gtasks-account", null);
	}

	public static boolean getGoogleTasksStartupSync(SharedPreferences prefs) {
		return prefs.getBoolean("gtasks-startup-sync", false);
	}

	public static long getGoogleTasksSyncInterval(SharedPreferences prefs) {
		String string = prefs.getString("gtasks-sync-interval", "3");
		long value = 6;
		try {
			value = Long.parseLong(string);
		} catch (Exception e) {
		}
		return value;
	}

	public static void clearGoogleTasksAccountName(SharedPreferences prefs) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("gtasks-account");
		edit.commit();
	}

	/**
	 * The key is spelled "gtask-last-sync-time", and the getter uses the same spelling. An absent
	 * key reads as 0.
	 */
	public static void setGoogleTasksLastSyncTime(SharedPreferences prefs, long value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("gtask-last-sync-time", value);
		edit.commit();
	}

	public static long getGoogleTasksLastSyncTime(SharedPreferences prefs) {
		return prefs.getLong("gtask-last-sync-time", 0L);
	}

	/**
	 * Reads this package's versionName from PackageManager. Any failure, such as
	 * NameNotFoundException, leaves "1.0.0". A null versionName is returned as null.
	 */
	public static String getApplicationVersion(Context context) {
		String version = "1.0.0";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (Exception e) {}
		return version;
	}

	/**
	 * The flag key embeds the version: "1.0.0" gives "changelog-1.0.0". Each new version therefore
	 * starts at false, and its changelog counts as unseen until set.
	 */
	public static boolean getApplicationChangeLogAlreadyShown(Context context, SharedPreferences prefs) {
		String version = getApplicationVersion(context);
		return prefs.getBoolean("changelog-" + version, false);
	}

	/**
	 * Builds the key through the same getApplicationVersion call as the getter, so both address
	 * the same flag. Flags for earlier versions stay in the file.
	 */
	public static void setApplicationChangeLogAlreadyShown(Context context, SharedPreferences prefs, boolean value) {
		String version = getApplicationVersion(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("changelog-" + version, value);
		edit.commit();
	}

}

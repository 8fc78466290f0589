/*
 * Schedules and cancels system alarms for note reminders and for the periodic backup. Each add
 * method and its remove method build their PendingIntent through the same helper, so a cancel
 * matches the intent the alarm was set with.
 */
package it.sephiroth.inotes.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.receivers.AlarmReceiver;
import it.sephiroth.inotes.service.BackgroundService;

/**
 * Note reminders reach AlarmReceiver with "key-type" "alarm" and "note_id"; the periodic backup
 * reaches BackgroundService with ACTION_AUTO_BACKUP_TIMER.
 */
public class AlarmUtils {

	/**
	 * Note.getAlarm() is in seconds; nothing is scheduled for 0.
	 */
	public static void addAlarm( Context context, Note note ) {
		if( note != null && note.getAlarm() > 0 ) {
			// The 1000L factor makes the product a long, for example 90 seconds becomes 90000 ms.
			addAlarm( context, note.getId(), note.getAlarm() * 1000L );
		}
	}

	public static void addAlarm( Context context, long noteId, long timeMillis ) {
		Logger.info( AlarmUtils.class, "addAlarm: " + noteId + " at " + timeMillis );
		// RTC_WAKEUP wakes the device at that wall-clock time; setting again for the same note
		// replaces the earlier alarm because the PendingIntent matches.
		getAlarmManager( context ).set( AlarmManager.RTC_WAKEUP, timeMillis, getNoteAlarmIntent( context, noteId ) );
	}

	public static void removeAlarm( Context context, Note note ) {
		removeAlarm( context, note.getId() );
	}

	public static void removeAlarm( Context context, long noteId ) {
		// The cancel matches the alarm set for this note because the helper rebuilds the same
		// component and data Uri.
		getAlarmManager( context ).cancel( getNoteAlarmIntent( context, noteId ) );
	}

	/**
	 * The first backup runs one interval after the last one, then every interval.
	 */
	public static void registerPeriodicBackup( Context context, long lastTime, long interval ) {
		Logger.info( AlarmUtils.class, "registerPeriodicBackup: " + interval );
		// Plain RTC doesn't wake the device; for example lastTime 1000 and interval 3600000 give a
		// first run at 3601000, and a start time already in the past fires right away.
		getAlarmManager( context ).setRepeating( AlarmManager.RTC, lastTime + interval, interval, getBackupIntent( context ) );
	}

	public static void removePeriodicBackup( Context context ) {
		getAlarmManager( context ).cancel( getBackupIntent( context ) );
	}

	private static AlarmManager getAlarmManager( Context context ) {
		return (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
	}

	/**
	 * The note's Uri as data keeps one PendingIntent per note.
	 */
	private static PendingIntent getNoteAlarmIntent( Context context, long noteId ) {
		Intent intent = new Intent( context, AlarmReceiver.class );
		intent.setData( Note.NoteColumns.getNoteUri( noteId ) );
		intent.putExtra( "key-type", "alarm" );
		intent.putExtra( "note_id", noteId );
		// Every note uses request code 0, but the note Uri makes each intent distinct;
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		return PendingIntent.getBroadcast( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
	}

	private static PendingIntent getBackupIntent( Context context ) {
		Intent intent = new Intent( context, BackgroundService.class );
		intent.setAction( "it.sephiroth.inotes.ACTION_AUTO_BACKUP_TIMER" );
		// Only one backup PendingIntent exists, so registering again replaces the schedule and
		// removePeriodicBackup cancels it.
		return PendingIntent.getService( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
	}
}

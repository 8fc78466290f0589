/*
 * Performs work that receivers and alarms request by action: writing an XML backup of all notes to
 * external storage, re-registering the alarm of every note that has one active, and re-arming the
 * periodic backup alarm after its interval changes. Each command runs synchronously inside
 * onStartCommand, on the thread Android uses for service callbacks. Backup and alarm restore each
 * hold their own static lock, so overlapping requests for the same job run one after another.
 */
package it.sephiroth.inotes.service;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;

import it.sephiroth.inotes.io.DataXmlExporter;
import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.util.AlarmUtils;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.IOUtils;
import it.sephiroth.inotes.util.SettingsUtils;

import java.io.File;

public class BackgroundService extends Service {

	/**
	 * A fixed name, so every backup targets the same file in the backup directory.
	 */
	public static final String FILENAME = "notes_autobackup.xml";
	/**
	 * Static locks are shared by every instance of the service in the process.
	 */
	private static final Object sAlarmsLock = new Object();
	private static final Object sBackupLock = new Object();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Logger.log( this, "onCreate" );
		super.onCreate();
	}
	
	/**
	 * Hours from settings turned into milliseconds through the long constant, e.g. 12 →
	 * 43,200,000.
	 */
	protected long getBackupTime( SharedPreferences prefs ) {
		int backuptime = SettingsUtils.getAutoBackupTime( prefs );
		return backuptime*AlarmManager.INTERVAL_HOUR;
	}
	
	@Override
	public void onDestroy() {
		Logger.log( this, "onDestory" );
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if( intent != null && intent.getAction() != null ) {
			
			String action = intent.getAction(); 
			Logger.info( this, "onStartCommand: " + action );
			
			if( action.equals( "it.sephiroth.inotes.ACTION_AUTO_BACKUP_TIMER" ) ){
				requestBackup();
			} else if( action.equals( "it.sephiroth.inotes.ACTION_BG_SERVICE_START_BOOT" ) ) {
				restoreAlarms();
			} else if( action.equals( "it.sephiroth.inotes.ACTION_AUTO_BACKUP_TIMER_CHANGE" ) ) {
				registerPeriodicBackup();
			}
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted until another
		// intent arrives.
		return START_NOT_STICKY;
	}
	
	private void registerPeriodicBackup(){
		Logger.info( this, "registerPeriodicBackup" );

		SharedPreferences prefs = SettingsUtils.getSharedPreferences( getBaseContext() );
		long backup_time = getBackupTime( prefs );
		long last_time = SettingsUtils.getAutoBackupLastExecutionTime( prefs );

		// Removing the old alarm first means a changed interval takes effect instead of adding to
		// the previous alarm.
		AlarmUtils.removePeriodicBackup( getBaseContext() );
		AlarmUtils.registerPeriodicBackup( getBaseContext(), last_time, backup_time );
		
	}

	private void restoreAlarms() {
		Logger.info( this, "restoreAlarms" );
		
		synchronized (sAlarmsLock) {
			
			try {
				Cursor cursor = DatabaseHelper.getNotesListWithActiveAlarm( getContentResolver() );
				
				if ( null != cursor ) {
					while ( cursor.moveToNext() ){
						Note note = DatabaseHelper.bindNoteCursor( cursor );
						// Each note's alarm is cleared before being added again, so restoring on
						// both boot and app start does not register it twice.
						AlarmUtils.removeAlarm( getBaseContext(), note.getId() );
						AlarmUtils.addAlarm( getBaseContext(), note );
					}
					cursor.close();
				}
			} catch ( Exception e ){
				// Any failure while reading notes or setting alarms is logged, and the remaining
				// notes are skipped.
				Logger.error( this, "error: " + e );
			}
		}
		
	}
	
	private void requestBackup() {
		Logger.log( this, "requestBackup" );
		
		SharedPreferences prefs = SettingsUtils.getSharedPreferences( getBaseContext() );
		
		synchronized ( sBackupLock ) {
			if( doBackup() ) {
				Logger.log( this, "successfully exported backup" );
			} else {
				Logger.error( this, "there was a problem exporting backup" );
			}
		}
		// The time is saved even when the backup failed or found no notes, so the stored last run
		// advances after every attempt.
		SettingsUtils.setAutoBackupLastExecutionTime( prefs, System.currentTimeMillis() );
	}
	
	protected boolean doBackup() {
		boolean result = false;
		
		// Returns false when external storage is unavailable, the backup directory can't be
		// created, the query returns null, or there are no notes; true only once the exporter has
		// finished.
		if( IOUtils.isExternalStorageAvail() ) {

			try {
				File dir = IOUtils.createDirs( getBaseContext() );
				if( dir != null ) {
					// All note columns, in ascending _id order.
					Cursor cursor = getContentResolver().query( Note.NoteColumns.getNotesUri(), null, null, null, "_id ASC" );
					if( cursor != null ) {
						try {
							if( cursor.getCount() > 0 ) {
								File dbFile = new File( dir, FILENAME );
								dbFile.createNewFile();
								
			        			DataXmlExporter exp = new DataXmlExporter( dbFile );
			        			exp.export( cursor );
			        			result = true;
							}
						} catch ( Exception e ) { e.printStackTrace(); } finally {
							cursor.close();
						}
					}
				}
			} catch ( Exception e ){
				Logger.error( this, "autobackup error: " + e );
				e.printStackTrace();
			}
		}
		return result;
	}
}

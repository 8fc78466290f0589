/*
 * Reacts to the app's own start broadcast and to device boot. Both paths start BackgroundService
 * with the boot action, which re-registers note alarms, and both re-arm the periodic auto-backup
 * alarm from the saved interval and last run time. App start can also force an immediate Google
 * Tasks sync, while boot instead restores the periodic Google Tasks sync, and does so only on
 * platform versions below Froyo.
 */
package it.sephiroth.inotes.receivers;

import android.accounts.Account;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.util.AlarmUtils;
import it.sephiroth.inotes.util.GoogleTasksUtils;
import it.sephiroth.inotes.util.SettingsUtils;
import it.sephiroth.inotes.util.StringUtils;

public class SystemBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Without an action there is nothing to dispatch on, and the equals calls below need a
		// non-null action.
		if ( intent == null || intent.getAction() == null )
			return;
		
		String action = intent.getAction();
		Logger.info( this, "onReceive. intent:" + action );
		
		if( action.equals( "it.sephiroth.inotes.ACTION_APP_START" ) ) {
			SharedPreferences prefs = SettingsUtils.getSharedPreferences( context );
			if( SettingsUtils.getGoogleTasksStartupSync( prefs ) ) {
				onStartupSync( context, prefs );
			} else {
				Logger.w( this, "startup-sync disabled" );
			}
			
			Intent newIntent = new Intent( "it.sephiroth.inotes.ACTION_BG_SERVICE_START_BOOT" );
			// Setting the package makes the intent explicit, so the action is delivered to this
			// app's own service.
			newIntent.setPackage( context.getPackageName() );
			context.startService( newIntent );

			registerPeriodicBackup( context );
			
		} else if( action.equals( Intent.ACTION_BOOT_COMPLETED ) ) {
			Intent newIntent = new Intent( "it.sephiroth.inotes.ACTION_BG_SERVICE_START_BOOT" );
			newIntent.setPackage( context.getPackageName() );
			context.startService( newIntent );
			
			// register the auto backup
			registerPeriodicBackup( context );
			restoreGoogleTasksSchedule( context );
		}
	}
	
	/**
	 * Converts the auto-backup setting from hours to milliseconds, e.g. 24 → 86,400,000. The long
	 * constant keeps the product out of int range.
	 */
	protected long getBackupTime( SharedPreferences prefs ) {
		int backuptime = SettingsUtils.getAutoBackupTime( prefs );
		return backuptime*AlarmManager.INTERVAL_HOUR;
	}
	
	private void registerPeriodicBackup( final Context context ){
		Logger.info( this, "registerPeriodicBackup" );
		
		SharedPreferences prefs = SettingsUtils.getSharedPreferences( context );
		long backup_time = getBackupTime( prefs );
		long last_time = SettingsUtils.getAutoBackupLastExecutionTime( prefs );
		
		// Clearing the old alarm before registering keeps repeated starts and boots from adding a
		// second backup alarm; the last run time and the interval both go to AlarmUtils.
		AlarmUtils.removePeriodicBackup( context );
		AlarmUtils.registerPeriodicBackup( context, last_time, backup_time );
		
	}
	
	private void restoreGoogleTasksSchedule( Context context ) {
		Logger.info( this, "restoreGoogleTasksSchedule" );

		SharedPreferences preferences = SettingsUtils.getSharedPreferences( context );
		boolean enabled = SettingsUtils.getGoogleTasksEnabled( preferences );
		// The setting is in hours and the long constant makes the product long, e.g. 6 →
		// 21,600,000 ms.
		long intervalMs = SettingsUtils.getGoogleTasksSyncInterval( preferences )*AlarmManager.INTERVAL_HOUR;

		if ( enabled ) {
			// On Froyo and later this method restores nothing.
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ) {
				String name = SettingsUtils.getGoogleTasksAccountName( preferences );
				if ( !StringUtils.isEmpty( name ) ) {
					Account account = GoogleTasksUtils.getAccount( context, name );
					if ( account != null ) {
						// The periodic sync is added only when the account is syncable and
						// automatic sync is on for it.
						boolean auto_sync = GoogleTasksUtils.getIsSyncable( account ) && GoogleTasksUtils.getSyncAutomatically( account, false );
						if( auto_sync ) GoogleTasksUtils.addPeriodicSync( context, account, true, intervalMs );
					}
				}
			}
		}
	}

	private void onStartupSync( Context context, SharedPreferences prefs ) {
		Logger.info( this, "onStartupSync" );
		if ( SettingsUtils.getGoogleTasksEnabled( prefs ) ) {
			String name = SettingsUtils.getGoogleTasksAccountName( prefs ); 
			if( !StringUtils.isEmpty( name ) ) {
				Account account = GoogleTasksUtils.getAccount( context, name );
				if( account != null ) {
					// Unlike the boot path, only syncability is checked here, not the
					// automatic-sync flag.
					boolean auto_sync = GoogleTasksUtils.getIsSyncable( account );
					if( auto_sync ) {
						// The toast appears only when forceGoogleTasksSync returns true; a false
						// result passes silently.
						if( GoogleTasksUtils.forceGoogleTasksSync( context, Bundle.EMPTY, true, false ) ) {
							Toast.makeText( context, "sync in progress", Toast.LENGTH_SHORT ).show();
						}
					}
				}
			}
		}
	}
	
}

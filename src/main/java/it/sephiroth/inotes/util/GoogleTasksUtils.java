package it.sephiroth.inotes.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.providers.NoteProvider;

/**
 * Google Tasks sync runs through the system's sync settings for NoteProvider's authority.
 */
public class GoogleTasksUtils {

	public static final String ACCOUNT_TYPE = "com.google";

	/**
	 * Enabled in the settings, with an account chosen.
	 */
	public static boolean isGoogleTaskEnabled( Context context ) {
		SharedPreferences prefs = SettingsUtils.getSharedPreferences( context );
		return SettingsUtils.getGoogleTasksEnabled( prefs ) && !StringUtils.isEmpty( SettingsUtils.getGoogleTasksAccountName( prefs ) );
	}

	public static Account getAccount( Context context, String name ) {
		for( Account account : AccountManager.get( context ).getAccountsByType( ACCOUNT_TYPE ) ) {
			if( account.name.equals( name ) ) return account;
		}
		return null;
	}

	public static boolean getIsSyncable( Account account ) {
		return ContentResolver.getIsSyncable( account, NoteProvider.AUTHORITY ) > 0;
	}

	/**
	 * With checkMaster the device-wide auto-sync must be on too.
	 */
	public static boolean getSyncAutomatically( Account account, boolean checkMaster ) {
		return ContentResolver.getSyncAutomatically( account, NoteProvider.AUTHORITY ) && ( !checkMaster || ContentResolver.getMasterSyncAutomatically() );
	}

	/**
	 * Adds the periodic sync, or removes it when enabled is false.
	 */
	public static void addPeriodicSync( Context context, Account account, boolean enabled, long intervalMs ) {
		if( enabled ) {
			ContentResolver.addPeriodicSync( account, NoteProvider.AUTHORITY, new Bundle(), intervalMs / 1000L );
		} else {
			ContentResolver.removePeriodicSync( account, NoteProvider.AUTHORITY, new Bundle() );
		}
	}

	/**
	 * Asks the system for a sync of the chosen account; false when there is none to sync.
	 */
	public static boolean forceGoogleTasksSync( Context context, Bundle extras, boolean manual, boolean expedited ) {
		String name = SettingsUtils.getGoogleTasksAccountName( SettingsUtils.getSharedPreferences( context ) );
		Account account = StringUtils.isEmpty( name ) ? null : getAccount( context, name );
		if( account == null || !getIsSyncable( account ) ) return false;

		Bundle bundle = new Bundle( extras );
		bundle.putBoolean( ContentResolver.SYNC_EXTRAS_MANUAL, manual );
		bundle.putBoolean( ContentResolver.SYNC_EXTRAS_EXPEDITED, expedited );
		Logger.info( GoogleTasksUtils.class, "requestSync: " + account.name );
		ContentResolver.requestSync( account, NoteProvider.AUTHORITY, bundle );
		return true;
	}

	public static boolean forceGoogleTasksNoteSync( Context context, long noteId ) {
		if( !isGoogleTaskEnabled( context ) ) return false;
		Bundle extras = new Bundle();
		extras.putLong( "note_id", noteId );
		return forceGoogleTasksSync( context, extras, false, false );
	}
}

/*
 * Keeps the Google Tasks switch, account and sync interval in the "shared-settings" preference
 * file and mirrors them into the system's sync setup. onCreate loads the device's accounts of the
 * Google Tasks type into the account list. It puts a confirmation dialog in front of the enable
 * switch and points the sync-now row at a service intent. Last, it registers the activity as a
 * listener on that same preference file. From then until onDestroy, any change to one of the three
 * keys reruns onSharedPreferenceChanged, which reads all three current values rather than only the
 * one that changed.
 */
package it.sephiroth.inotes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import it.sephiroth.inotes.providers.NoteProvider;
import it.sephiroth.inotes.util.GoogleTasksUtils;
import it.sephiroth.inotes.util.SettingsUtils;

/**
 * Google Tasks settings, opened by ACTION_GTASKS_SETTINGS. Every change of the switch, the account
 * or the interval is carried into the system's sync settings of the chosen account.
 */
public class GoogleTasksSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The file name must be set before addPreferencesFromResource so the inflated preferences
		// read and write this file, which is also the file the listener is registered on at the
		// end of onCreate.
		getPreferenceManager().setSharedPreferencesName( "shared-settings" );
		addPreferencesFromResource( R.xml.google_tasks_settings );

		Account[] accounts = AccountManager.get( this ).getAccountsByType( GoogleTasksUtils.ACCOUNT_TYPE );
		// Entries and entry values are the same names, so the stored "gtasks-account" value is the
		// account name itself; with no matching accounts the list is empty.
		String[] names = new String[accounts.length];
		for( int i = 0; i < accounts.length; i++ ) {
			names[i] = accounts[i].name;
		}
		ListPreference accountList = (ListPreference) findPreference( "gtasks-account" );
		accountList.setEntries( names );
		accountList.setEntryValues( names );

		// Turning sync on asks first; the box is checked only on yes.
		findPreference( "gtasks-enabled" ).setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange( final Preference preference, Object newValue ) {
				// Switching off is accepted at once; only a change to true goes through the
				// dialog.
				if( !Boolean.TRUE.equals( newValue ) ) return true;
				new AlertDialog.Builder( GoogleTasksSettingsActivity.this ).setTitle( R.string.gtask_enabled_dialog_title )
						.setMessage( R.string.gtask_enabled_dialog_message ).setNegativeButton( android.R.string.no, null )
						.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								( (CheckBoxPreference) preference ).setChecked( true );
							}
						} ).show();
				// Returning false leaves the box unchecked for now; if yes is pressed,
				// setChecked(true) stores the value and so fires onSharedPreferenceChanged.
				return false;
			}
		} );

		findPreference( "gtasks-sync-now" ).setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick( Preference preference ) {
				Intent intent = new Intent( "it.sephiroth.inotes.ACTION_GOOGLE_TASKS_MANUAL_SYNC" );
				// Setting the package limits the implicit intent to a service inside this app.
				intent.setPackage( getPackageName() );
				startService( intent );
				Toast.makeText( GoogleTasksSettingsActivity.this, R.string.sync_started, Toast.LENGTH_SHORT ).show();
				return true;
			}
		} );
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made at the end of onCreate.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
	}

	@Override
	public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {
		// Any other key in the shared file is ignored.
		if( !"gtasks-enabled".equals( key ) && !"gtasks-account".equals( key ) && !"gtasks-sync-interval".equals( key ) ) return;
		String name = SettingsUtils.getGoogleTasksAccountName( prefs );
		// With no stored name, or no account of that name on the device, the sync settings are
		// left as they are.
		Account account = name == null ? null : GoogleTasksUtils.getAccount( this, name );
		if( account != null ) {
			boolean enabled = SettingsUtils.getGoogleTasksEnabled( prefs );
			ContentResolver.setIsSyncable( account, NoteProvider.AUTHORITY, enabled ? 1 : 0 );
			ContentResolver.setSyncAutomatically( account, NoteProvider.AUTHORITY, enabled );
			// The stored interval counts hours, for example 3 becomes 3 * 3600000 = 10800000 ms;
			// the enabled flag is passed along with it.
			GoogleTasksUtils.addPeriodicSync( this, account, enabled, SettingsUtils.getGoogleTasksSyncInterval( prefs ) * AlarmManager.INTERVAL_HOUR );
		}
	}
}

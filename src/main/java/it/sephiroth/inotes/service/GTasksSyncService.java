/*
 * Hosts the Google Tasks sync adapter and shows its progress in the status bar. onCreate builds
 * the adapter, registers one receiver for three sync broadcasts and prepares three notifications,
 * and onBind hands the adapter's binder to the sync framework. A start command with the
 * manual-sync action checks settings and the account, then runs the adapter's onPerformSync on a
 * new thread. The start, completed and error broadcasts decide which notification is shown or
 * cancelled, each under its own fixed id.
 */
package it.sephiroth.inotes.service;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import it.sephiroth.inotes.MainActivity;
import it.sephiroth.inotes.R;
import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.service.adapter.GoogleTasksSyncAdapter;
import it.sephiroth.inotes.util.GoogleTasksUtils;
import it.sephiroth.inotes.util.SettingsUtils;

public class GTasksSyncService extends Service {

	// Storage for an instance of the sync adapter
	private static GoogleTasksSyncAdapter sGoogleTasksSyncAdapter = null;
	private NotificationManager mNotificationManager;
	private Notification progressNotification;
	private Notification completeNotification;
	private Notification errorNotification;
	private Intent defaultIntent;
	/**
	 * A fixed id per notification kind lets a later cancel remove exactly the entry posted under
	 * the same id.
	 */
	private final int progressNotificationId = 142;
	private final int completeNotificationId = 143;
	private final int errorNotificationId = 144;

	/**
	 * Constructor
	 */
	public GTasksSyncService() {}

	@Override
	public IBinder onBind(Intent intent) {
		// Depends on onCreate having built the adapter, which the service lifecycle guarantees
		// before any bind.
		return sGoogleTasksSyncAdapter.getSyncAdapterBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		// Built before the receiver and notifications are set up, so the binder is ready once the
		// framework binds.
		sGoogleTasksSyncAdapter = new GoogleTasksSyncAdapter( getBaseContext(), true );
		
		// add custom broadcast
		registerReceiver( mReceiver, new IntentFilter( "GOOGLE_TASK_SYNC_START" ));
		// All three filters feed the same receiver, which tells the actions apart in onReceive.
		registerReceiver( mReceiver, new IntentFilter( "GOOGLE_TASK_SYNC_COMPLETED" ));
		registerReceiver( mReceiver, new IntentFilter( "GOOGLE_TASK_SYNC_ERROR" ) );
		
		// Ends by cancelling all three ids, which clears entries left over from an earlier
		// instance of the service.
		createNotifications();
	}
	
	@Override
	public void onStart( Intent intent, int startId ) {
		super.onStart( intent, startId );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver( mReceiver );
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		Logger.info( this, "onStartCommand: " + intent );
		
		String action = intent.getAction();
		if( action != null ) {
			// Only this action triggers work; any other start command just returns.
			if( "it.sephiroth.inotes.ACTION_GOOGLE_TASKS_MANUAL_SYNC".equals( action ) ) {
				onRequestManualSync();
			}
		}
		
		// With START_NOT_STICKY the system does not recreate the service after killing it unless
		// start intents are pending, so a manual sync is not replayed.
		return START_NOT_STICKY;
	}

	private void onRequestManualSync() {
		Logger.info( this, "onRequestManualSync" );
		
		SharedPreferences prefs = SettingsUtils.getSharedPreferences( getBaseContext() );
		boolean enabled = SettingsUtils.getGoogleTasksEnabled( prefs );
				
		// Four checks must pass in order: sync enabled, account name stored, account found,
		// account syncable. The first one that fails logs a warning and no sync runs.
		if( enabled ) {
			String name = SettingsUtils.getGoogleTasksAccountName( prefs );
			
			if( null != name ) {
				Account account = GoogleTasksUtils.getAccount( getBaseContext(), name );
				
				if( null != account ) {
					boolean syncable = GoogleTasksUtils.getIsSyncable( account );
					
					if( syncable ) {
						doManualSync( account );
					} else {
						Logger.w( this, "google tasks not syncable" );
					}
				} else {
					Logger.w( this, "account is null" );
				}
			} else {
				Logger.w( this, "account name is null" );
			}
			
		} else {
			Logger.w( this, "google tasks not enabled" );
		}
		
	}
	
	/**
	 * Runs the sync on a thread of its own instead of through the sync framework; the
	 * "manual-sync" extra marks the run as user requested.
	 */
	private void doManualSync( Account account ) {
		Bundle bundle = new Bundle();
		bundle.putBoolean( "manual-sync", true );
		
		// The client is acquired on the calling thread and released by the worker thread once
		// onPerformSync returns.
		ContentProviderClient client = getBaseContext().getContentResolver().acquireContentProviderClient( Note.NoteColumns.CONTENT_URI );
		new Thread( new Runnable() {
			@Override
			public void run() {
				// The authority string names the note provider. The SyncResult is created here and
				// never read afterwards.
				sGoogleTasksSyncAdapter.onPerformSync( account, bundle, "it.sephiroth.inotes.providers.NoteProvider", client, new SyncResult() );
				client.release();
			}
		} ).start();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.info(GTasksSyncService.class, "onReceived: " + intent );
			
			String action = intent.getAction();
			if( null != action ) {
				// Start shows the ongoing progress entry. Completed clears progress and any
				// earlier error before showing completion. Error clears progress and completion
				// before showing the error.
				if( action.equals( "GOOGLE_TASK_SYNC_START" ) ) {
					showProgressNotification();
				} else if( action.equals( "GOOGLE_TASK_SYNC_COMPLETED" ) ) {
					hideProgressNotification();
					hideErrorNotification();
					showCompleteNotification();
				} else if( action.equals( "GOOGLE_TASK_SYNC_ERROR" ) ) {
					hideProgressNotification();
					hideCompleteNotification();
					// A broadcast without an "error" string extra falls back to the generic error
					// text resource.
					if( intent.getStringExtra( "error" ) != null ) {
						showErrorNotification( intent.getStringExtra( "error" )  );
					} else {
						showErrorNotification( R.string.gsync_error_text );
					}
				}
			}
		}
	};
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	private void createNotifications() {
	    
		defaultIntent = new Intent( getApplicationContext(), MainActivity.class );
		
		progressNotification = new Notification( 
				R.drawable.icon, 
				getString( R.string.sync_progress_title ), 
				System.currentTimeMillis() 
		);

		// The ongoing flag keeps the user from dismissing the progress entry, so it stays until
		// hideProgressNotification cancels it.
		progressNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		// After construction the small icon is replaced with the platform sync icon.
		progressNotification.icon =  android.R.drawable.stat_notify_sync;
		progressNotification.setLatestEventInfo( this,
				getString( R.string.sync_progress_title ),
				getString( R.string.gsync_progress_text ),
				PendingIntent.getActivity( getApplicationContext(), 0, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT ) 
		);

		completeNotification = new Notification( 
				R.drawable.icon, 
				getString( R.string.sync_complete_title ),
				System.currentTimeMillis() 
		);
		// Auto-cancel removes the completion entry once the user taps it, which opens MainActivity
		// through the pending intent.
		completeNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		completeNotification.setLatestEventInfo( this, 
				getString( R.string.sync_complete_title ), 
				getString( R.string.gsync_complete_text ),
				PendingIntent.getActivity( getApplicationContext(), 0, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT )
		);
		completeNotification.icon = R.drawable.icon;
		
		errorNotification = new Notification( 
				R.drawable.icon, 
				getString( R.string.sync_error_title ), 
				System.currentTimeMillis() 
		);
		errorNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		errorNotification.setLatestEventInfo( this, 
				getString( R.string.sync_error_title ), 
				getString( R.string.gsync_error_text ),
				PendingIntent.getActivity( getApplicationContext(), 0, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT )
		);
		errorNotification.icon = android.R.drawable.stat_notify_error;
		
		hideProgressNotification();
		hideCompleteNotification();
		hideErrorNotification();
	}

	private void hideProgressNotification() {
		mNotificationManager.cancel( progressNotificationId );
	}
	
	private void hideErrorNotification() {
		mNotificationManager.cancel( errorNotificationId );
	}
	
	private void hideCompleteNotification() {
		mNotificationManager.cancel( completeNotificationId );
	}
	
	private void showProgressNotification() {
		mNotificationManager.notify( progressNotificationId, progressNotification );
	}
	
	private void showCompleteNotification() {
		mNotificationManager.notify( completeNotificationId, completeNotification );
	}

	private void showErrorNotification( String error ) {
		// Rewrites the text of the shared error notification on every call, so the latest message
		// replaces the default set in createNotifications.
		errorNotification.setLatestEventInfo( getApplicationContext(),
				getString( R.string.sync_error_title ), 
				error,
				PendingIntent.getActivity( getApplicationContext(), 0, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT )
		);
		// Cancels progress here as well, so any caller of this method clears the progress entry.
		hideProgressNotification();
		mNotificationManager.notify( errorNotificationId, errorNotification );
	}

	private void showErrorNotification( int stringId ) {
		// Resolves the resource id to text and hands it to the String overload.
		showErrorNotification( getString( stringId  ) );
	}
}

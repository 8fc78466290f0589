/*
 * Syncs the notes database with a backup file kept in a Dropbox folder, reporting progress,
 * success and failure through three status-bar notifications. Each start request with the sync
 * action runs on a new thread, and a static lock makes concurrent runs take turns. A run
 * authenticates with stored keys, makes sure the base folder exists, then downloads and replaces
 * the local database, uploads a copy of it, or, with no operation given, compares the modification
 * dates stored in the local and remote databases and keeps whichever is newer. Replacing the local
 * database notifies observers, refreshes widgets and restarts alarm restoration.
 */
package it.sephiroth.inotes.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.dropbox.client.DropboxAPI;

import it.sephiroth.inotes.MainActivity;
import it.sephiroth.inotes.R;
import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.DropBoxHelper;
import it.sephiroth.inotes.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class DropboxSyncService extends Service {

	/**
	 * Static, so runs on different threads, even from different service instances, are serialized.
	 */
	private static final Object sLock = new Object();
	private NotificationManager mNotificationManager;
	private static final String DROPBOX_BASE_FOLDER = "/SimplyNotes";
	private static final String DROPBOX_ROOT = "dropbox";
	private static final String DROPBOX_BACKUP_FILENAME = "inotes.bak";

	/**
	 * Fixed ids let each notification be replaced or cancelled later; posting again with the same
	 * id replaces the one shown.
	 */
	private final int progressNotificationId = 42;
	private final int completeNotificationId = 43;
	private final int errorNotificationId    = 44;

	private Notification progressNotification;
	private Notification completeNotification;
	private Notification errorNotification;
	
	/**
	 * Every notification opens MainActivity when tapped.
	 */
	private Intent defaultSyncIntent;
    
	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Logger.debug( this, "onCreate" );
		super.onCreate();
		// The manager must be set before createNotifications, which cancels through it.
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		createNotifications();
	}
	
	@Override
	public void onDestroy() {
		Logger.debug( this, "onDestroy" );
		mNotificationManager = null;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		Logger.debug( this, "onStartCommand. " + intent );
		
		if( intent != null ) {
			// Only the sync-start action is handled; intents with any other action are ignored.
			if( intent.getAction().equals( "it.sephiroth.inotes.ACTION_DROPBOX_SYNC_START" ) ) {
				String operation = null;
				Bundle extras = intent.getExtras();
				if( extras != null ) {
					// A missing extra leaves the operation null, which selects the date-based
					// merge in startSyncService.
					if( extras.containsKey( "extra-sync-operation" ) ) {
						operation = extras.getString( "extra-sync-operation" );
					}
				}
				final String syncOperation = operation;
				// The sync talks to the network, so it runs on a thread of its own; the service stops
				// after the last run that was asked for.
				new Thread( new Runnable() {
					@Override
					public void run() {
						startSyncService( syncOperation );
						stopSelf( startId );
					}
				} ).start();
			}
		}	
		return START_NOT_STICKY;
	}
	
	private void createNotifications() {
		defaultSyncIntent = new Intent( getApplicationContext(), MainActivity.class );
		
		// progress notification
		progressNotification = new Notification( R.drawable.icon, getString( R.string.sync_progress_title ), System.currentTimeMillis() );
		progressNotification.flags |= Notification.FLAG_ONGOING_EVENT; // not cancelable
		progressNotification.icon = android.R.drawable.stat_notify_sync;
		progressNotification.setLatestEventInfo( this, getString( R.string.sync_progress_title ), getString( R.string.sync_progress_text ), PendingIntent.getActivity( getApplicationContext(), 0, defaultSyncIntent, 0 ) );
		
		// complete notification
		completeNotification = new Notification( R.drawable.icon, getString( R.string.sync_complete_title ), System.currentTimeMillis() );
		completeNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		completeNotification.setLatestEventInfo( this, getString( R.string.sync_complete_title ), getString( R.string.sync_complete_text ), PendingIntent.getActivity( getApplicationContext(), 0, defaultSyncIntent, 0 ) );
		completeNotification.defaults |= Notification.DEFAULT_VIBRATE;
		completeNotification.icon = R.drawable.icon;
		completeNotification.ledARGB = Color.RED;
		completeNotification.ledOffMS = 300;
		completeNotification.ledOnMS = 300;

		// error notification
		errorNotification = new Notification( R.drawable.icon, getString( R.string.sync_error_title ), System.currentTimeMillis() );
		errorNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		errorNotification.setLatestEventInfo( this, getString( R.string.sync_error_title ), getString( R.string.sync_error_text ), PendingIntent.getActivity( getApplicationContext(), 0, defaultSyncIntent, 0 ) );
		errorNotification.defaults |= Notification.DEFAULT_VIBRATE;
		errorNotification.icon = android.R.drawable.stat_notify_error;
		
		// Cancelling all three ids on creation clears notifications a previous run may have left
		// showing.
		hideProgressNotification();
		hideCompleteNotification();
		hideErrorNotification();
	}

	private void showProgressNotification(){
		mNotificationManager.notify( progressNotificationId, progressNotification );
	}
	
	/**
	 * Changes the text of the shared progress notification, so later calls of the no-argument
	 * version keep showing the last text set here.
	 */
	private void showProgressNotification( int resId ) {
		progressNotification.setLatestEventInfo( getApplicationContext(), getString( R.string.sync_progress_title ), getString( resId ), PendingIntent.getActivity( getApplicationContext(), 0, defaultSyncIntent, 0 ) );
		mNotificationManager.notify( progressNotificationId, progressNotification );
	}
	
	private void hideProgressNotification() {
		mNotificationManager.cancel( progressNotificationId );
	}

	private void hideErrorNotification() {
		mNotificationManager.cancel( errorNotificationId );
	}
	
	private void hideCompleteNotification(){
		mNotificationManager.cancel( completeNotificationId );
	}
	
	/**
	 * Completion and error notices first remove the ongoing progress notification, which the user
	 * cannot dismiss.
	 */
	private void showCompleteNotification( int resId ) {
		hideProgressNotification();
		completeNotification.setLatestEventInfo( this, getString( R.string.sync_complete_title ), getString( resId ), PendingIntent.getActivity( getApplicationContext(), 0, defaultSyncIntent, 0 ) );
		mNotificationManager.notify( completeNotificationId, completeNotification );
	}
	
	private void showCompleteNotification() {
	    hideProgressNotification();
		mNotificationManager.notify( completeNotificationId, completeNotification );
	}
	
	private void showErrorNotification( String message ) {
		// The message is shown as given, so error text from copyDB or an exception reaches the
		// user directly.
		errorNotification.setLatestEventInfo( getApplicationContext(), getString( R.string.sync_error_title ), message, PendingIntent.getActivity( getApplicationContext(), 0, defaultSyncIntent, 0 ) );
		hideProgressNotification();
	    mNotificationManager.notify( errorNotificationId, errorNotification );
	}
	
	private void showErrorNotification( int resId ) {
		showErrorNotification( getString( resId ) );
	}
	
	/**
	 * Returns true only when stored keys exist and token authentication yields a config; otherwise
	 * the stored keys are cleared. The config is set on the helper even when it is null.
	 */
	private boolean authenticate( DropBoxHelper helper ) {
		final String[] keys = helper.getKeys();
		if ( keys != null ) {
			DropboxAPI.Config config = helper.getAPI().authenticateToken( keys[0], keys[1], helper.getConfig() );
			helper.setConfig( config );
			if ( config != null ) return true;
		}
		helper.clearKeys();
		return false;
	}
	
	/**
	 * True only when the metadata call succeeds and the entry is a directory; a null result counts
	 * as absent, and an error result is logged and counts as absent too.
	 */
	private boolean FolderExists( DropBoxHelper helper, String path ) {
		Logger.debug( this, "FolderExists: " + path );
		final DropboxAPI.Entry existing = helper.getAPI().metadata(
				DROPBOX_ROOT,
				path,
				10000,
				"",
				true );
		if( existing != null ) {
			if( existing.isError() == false ) {
				return existing.is_dir;
			} else {
				printEntry( existing );
			}
		}
		return false;
	}
	
	/**
	 * An empty remote file counts as missing, so the sync path uploads over it instead of
	 * downloading it.
	 */
	private boolean FileExists( DropBoxHelper helper, String path ) {
		Logger.debug( this, "FileExists: " + path );
		final DropboxAPI.Entry existing = helper.getAPI().metadata(
				DROPBOX_ROOT,
				path,
				10,
				"",
				true );
		if( existing != null ) {
			if( existing.isError() == false ) {
				return  ( !existing.is_dir && existing.bytes > 0 );
			} else {
				printEntry( existing );
			}
		}
		return false;
	}
	
	private DropboxAPI.Entry FolderCreate( DropBoxHelper helper, String path ) {
		Logger.debug( this, "FolderCreate: " + path );
		final DropboxAPI.Entry result = helper.getAPI().createFolder(
				DROPBOX_ROOT,
				path );
		if( result != null ) {
			if( result.isError() == false ) {
				return result;
			} else {
				printEntry( result );
			}
		}
		return null;
	}
	
	/**
	 * True if the base folder already existed or creating it returned a non-error entry.
	 */
	private boolean ensureFolderExists( DropBoxHelper helper ) {
		Logger.debug( this, "ensureFolderExists" );
		boolean result = false;
		if( !FolderExists( helper, DROPBOX_BASE_FOLDER ) ) {
			DropboxAPI.Entry entry = FolderCreate( helper, DROPBOX_BASE_FOLDER );
			result = ( entry != null );
		} else result = true;
		return result;
	}
	
	private void printEntry( DropboxAPI.Entry entry ) {
		Logger.debug( this, "entry: path: " + entry.path );
		Logger.debug( this, "entry: bytes: " + entry.bytes );
		Logger.debug( this, "entry: hash: " + entry.hash );
		Logger.debug( this, "entry: httpBody: " + entry.httpBody );
		Logger.debug( this, "entry: httpCode: " + entry.httpCode );
		Logger.debug( this, "entry: httpReason: " + entry.httpReason );
		Logger.debug( this, "entry: icon: " + entry.icon );
		Logger.debug( this, "entry: mime_type: " + entry.mime_type );
		Logger.debug( this, "entry: modified: " + entry.modified );
		Logger.debug( this, "entry: revision: " + entry.revision );
		Logger.debug( this, "entry: root: " + entry.root );
		Logger.debug( this, "entry: size: " + entry.size );
		Logger.debug( this, "entry: is_dir: " + entry.is_dir );
		Logger.debug( this, "entry: isError: " + entry.isError() );
	}
	
	/**
	 * The provider's getType answer for this URI is used as the file path of the database.
	 */
	private String getInternalDbPath() {
		return getContentResolver().getType( Uri.parse( "content://it.sephiroth.inotes.providers.NoteProvider/db_path" ) );
	}
	
	/**
	 * Returns the copy in the cache directory, or null when the source is missing or unreadable or
	 * copying fails.
	 */
	private File duplicateDatabase() {
		Logger.log( this, "duplicateDatabase" );
		
		String dbPath = getInternalDbPath();
		File source = new File( dbPath );
		if ( source.exists() && source.canRead() ) {
			try {
				// The copy takes the backup file name, the same name the existence check and
				// downloads use under the base folder.
				File target = new File( getCacheDir(), DROPBOX_BACKUP_FILENAME );
				if( target != null ) {
					IOUtils.copy( source, target );
					return target;
				}
			} catch ( IOException e ) {
				Logger.error( this, "error: " + e );
			}
		} else {
			Logger.error( this, "database does not exists! " + dbPath );
		}
		return null;
	}
	
	private void uploadBackup( DropBoxHelper helper, String name ) {
		Logger.info( this, "uploadBackup: " + name );
		
		showProgressNotification( R.string.sync_uploading_backup );
		File file = duplicateDatabase();
		if ( file != null ) {
			
			// Only a putFile result of 1 counts as success; any other value shows the upload
			// error.
			int result = helper.getAPI().putFile( DROPBOX_ROOT, name, file );
			if ( result == 1 ) {
				showCompleteNotification( R.string.sync_complete_uloaded_file );
			} else {
				showErrorNotification( R.string.sync_error_upload_file );
			}
		} else {
			showErrorNotification( R.string.sync_error_cannot_duplicate_database );
		}
	}
	
	private File downloadBackup( DropBoxHelper helper, String name ) {
		Logger.info( this, "downloadBackup: " + name );
		showProgressNotification( R.string.sync_downloading_file );
		File result = null;
		try {
			// On any failure the error notification is shown and null is returned, which callers
			// treat as no download.
			result = File.createTempFile( "tmp2324324", "bak" );
			if ( !helper.getFile( name, result ) ) {
				showErrorNotification( R.string.sync_error_download_file );
				result = null;
			}
		} catch ( IOException e ) {
			showErrorNotification( e.getMessage() );
			Logger.error( this, "error: " + e );
			result = null;
		}
		return result;
	}
	
	private void downloadAndMergeBackup( DropBoxHelper helper, String name ) {
		Logger.info( this, "downloadAndMergeBackup: " + name );
		File result = downloadBackup( helper, name );
		if ( result != null && result.exists() ) {
			Date backupDate = DatabaseHelper.getSyncModificationDate( result.getAbsolutePath() );
			Date myDate = DatabaseHelper.getSyncModificationDate( getContentResolver() );
			
			// A side without a stored date counts as the epoch, so a dated side always wins
			// against an undated one.
			if ( backupDate == null ) backupDate = new Date( 0 );
			if ( myDate == null ) myDate = new Date( 0 );
			
			// Local newer than the backup → upload the local copy; backup newer → replace the
			// local database with it; equal dates, including both missing and thus both epoch 0 →
			// nothing to sync.
			if ( myDate.after( backupDate ) ) {
				uploadBackup( helper );
			} else if ( myDate.before( backupDate ) ) {
				replaceDatabase( result.getAbsolutePath(), backupDate );
			} else {
				showCompleteNotification( R.string.sync_no_sync_need );
			}
			// Deleted only after replaceDatabase has finished reading the downloaded file.
			result.delete();
		} else {
			Logger.error( this, "cannot open downloaded backup" );
		}
	}
	
	private void downloadAndReplaceBackup( DropBoxHelper helper, String name ) {
		Logger.info( this, "downloadAndReplaceBackup: " + name );
		File result = downloadBackup( helper, name );
		if ( result != null && result.exists() ) {
			Date backupDate = DatabaseHelper.getSyncModificationDate( result.getAbsolutePath() );
			// A backup without a date still replaces the local database, stamped with the epoch.
			if ( backupDate == null ) backupDate = new Date( 0 );
			replaceDatabase( result.getAbsolutePath(), backupDate );
			result.delete();
		} else {
			Logger.error( this, "cannot open downloaded backup" );
		}
	}
	
	private void replaceDatabase( String source, Date date ) {
		Logger.debug( this, "replaceDatabase using: " + date );
		showProgressNotification( R.string.sync_merging_database );
		
		String target = getInternalDbPath();
		// copyDB returns null on success and an error message otherwise.
		final String result = DatabaseHelper.copyDB( getBaseContext(), source, target, date );
		
		if ( result != null ) {
			showErrorNotification( result );
		} else {
			// everything went well, request a widget update and restore the service
			getContentResolver().notifyChange( Note.NoteColumns.getNotesUri(), null );
			getBaseContext().sendBroadcast( new Intent( "it.sephiroth.inotes.widget.ACTION_UPDATE" ) );
			// The boot action makes BackgroundService re-register alarms from the replaced notes.
			Intent i = new Intent( "it.sephiroth.inotes.ACTION_BG_SERVICE_START_BOOT" );
			i.setPackage( getPackageName() );
			getBaseContext().startService( i );
			showCompleteNotification( R.string.sync_complete_replaced_database );
		}
	}
	
	private void startSyncService( String operation ) {
		synchronized ( sLock ) {
			Logger.info( this, "startSyncService: " + operation );
			
			try {
				DropBoxHelper helper = new DropBoxHelper( getBaseContext() );
				
				// Shown before authenticating, so the network steps that follow already have a
				// visible progress notice.
				showProgressNotification();
				if ( authenticate( helper ) ) {
					
					if ( ensureFolderExists( helper ) ) {
						// "download" replaces the local database regardless of dates and "upload"
						// overwrites the remote copy; any other string does nothing after the
						// folder check.
						if ( operation != null ) {
							
							if ( operation.equals( "download" ) ) {
								downloadAndReplaceBackup( helper, DROPBOX_BASE_FOLDER + "/" + DROPBOX_BACKUP_FILENAME );
							} else if ( operation.equals( "upload" ) ) {
								uploadBackup( helper );
							}
							
						} else {
							// Without an operation: a non-empty remote backup is merged by date,
							// otherwise the local database is uploaded as the first backup.
							if ( FileExists( helper, DROPBOX_BASE_FOLDER + "/" + DROPBOX_BACKUP_FILENAME ) ) {
								downloadAndMergeBackup( helper, DROPBOX_BASE_FOLDER + "/" + DROPBOX_BACKUP_FILENAME );
							} else {
								uploadBackup( helper );
							}
						}
					} else {
						showErrorNotification( R.string.sync_error_cannot_create_dropbox_folder );
					}
				} else {
					showErrorNotification( R.string.sync_error_cannot_authenticate );
				}
			} catch ( Exception e ) {
				// Any exception thrown during the run is turned into an error notification with
				// its message.
				showErrorNotification( e.getMessage() );
			} finally {
				// The finally block also covers exceptions and unrecognized operations, where no
				// completion or error notice has replaced the progress one.
				hideProgressNotification();
			}
		}
	}
	
	private void uploadBackup( DropBoxHelper helper ) {
		// Passes the base folder path as the name given to putFile.
		uploadBackup( helper, DROPBOX_BASE_FOLDER );
	}
}

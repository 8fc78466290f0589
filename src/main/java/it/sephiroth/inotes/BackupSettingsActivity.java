/*
 * Backup preference screen that writes all notes to timestamped XML files on external storage,
 * offers them back for restore, deletes them, and reschedules the periodic backup alarm when its
 * interval preference changes. Preferences live in the "shared-settings" file, and the activity
 * listens to it from onCreate until onDestroy. Backup, restore and removal are started by custom
 * actions that arrive through onNewIntent. Each resolves the backup directory with
 * IOUtils.createDirs, hands the file work to an AsyncTask or ImportBackupTask, and reports the
 * outcome with toasts.
 */
package it.sephiroth.inotes;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import it.sephiroth.inotes.io.DataXmlExporter;
import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.tasks.ImportBackupTask;
import it.sephiroth.inotes.util.AlarmUtils;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.DateUtils;
import it.sephiroth.inotes.util.IOUtils;
import it.sephiroth.inotes.util.SettingsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ErrorReporter;

public class BackupSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The name must be set before addPreferencesFromResource, so that the inflated preferences
		// read and write this file rather than the default one.
		getPreferenceManager().setSharedPreferencesName( "shared-settings" );
		addPreferencesFromResource( R.xml.backup_settings );
		// Registered so that an edit to the auto-backup interval reschedules the alarm at once;
		// onDestroy removes the listener again.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );

		Logger.info( this, "onNewIntent: " + intent );

		String action = intent.getAction();

		// Only these three actions are handled here; intents with no action or another action are
		// ignored.
		if ( null != action ) {
			if ( "it.sephiroth.inotes.ACTION_SETTINGS_BACKUP_EXECUTE".equals( action ) ) {
				onBackup();
			} else if ( "it.sephiroth.inotes.ACTION_SETTINGS_RESTORE_EXECUTE".equals( action ) ) {
				onRestore();
			} else if ( "it.sephiroth.inotes.ACTION_SETTINGS_REMOVE_BACKUPS_EXECUTE".equals( action ) ) {
				onRemoveBackups();
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
		Logger.info( this, "onSharedPreferenceChanged: " + key );

		if ( key.equals( "auto-backup-time" ) ) {
			// hours to milliseconds
			long interval = SettingsUtils.getAutoBackupTime( sharedPreferences ) * AlarmManager.INTERVAL_HOUR;
			long last_time = SettingsUtils.getAutoBackupLastExecutionTime( sharedPreferences );
			registerPeriodicBackup( interval, last_time );
		}
	}

	private void registerPeriodicBackup( long interval, long last_time ) {
		Logger.info( this, "registerPeriodicBackup: " + interval );
		Logger.log( this, "last time: " + DateUtils.toGoogleTaskDate( last_time ) );
		// The old alarm is removed first, so only one periodic schedule stays registered; the new
		// one is anchored at the last execution time.
		AlarmUtils.removePeriodicBackup( getBaseContext() );
		AlarmUtils.registerPeriodicBackup( getBaseContext(), last_time, interval );
	}

	private void onBackup() {
		if ( IOUtils.isExternalStorageAvail() ) {

			try {
				File dir = IOUtils.createDirs( this );

				if ( dir != null ) {
					// Locale.US keeps the digits ASCII, so the name fits the regex that
					// getExportedFileList and RemoveAllBackupsTask use to recognise manual
					// backups.
					CharSequence filename = new SimpleDateFormat( "MM-dd-yyyy_HH-mm-ss", Locale.US ).format( System.currentTimeMillis() );
					File dbFile = new File( dir, "notes_" + filename + ".xml" );
					// The empty file is created here on the UI thread, so it stays on disk even if
					// the later export fails.
					dbFile.createNewFile();

					ExportDatabaseTask task = new ExportDatabaseTask();
					task.execute( dbFile );
				}
			} catch ( Exception e ) {
				Toast.makeText( this, e.getMessage(), Toast.LENGTH_LONG ).show();
				ErrorReporter.getInstance().handleSilentException( e );
			}

		} else {
			Toast.makeText( this, R.string.error_sdcard_not_mounted, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Builds a chooser of restorable backups and imports the one the user picks.
	 */
	private void onRestore() {
		File dir = null;
		String[] files = null;
		String[] exported_names = null;

		if ( IOUtils.isExternalStorageAvail() ) {

			try {
				dir = IOUtils.createDirs( this );
			} catch ( Exception e ) {
				e.printStackTrace();
			}

			if ( dir != null ) {
				if ( dir.exists() && dir.isDirectory() ) {
					files = getExportedFileList( dir );
					exported_names = formatExportedFileList( dir, files );
				}
			}
		}

		// Also reached when storage is unavailable or the directory could not be created, because
		// files is then still null.
		if ( files == null || files.length <= 0 || exported_names == null ) {
			Toast.makeText( this, R.string.error_no_files, Toast.LENGTH_LONG ).show();
		} else {
			// The dialog shows exported_names, but the click maps the index back into files. This
			// works because formatExportedFileList keeps the same order and length.
			final String[] selectable = files;
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which ) {
					onImportFile( selectable[which] );
				}
			};

			new AlertDialog.Builder( this ).setTitle( R.string.import_title ).setItems( exported_names, listener ).show();
		}
	}

	/**
	 * Returns null on success or the IOException message on failure, and onPostExecute picks its
	 * toast from that.
	 */
	private class ExportDatabaseTask extends AsyncTask<File, Void, String> {

		/**
		 * The dialog is built when the task is constructed, which happens on the UI thread in
		 * onBackup.
		 */
		private final ProgressDialog mProgress = new ProgressDialog( BackupSettingsActivity.this );
		private File mFile;
		private String fileName;

		@Override
		protected String doInBackground( File... params ) {
			mFile = params[0];
			fileName = params[0].getAbsolutePath();

			// Rows are read in ascending _id order; the finally block closes the cursor whether or
			// not export throws.
			Cursor cursor = DatabaseHelper.managedCursor( BackupSettingsActivity.this, Note.NoteColumns.getNotesUri(), null, null, null, "_id ASC" );
			DataXmlExporter exporter = new DataXmlExporter( mFile );

			try {
				exporter.export( cursor );
			} catch ( IOException e ) {
				return e.getMessage();
			} finally {
				cursor.close();
			}

			return null;
		}

		protected void onPostExecute( final String errorMsg ) {
			if ( mProgress.isShowing() ) {
				mProgress.dismiss();
			}

			if ( errorMsg == null ) {
				Toast.makeText( BackupSettingsActivity.this, getString( R.string.export_success_to ) + " " + fileName, Toast.LENGTH_LONG ).show();
			} else {
				Toast.makeText( BackupSettingsActivity.this, getString( R.string.error_cannot_create_backup_file ) + " " + errorMsg, Toast.LENGTH_LONG ).show();
			}

			super.onPostExecute( errorMsg );
		};

		protected void onPreExecute() {
			super.onPreExecute();

			mProgress.setTitle( getString( R.string.export_progress_title ) );
			mProgress.setMessage( getText( R.string.export_progress_text ) );
			mProgress.show();
		};
	};

	/**
	 * Asks for confirmation first; only the positive button starts the deletion.
	 */
	public void onRemoveBackups() {
		new AlertDialog.Builder( this ).setTitle( R.string.remove_backups_dialog_title ).setMessage( R.string.remove_backups_dialog_text )
				.setIcon( android.R.drawable.ic_dialog_alert ).setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
					}
				} ).setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick( DialogInterface dialog, int which ) {
						removeAllBackups();
						dialog.dismiss();
					}
				} ).show();
	}

	/**
	 * Resolves the backup directory and deletes in the background only when it exists as a
	 * directory; failures are shown as a toast.
	 */
	private void removeAllBackups() {
		try {
			File dir = IOUtils.createDirs( this );

			if ( dir != null ) {
				if ( dir.exists() && dir.isDirectory() ) {
					RemoveAllBackupsTask task = new RemoveAllBackupsTask();
					task.execute( dir );
				}
			}
		} catch ( Exception e ) {
			Toast.makeText( this, e.getMessage(), Toast.LENGTH_LONG ).show();
			e.printStackTrace();
		}
	}

	/**
	 * Deletes matching backup files off the UI thread and returns how many were actually removed.
	 */
	private class RemoveAllBackupsTask extends AsyncTask<File, Integer, Integer> {

		private ProgressDialog mProgress;
		private File mDir;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = new ProgressDialog( BackupSettingsActivity.this );
			mProgress.setTitle( getString( R.string.remove_backups_progress_title ) );
			mProgress.setMessage( getText( R.string.remove_backups_progress_text ) );
			mProgress.show();
		}

		@Override
		protected Integer doInBackground( File... params ) {
			mDir = params[0];
			int count = 0;

			if ( mDir != null && mDir.exists() ) {
				File[] files = mDir.listFiles();

				for ( int i = 0; i < files.length; i++ ) {
					File file = files[i];

					// Only timestamped manual backups match, so notes_autobackup.xml and any other
					// file survive; a failed delete is simply not counted.
					if ( file.isFile() && file.getName().matches( "notes_([0-9]{2})-([0-9]{2})-([0-9]{4})_([0-9]{2})-([0-9]{2})-([0-9]{2}).xml" ) ) {
						try {
							if ( file.delete() ) {
								count++;
							}
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					}
				}
			}

			return count;
		}

		@Override
		protected void onPostExecute( Integer result ) {
			super.onPostExecute( result );

			if ( mProgress.isShowing() ) {
				mProgress.dismiss();
			}

			// The count reflects successful deletes only, for example 0 when the directory held no
			// matching files.
			Toast.makeText( getBaseContext(), getString( R.string.deleted ) + " " + result + " " + getString( R.string.files ), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Accepts both timestamped manual backups and the single auto-backup file. File.list returns
	 * null if the directory cannot be read, which onRestore treats as no files.
	 */
	private String[] getExportedFileList( File dir ) {
		return dir.list( new FilenameFilter() {

			@Override
			public boolean accept( File dir, String filename ) {
				return filename.matches( "notes_([0-9]{2})-([0-9]{2})-([0-9]{4})_([0-9]{2})-([0-9]{2})-([0-9]{2}).xml" ) || filename.matches( "notes_autobackup.xml" );
			}
		} );
	}

	/**
	 * Turns raw backup names into readable labels. Because it starts from a clone, any name it
	 * cannot convert keeps its raw form. An exception stops the loop, but the partly converted
	 * array is still returned.
	 */
	private String[] formatExportedFileList( File dir, String[] src ) {
		String[] result = src.clone();

		try {
			Pattern pattern = Pattern.compile( "notes_([0-9]{2})-([0-9]{2})-([0-9]{4})_([0-9]{2})-([0-9]{2})-([0-9]{2}).xml" );
			SimpleDateFormat formatter = new SimpleDateFormat( "yyyy.MM.dd.HH.mm.ss" );

			for ( int i = 0; i < src.length; i++ ) {
				String name = src[i];

				if ( name.matches( "notes_([0-9]{2})-([0-9]{2})-([0-9]{4})_([0-9]{2})-([0-9]{2})-([0-9]{2}).xml" ) ) {
					Matcher matcher = pattern.matcher( name );

					if ( matcher != null ) {
						// Always 6 for this pattern, one group per date and time field.
						if ( matcher.groupCount() == 6 ) {
							if ( matcher.find() ) {
								String month = matcher.group( 1 );
								String day = matcher.group( 2 );
								String year = matcher.group( 3 );
								String hours = matcher.group( 4 );
								String mins = matcher.group( 5 );
								String secs = matcher.group( 6 );
								// The groups come from the name in month-day-year order and are
								// rearranged into the formatter's year-first order, then parsed in
								// the default time zone.
								Date date = formatter.parse( year + "." + month + "." + day + "." + hours + "." + mins + "." + secs );
								String n = android.text.format.DateUtils.formatDateTime( getApplicationContext(), date.getTime(),
										android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME
												| android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_NUMERIC_DATE );
								result[i] = n;
							}
						}
					}
				} else if ( name.matches( "notes_autobackup.xml" ) ) {
					// The auto-backup name carries no timestamp, so the label uses the file's
					// last-modified time with an "(auto)" prefix.
					File file = new File( dir, name );
					String n = "(auto) "
							+ android.text.format.DateUtils.formatDateTime( getApplicationContext(), file.lastModified(),
									android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME
											| android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_NUMERIC_DATE );
					result[i] = n;
				}
			}

		} catch ( Exception e ) {
			e.printStackTrace();
			ErrorReporter.getInstance().handleSilentException( e );
		}

		return result;
	}

	/**
	 * Resolves the chosen name against the backup directory and silently does nothing unless it is
	 * an existing, readable file.
	 */
	private void onImportFile( String filename ) {

		try {
			File dir = IOUtils.createDirs( this );
			File file = new File( dir, filename );

			if ( file.exists() && file.isFile() && file.canRead() ) {
				onImportFile( file );
			}

		} catch ( Exception e ) {
			Toast.makeText( this, e.getMessage(), Toast.LENGTH_LONG ).show();
			ErrorReporter.getInstance().handleSilentException( e );
		}
	}

	/**
	 * Opens the file and passes the stream to the import task; if opening fails, a toast shows the
	 * error and nothing is imported.
	 */
	private void onImportFile( File file ) {
		FileInputStream stream = null;

		try {
			stream = new FileInputStream( file );
		} catch ( FileNotFoundException e ) {
			Toast.makeText( this, e.toString(), Toast.LENGTH_LONG ).show();
			ErrorReporter.getInstance().handleSilentException( e );
		}

		if ( stream != null ) {
			onImportFromFile( stream );
		}
	}

	private void onImportFromFile( InputStream stream ) {
		// The task receives the activity as its context and the open stream as its only parameter.
		ImportBackupTask task = new ImportBackupTask( this );
		task.execute( stream );
	}
}

/*
 * Serves a SQLite notes database through a content provider. A static UriMatcher sorts each
 * incoming URI, and the matching branch reads or writes either the notes table or the sync table,
 * which is seeded with one row. A nested SQLiteOpenHelper creates the schema and installs triggers
 * that stamp timestamps whenever a note changes. On upgrade it either adds columns in place or
 * rebuilds the tables and restores notes from a copied file. Search suggestions use a separate
 * LIKE query with renamed columns, and batches run inside one database transaction.
 */
package it.sephiroth.inotes.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import it.sephiroth.inotes.R;
import it.sephiroth.inotes.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.acra.ErrorReporter;

public class NoteProvider extends ContentProvider {

	public static final String DATABASE_NAME = "notes.db";
	/**
	 * onUpgrade has in-place paths only from versions 20 and 21; any other older version goes
	 * through the copy, drop, recreate and restore path.
	 */
	public static final int DATABASE_VERSION = 22;
	public static final String NOTE_TABLE_NAME = "notes";
	public static final String SYNC_TABLE_NAME = "sync";
	public static final String AUTHORITY = "it.sephiroth.inotes.providers.NoteProvider";

	/**
	 * Codes returned by mUriMatcher.match; the values only need to be distinct, since every switch
	 * below compares against these constants.
	 */
	private static final int MATCHER_NOTES = 1;
	private static final int MATCHER_NOTES_ALL = 6;
	private static final int MATCHER_NOTE_ID = 2;
	private static final int MATCHER_NOTE_SEARCH = 3;
	private static final int MATCHER_DB_PATH = 5;
	private static final int MATCHER_GTASKS_ID = 8;
	private static final int MATCHER_SYNC = 4;

	private static final UriMatcher mUriMatcher;

	private DatabaseHelper mDbHelper;
	private static final HashMap<String, String> mNoteProjectionMap;
	private static final HashMap<String, String> mNoteSearchProjectionMap;

	/**
	 * Opens notes.db at DATABASE_VERSION and keeps the Context so an upgrade can copy the database
	 * file and, after a restore, notify observers, broadcast and start a service.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private Context mContext;

		public DatabaseHelper( Context context ) {
			super( context, DATABASE_NAME, null, DATABASE_VERSION );
			mContext = context;
		}

		@Override
		public void onCreate( SQLiteDatabase db ) {
			Logger.info( this, "onCreate" );

			// @formatter:off

			db.execSQL( "CREATE TABLE notes ( " +
					"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT DEFAULT 0, " +
					"created TIMESTAMP DEFAULT (strftime('%s', current_timestamp)), " +
					"modified TIMESTAMP DEFAULT (strftime('%s', current_timestamp)), " +
					"alarm TIMESTAMP DEFAULT 0, " +
					"password VARCHAR(32) DEFAULT '', " +
					"text TEXT, " +
					"gtask_id VARCHAR(255), " +
					"gtask_completed TIMESTAMP DEFAULT 0, " +
					"gtask_modified TIMESTAMP DEFAULT (strftime('%s', current_timestamp)), " +
					"gtask_position VARCHAR(20) DEFAULT '00000000000000010000', " +
					"gtask_deleted INTEGER DEFAULT 0" +
					")" );

			// Both sync columns hold epoch seconds, because strftime('%s') returns seconds since
			// 1970.
			db.execSQL( "CREATE TABLE sync( " +
					"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT DEFAULT 0, " +
					"modified TIMESTAMP DEFAULT 0, " +
					"last_sync TIMESTAMP DEFAULT (strftime('%s', current_timestamp)) " +
					") " );

			// The triggers are attached to notes, so they are created only after the tables exist.
			createTriggers( db );

			// Seeds the sync row: the triggers run UPDATE sync without a WHERE clause, so with no
			// row they would change nothing.
			db.execSQL( "REPLACE INTO sync( last_sync) values( strftime('%s', current_timestamp) )" );
		}

		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
			Logger.info( this, "onUpgrade from " + oldVersion + " to " + newVersion );

			// Version 20 needs both column batches. The triggers are then dropped and recreated so
			// they match createTriggers, whose update_modified_data writes gtask_modified, a
			// column added only by addGoogleTaskColumns22.
			if( oldVersion == 20 ) {
				addGoogleTaskColumns21( db );
				addGoogleTaskColumns22( db );
				removeTriggers( db );
				createTriggers( db );
			}
			else if( oldVersion == 21 ) {
				addGoogleTaskColumns22( db );
				removeTriggers( db );
				createTriggers( db );
			}
			else {
				// copy the old database aside, recreate the tables and restore the notes from the copy
				File old_database = null;

				// If duplicating the file throws, old_database stays null; the tables are still
				// dropped and recreated, and the restore step below is skipped.
				try {
					String db_path = db.getPath();
					Logger.debug( this, db_path );
					old_database = it.sephiroth.inotes.util.DatabaseHelper.duplicateDatabase( mContext, db_path );
				} catch ( Exception e ) {
					Logger.error( this, "error: " + e );
					ErrorReporter.getInstance().handleSilentException( e );
					e.printStackTrace();
				}

				db.execSQL( "DROP TABLE IF EXISTS notes" );
				db.execSQL( "DROP TABLE IF EXISTS sync" );

				// CREATE TRIGGER in onCreate has no IF NOT EXISTS, so any trigger with the same
				// name must be gone before onCreate runs.
				removeTriggers( db );

				onCreate( db );

				// Restores only from a copy that exists and can be read.
				if( null != old_database && old_database.exists() && old_database.canRead() ) {
					onRestore( old_database, db );
				}
			}
		}

		/**
		 * Reads the backup's sync modification date, falling back to the epoch (Date 0) when none
		 * is found, and passes it to copyDB. Only when copyDB returns null are the notes URI
		 * observers notified, the widget update broadcast sent and the background service started
		 * with a package-scoped intent.
		 */
		private void onRestore( File file, SQLiteDatabase db ) {
			Logger.info( this, "onRestore" );
			Date backupDate = it.sephiroth.inotes.util.DatabaseHelper.getSyncModificationDate( file.getAbsolutePath() );
			if( backupDate == null ) backupDate = new Date( 0 );
			try {
				if( it.sephiroth.inotes.util.DatabaseHelper.copyDB( mContext, file.getAbsolutePath(), db, backupDate ) == null ) {
					ContentResolver resolver = mContext.getContentResolver();
					resolver.notifyChange( Note.NoteColumns.getNotesUri(), null );

					mContext.sendBroadcast( new Intent( "it.sephiroth.inotes.widget.ACTION_UPDATE" ) );

					Intent newIntent = new Intent( "it.sephiroth.inotes.ACTION_BG_SERVICE_START_BOOT" );
					newIntent.setPackage( mContext.getPackageName() );
					mContext.startService( newIntent );
				}

			} catch ( Exception e ) {
				Logger.error( this, "error: " + e );
				ErrorReporter.getInstance().handleSilentException( e );
				e.printStackTrace();
			}
		}

		/**
		 * Columns for version 21; their defaults match the notes schema in onCreate, including the
		 * gtask_position string.
		 */
		void addGoogleTaskColumns21( SQLiteDatabase db ) {
			db.execSQL( "ALTER TABLE notes ADD COLUMN gtask_id VARCHAR(255);" );
			db.execSQL( "ALTER TABLE notes ADD COLUMN gtask_completed TIMESTAMP DEFAULT 0;" );
			db.execSQL( "ALTER TABLE notes ADD COLUMN gtask_deleted INTEGER DEFAULT 0;" );
			db.execSQL( "ALTER TABLE notes ADD COLUMN gtask_position VARCHAR(20) DEFAULT '00000000000000010000';" );
		}

		/**
		 * Upgraded rows get gtask_modified 0, while tables built by onCreate default it to the
		 * creation time.
		 */
		void addGoogleTaskColumns22( SQLiteDatabase db ) {
			db.execSQL( "ALTER TABLE notes ADD COLUMN gtask_modified TIMESTAMP DEFAULT 0;" );
		}

		/**
		 * The three AFTER triggers set both sync timestamps to now on any insert, update or delete
		 * of a note. The BEFORE UPDATE trigger stamps the updated note's own modified and
		 * gtask_modified columns.
		 */
		void createTriggers( SQLiteDatabase db ) {
			db.execSQL( "CREATE TRIGGER update_sync_data1 AFTER INSERT ON notes " +
					"BEGIN " +
					"\tUPDATE sync SET last_sync = strftime('%s', current_timestamp), modified = strftime('%s', current_timestamp); " +
					"END;" );

			db.execSQL( "CREATE TRIGGER update_sync_data2 AFTER UPDATE ON notes " +
					"BEGIN " +
					"\tUPDATE sync SET last_sync = strftime('%s', current_timestamp), modified = strftime('%s', current_timestamp); " +
					"END;" );

			db.execSQL( "CREATE TRIGGER update_sync_data3 AFTER DELETE ON notes " +
					"BEGIN " +
					"\tUPDATE sync SET last_sync = strftime('%s', current_timestamp), modified = strftime('%s', current_timestamp); " +
					"END;" );

			db.execSQL( "CREATE TRIGGER update_modified_data BEFORE UPDATE ON notes " +
					"BEGIN " +
					"\tUPDATE notes SET modified = (strftime('%s', current_timestamp)), gtask_modified = (strftime('%s', current_timestamp))  WHERE _id=old._id; " +
					"END;" );

			// @formatter:on
		}

		/**
		 * Trigger names must match those in createTriggers; IF EXISTS lets this run on schemas
		 * that never had them.
		 */
		void removeTriggers( SQLiteDatabase db ) {
			db.execSQL( "DROP TRIGGER IF EXISTS update_sync_data1" );
			db.execSQL( "DROP TRIGGER IF EXISTS update_sync_data2" );
			db.execSQL( "DROP TRIGGER IF EXISTS update_sync_data3" );
			db.execSQL( "DROP TRIGGER IF EXISTS update_modified_data" );
		}
	}

	/**
	 * Accepts only a single-note URI or notes/all; the plain notes URI throws, and where/whereArgs
	 * are ignored. For example, notes/5 deletes the row with _id 5, binding the id as an argument.
	 */
	@Override
	public int delete( Uri uri, String where, String[] whereArgs ) {
		Logger.debug( this, "delete: " + uri );

		int count;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String rowId;
		switch ( mUriMatcher.match( uri ) ) {
			case MATCHER_NOTE_ID:
				rowId = uri.getLastPathSegment();
				count = db.delete( NOTE_TABLE_NAME, "_id=?", new String[] { rowId } );
				break;

			case MATCHER_NOTES_ALL:
				Logger.debug( this, "delete all!" );
				count = db.delete( NOTE_TABLE_NAME, null, null );
				break;

			default:
				throw new IllegalArgumentException( "Unknown URI " + uri );
		}

		getContext().getContentResolver().notifyChange( uri, null );
		printModifiedSyncDate();

		return count;
	}

	private void printModifiedSyncDate() {
	}

	/**
	 * Handles only the notes collection and db_path. For db_path it returns the database file path
	 * rather than a MIME type, and getReadableDatabase opens, and if needed creates or upgrades,
	 * the database first.
	 */
	@Override
	public String getType( Uri uri ) {
		final String type;

		switch ( mUriMatcher.match( uri ) ) {
			case MATCHER_NOTES:
				type = Note.CONTENT_TYPE;
				break;
			case MATCHER_DB_PATH:
				type = mDbHelper.getReadableDatabase().getPath();
				break;
			default:
				throw new IllegalArgumentException( "Unknown uri " + uri );
		}

		return type;

	}

	/**
	 * Only the notes collection URI accepts inserts.
	 */
	@Override
	public Uri insert( Uri uri, ContentValues values ) {
		Logger.debug( this, "insert: " + uri );
		Uri result = null;

		switch ( mUriMatcher.match( uri ) ) {
			case MATCHER_NOTES:
				result = insertNewNote( uri, values );
				break;
			default:
				throw new IllegalArgumentException( "Unknow uri " + uri );
		}

		return result;
	}

	/**
	 * SQLiteDatabase.insert returns -1 on failure, so result stays null and nothing is notified.
	 * On success the returned and notified URI is built from Note.NoteColumns.CONTENT_URI, not
	 * from the incoming uri.
	 */
	private Uri insertNewNote( Uri uri, ContentValues values ) {
		Uri result = null;

		ContentValues noteValues = new ContentValues( values );
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		long rowId = db.insert( NOTE_TABLE_NAME, null, noteValues );

		if ( rowId > 0 ) {
			result = ContentUris.withAppendedId( Note.NoteColumns.CONTENT_URI, rowId );
			getContext().getContentResolver().notifyChange( result, null );
		}

		return result;
	}

	@Override
	public boolean onCreate() {
		mDbHelper = new DatabaseHelper( getContext() );
		return true;
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch ( mUriMatcher.match( uri ) ) {
			case MATCHER_NOTES:
				qb.setTables( NOTE_TABLE_NAME );
				qb.setProjectionMap( mNoteProjectionMap );
				break;
			case MATCHER_NOTE_ID:
				String note_id = uri.getLastPathSegment();
				qb.setTables( NOTE_TABLE_NAME );
				qb.setProjectionMap( mNoteProjectionMap );
				// UriMatcher's '#' matches digits only, so note_id can be concatenated into the
				// WHERE clause.
				qb.appendWhere( "_id=" + note_id );
				break;
			case MATCHER_NOTE_SEARCH:
				// Anything after search_suggest_query counts as the search term; doSearch returns
				// its own cursor without a notification URI.
				if ( uri.getPathSegments().size() > 1 ) {
					return doSearch( uri.getLastPathSegment().toLowerCase() );
				}
				break;
			case MATCHER_SYNC:
				// No projection map for sync, so requested column names pass straight through.
				qb.setTables( SYNC_TABLE_NAME );
				break;
			case MATCHER_GTASKS_ID:
				String task_id = uri.getLastPathSegment();
				qb.setTables( NOTE_TABLE_NAME );
				qb.appendWhere( "gtask_id=" );
				// Quotes the id as an SQL string literal; for example, a'b becomes
				// gtask_id='a''b'.
				qb.appendWhereEscapeString( task_id );
				break;

			default:
				throw new IllegalArgumentException( "Unknown uri " + uri );
		}

		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = qb.query( db, projection, selection, selectionArgs, null, null, sortOrder );
		// The cursor watches the request URI, so a notifyChange on that URI tells its observers to
		// reload.
		c.setNotificationUri( getContext().getContentResolver(), uri );
		return c;
	}

	/**
	 * Wraps the term for a substring match, so milk becomes %milk%. With a null projection the
	 * builder selects every entry of the search map, which renames text and _id to suggestion
	 * columns and adds a constant icon URI.
	 */
	private Cursor doSearch( String query ) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		qb.setTables( NOTE_TABLE_NAME );
		qb.setProjectionMap( mNoteSearchProjectionMap );
		return qb.query( db, null, "text LIKE ?", new String[] { "%" + query + "%" }, null, null, null );
	}

	/**
	 * The base applyBatch calls this provider's insert, update and delete for each operation.
	 * SQLiteOpenHelper hands back its cached database, so those calls join this transaction. The
	 * work commits only when every operation produced a result; a size mismatch or an exception
	 * ends the transaction without committing, which rolls it back.
	 */
	@Override
	public ContentProviderResult[] applyBatch( ArrayList<ContentProviderOperation> operations ) throws OperationApplicationException {
		Logger.info( this, "applyBatch: " + operations.size() );
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch( operations );
			Logger.log( this, "results: " + results.length );
			if ( results.length == operations.size() ) {
				db.setTransactionSuccessful();
			} else {
				Logger.error( this, "applyBatch wrong result size. " + results.length + " != " + operations.size() );
			}
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int update( Uri uri, ContentValues values, String where, String[] whereArgs ) {
		Logger.info( this, "update: " + uri );
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count;

		switch ( mUriMatcher.match( uri ) ) {
			case MATCHER_NOTE_ID:
				String noteId = uri.getLastPathSegment();
				count = db.update( NOTE_TABLE_NAME, values, "_id=?", new String[] { noteId } );
				printModifiedSyncDate();
				break;
			case MATCHER_SYNC:
				count = db.update( SYNC_TABLE_NAME, values, null, null );
				printModifiedSyncDate();
				break;
			case MATCHER_GTASKS_ID:
				String task_id = uri.getLastPathSegment();
				count = db.update( NOTE_TABLE_NAME, values, "gtask_id=?", new String[] { task_id } );
				break;
			default:
				throw new IllegalArgumentException( "Unknown URI " + uri );
		}

		getContext().getContentResolver().notifyChange( uri, null );
		return count;
	}

	static {
		mUriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
		mUriMatcher.addURI( AUTHORITY, "notes", MATCHER_NOTES );
		mUriMatcher.addURI( AUTHORITY, "notes/all", MATCHER_NOTES_ALL );
		mUriMatcher.addURI( AUTHORITY, "notes/#", MATCHER_NOTE_ID );
		mUriMatcher.addURI( AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", MATCHER_NOTE_SEARCH );
		mUriMatcher.addURI( AUTHORITY, "db_path", MATCHER_DB_PATH );
		mUriMatcher.addURI( AUTHORITY, "notes/task_id/*", MATCHER_GTASKS_ID );
		mUriMatcher.addURI( AUTHORITY, "sync", MATCHER_SYNC );
	}

	static {

		// Identity mapping for every notes column used by note queries.
		mNoteProjectionMap = new HashMap<String, String>();
		mNoteProjectionMap.put( "_id", "_id" );
		mNoteProjectionMap.put( "created", "created" );
		mNoteProjectionMap.put( "modified", "modified" );
		mNoteProjectionMap.put( "alarm", "alarm" );
		mNoteProjectionMap.put( "password", "password" );
		mNoteProjectionMap.put( "text", "text" );
		mNoteProjectionMap.put( "gtask_completed", "gtask_completed" );
		mNoteProjectionMap.put( "gtask_deleted", "gtask_deleted" );
		mNoteProjectionMap.put( "gtask_id", "gtask_id" );
		mNoteProjectionMap.put( "gtask_position", "gtask_position" );
		mNoteProjectionMap.put( "gtask_modified", "gtask_modified" );
	}

	static {

		mNoteSearchProjectionMap = new HashMap<String, String>();
		mNoteSearchProjectionMap.put( "_id", "_id" );
		mNoteSearchProjectionMap.put( SearchManager.SUGGEST_COLUMN_TEXT_1, "text as " + SearchManager.SUGGEST_COLUMN_TEXT_1 );
		mNoteSearchProjectionMap.put( SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "_id as " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID );
		// The icon column is a constant string built from the drawable's resource id.
		mNoteSearchProjectionMap.put( SearchManager.SUGGEST_COLUMN_ICON_1, "'android.resource://it.sephiroth.inotes/" + R.drawable.icon + "' as " + SearchManager.SUGGEST_COLUMN_ICON_1 );
	}

}

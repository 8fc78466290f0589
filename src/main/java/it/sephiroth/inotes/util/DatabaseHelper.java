/*
 * Static helpers that read and write notes through the app's content provider and open raw SQLite
 * note databases directly, with no state of their own. Reads build a selection on the notes URI
 * and turn rows into Note objects through bindNoteCursor. Writes build ContentValues and, when a
 * row changes, send the widget update broadcast and add or remove alarms through AlarmUtils.
 * Google Tasks sync maps Task objects into the same columns. Every stored date is whole seconds,
 * converted by toSQLTimestamp and fromSQLTimestamp. The file utilities copy the notes table
 * between database files, read sync dates and versions, and read a licensing row.
 */
package it.sephiroth.inotes.util;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import com.google.api.services.tasks.v1.model.Task;

import it.sephiroth.inotes.crypto.MD5;
import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.providers.Note;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import org.acra.ErrorReporter;

public class DatabaseHelper {
	
	/**
	 * On API 11 and above, CursorLoader is found by reflection and loadInBackground is called
	 * directly on the calling thread, so the call blocks until the query finishes. Any reflection
	 * failure prints the stack trace and returns null. The cursor is not tied to the activity as
	 * the managedQuery one below it is, so the caller owns it and must close it.
	 */
	public static Cursor managedCursor( Activity activity, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ){
		Cursor cur;
		if( Build.VERSION.SDK_INT >= 11 ){
			// Use a CursorLoader to retrieve the cursor
			ClassLoader classLoader = DatabaseHelper.class.getClassLoader();
			try {
				Class<?> cls = classLoader.loadClass("android.content.CursorLoader");
				Constructor<?> ctor = cls.getConstructor( Context.class, Uri.class, String[].class, String.class, String[].class, String.class );
				Object obj = ctor.newInstance( activity, uri, projection, selection, selectionArgs, sortOrder );
				cur = (Cursor) cls.getMethod( "loadInBackground" ).invoke( obj );
			} catch ( ClassNotFoundException e ) {
				e.printStackTrace();
				cur = null;
			} catch ( SecurityException e ) {
				e.printStackTrace();
				cur = null;
			} catch ( NoSuchMethodException e ) {
				e.printStackTrace();
				cur = null;
			} catch ( IllegalArgumentException e ) {
				e.printStackTrace();
				cur = null;
			} catch ( InstantiationException e ) {
				e.printStackTrace();
				cur = null;
			} catch ( IllegalAccessException e ) {
				e.printStackTrace();
				cur = null;
			} catch ( InvocationTargetException e ) {
				e.printStackTrace();
				cur = null;
			}
		}else{
			cur = activity.managedQuery( uri, projection, selection, selectionArgs, sortOrder );
		}
		
		return cur;
	}
	
	
	public static Cursor getNotesListWithActiveAlarm( ContentResolver resolver ){
		Uri uri = Note.NoteColumns.getNotesUri();
		// The alarm column holds seconds, so "now" is divided by 1000 before the comparison. An
		// alarm of 0 means no alarm and never matches.
		String selection = Note.NoteColumns.ALARM + ">?";
		long timestamp = System.currentTimeMillis() / 1000L;
		String[] selectionArgs = new String[] { String.valueOf( timestamp ) };
		return resolver.query( uri, null, selection, selectionArgs, null );
	}
	
	public static Cursor getNotesListWithGoogleTaskActive( ContentResolver resolver ){
		Uri uri = Note.NoteColumns.getNotesUri();
		// Matches every note that has a task id, including notes flagged gtask_deleted.
		String selection = Note.NoteColumns.GTASK_ID + " NOT NULL";
		return resolver.query( uri, null, selection, null, null );
	}
	
	
	/**
	 * Defaults to descending _id, so the most recently inserted rows come first. A null selection
	 * returns all notes.
	 */
	public static Cursor getNotesList( ContentResolver resolver, String selection, String[] selectionArgs ){
		return getNotesList( resolver, selection, selectionArgs, Note.NoteColumns._ID + " DESC" );
	}
	
	public static Cursor getNotesList( ContentResolver resolver, String selection, String[] selectionArgs, String sortOrder ){
		Uri uri = Note.NoteColumns.getNotesUri();
		return resolver.query( uri, null, selection, selectionArgs, sortOrder );
	}
	
	/**
	 * Only _id must be in the cursor. Any other column that is missing from the projection leaves
	 * its default: 0 for dates and completion, an empty string for text and password, false for
	 * deleted. The cursor must already be on a row, and its position is not moved. Deleted is true
	 * only when the stored int is exactly 1.
	 */
	public static Note bindNoteCursor( Cursor cursor ){
		int alarmIndex = cursor.getColumnIndex( "alarm" );
		int createdIndex = cursor.getColumnIndex( "created" );
		int modifiedIndex = cursor.getColumnIndex( "modified" );
		int gtaskModifiedIndex = cursor.getColumnIndex( "gtask_modified" );
		int passwordIndex = cursor.getColumnIndex( "password" );
		int textIndex = cursor.getColumnIndex( "text" );
		int completedIndex = cursor.getColumnIndex( "gtask_completed" );
		int deletedIndex = cursor.getColumnIndex( "gtask_deleted" );
		int gtaskIdIndex = cursor.getColumnIndex( "gtask_id" );
		int gtaskPositionIndex = cursor.getColumnIndex( "gtask_position" );
		long _id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
		long _created = 0;
		long _modified = 0;
		long _gtaskModified = 0;
		long _alarm = 0;
		String _password = "";
		String _text = "";
		Note note = new Note( _id );
		if( createdIndex > -1 ) _created = cursor.getLong( createdIndex );
		if( modifiedIndex > -1 ) _modified = cursor.getLong( modifiedIndex );
		if( alarmIndex > -1 ) _alarm = cursor.getLong( alarmIndex );
		if( passwordIndex > -1 ) _password = cursor.getString( passwordIndex );
		if( textIndex > -1 ) _text = cursor.getString( textIndex );
		if( completedIndex > -1 ) note.setCompleted( cursor.getLong( completedIndex ) );
		if( deletedIndex > -1 ) note.setDeleted( cursor.getInt( deletedIndex ) == 1 );
		if( gtaskIdIndex > -1 ) note.setGtaskId( cursor.getString( gtaskIdIndex ) );
		if( gtaskPositionIndex > -1 ) note.setPosition( cursor.getString( gtaskPositionIndex ) );
		if( gtaskModifiedIndex > -1 ) _gtaskModified = cursor.getLong( gtaskModifiedIndex );
		note.setCreated( _created );
		note.setModified( _modified );
		note.setGtaskModified( _gtaskModified );
		note.setPassword( _password );
		note.setAlarm( _alarm );
		note.setText( _text );
		return note;
	}
	
	public static void sendWidgetUpdateBroadcast( Context context ){
		// Each write path in this class calls this after a successful change, so widgets refresh.
		// A change made directly through the provider does not trigger it.
		Intent newIntent = new Intent( "it.sephiroth.inotes.widget.ACTION_UPDATE" );
		context.sendBroadcast( newIntent );
	}
	
	
	public static Cursor searchNote( ContentResolver resolver, String phrase ){
		Logger.info( DatabaseHelper.class, "searchNote" );
		Uri uri = Note.NoteColumns.getNotesUri();
		// Rows flagged gtask_deleted are left out of search results. Because of "!=1", a row whose
		// flag is NULL is excluded as well.
		String selection = Note.NoteColumns.TEXT + " LIKE ? AND " + Note.NoteColumns.GTASK_DELETED + "!=1";
		// The phrase is bound as an argument, so quotes are safe, but any % or _ it contains still
		// act as LIKE wildcards. For example, "milk" becomes "%milk%".
		String[] selectionArgs = new String[] { "%" + phrase + "%" };
		return resolver.query( uri, null, selection, selectionArgs, null );
	}
	
	
	/**
	 * Set the note as 'Deleted'
	 * @param context
	 * @param noteId
	 * @return
	 */
	public static int setNoteDeleted( Context context, long noteId, boolean value ){
		// A note with no task id is removed outright, and the result is 1 or 0 from deleteNote. In
		// every other case the row is kept and only flagged: the note has a task id, the note was
		// not found, or the lookup threw (the exception is swallowed). The value argument is
		// ignored on the outright-delete path.
		Logger.info( DatabaseHelper.class, "setNoteDeleted: " + noteId + ", deleted: " + value );
		final Uri uri = Note.NoteColumns.getNoteUri( noteId );
		try{
			Note note = getNote( context.getContentResolver(), uri );
			if( null != note ){
				if( null == note.getGtaskId() ){
					return deleteNote( context, noteId ) ? 1 : 0;
				}
			}
		}catch( Exception e ){
		}
		
		ContentValues values = new ContentValues();
		values.put( "gtask_deleted", value ? 1 : 0 );
		// Clearing the alarm column here matches the AlarmUtils.removeAlarm call below, which runs
		// only if a row was updated.
		values.put( "alarm", 0 );
		int result = updateNote( context, uri, values );
		if( result > 0 ){
			AlarmUtils.removeAlarm( context, noteId );
			sendWidgetUpdateBroadcast( context );
		}
		return result;
	}
	
	/**
	 * Set the note as 'Completed'
	 * If the note is completed, marked as uncompleted, and viceversa
	 * @param context
	 * @param noteId
	 * @return
	 */
	public static int setNoteCompleted( Context context, long noteId ){
		// Completion is stored as a seconds timestamp, and 0 means not completed. Each call flips
		// the state: 0 becomes the current time, and any other value becomes 0.
		Logger.info( DatabaseHelper.class, "setNoteCompleted: " + noteId );
		final Uri uri = Note.NoteColumns.getNoteUri( noteId );
		try{
			Note note = getNote( context.getContentResolver(), uri );
			if( null != note ){
				ContentValues values = new ContentValues();
				Logger.log( DatabaseHelper.class, "note.completed: " + note.getCompleted() );
				if( note.getCompleted() == 0 ){
					values.put( "gtask_completed", toSQLTimestamp( System.currentTimeMillis() ) );
				}else{
					values.put( "gtask_completed", 0 );
				}
				// The note's own modified value is written back unchanged along with the
				// completion change.
				values.put( "modified", note.getModified() );
				return updateNote( context, uri, values );
			}
		}catch( Exception e ){
			e.printStackTrace();
		}
		return 0;
	}
	
	
	/**
	 * Delete the note
	 * @param context
	 * @param noteId
	 * @return
	 */
	public static boolean deleteNote( Context context, long noteId ){
		Logger.info( DatabaseHelper.class, "deleteNote: " + noteId );
		Uri uri = Note.NoteColumns.getNoteUri( noteId );
		ContentResolver resolver = context.getContentResolver();
		// The alarm is cancelled and widgets are refreshed only when the provider reports at least
		// one deleted row.
		int result = resolver.delete( uri, null, null );
		
		if( result > 0 ){
			AlarmUtils.removeAlarm( context, noteId );
			sendWidgetUpdateBroadcast( context );
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Overwrites the local row with every field mapped from the remote task, but keeps the note's
	 * local modified value. A RemoteException leaves rows at 0, so alarms are then left untouched.
	 */
	public static int updateNote( Context context, ContentProviderClient provider, Note note, Task remote_task ){
		int rows = 0;
		
		ContentValues cv = new ContentValues();
		getContentValues( remote_task, cv );
		cv.put( "modified", note.getModified() );
		
		try {
			rows = provider.update( Note.NoteColumns.getNoteUri( note.getId() ), cv, null, null );
		} catch ( RemoteException e ) {
			e.printStackTrace();
		}
		
		// After a successful update, the existing alarm is always cancelled first. It is re-armed
		// only if the task has a due date that converts to a nonzero time, so a task with no due
		// date ends up with no scheduled alarm.
		if( rows > 0 ){
			AlarmUtils.removeAlarm( context, note.getId() );
			
			if( remote_task.due != null ){
				long dueTimeInMillis = DateUtils.fromGoogleTaskDate( remote_task.due );
				if( dueTimeInMillis != 0 ){
					Logger.log( DatabaseHelper.class, "adding a new alarm for note: " + note.getId() );
					AlarmUtils.addAlarm( context, note.getId(), dueTimeInMillis );
				}
			}
		}
		
		return rows;
	}
	
	/**
	 * Updates only the sync-related columns and gtask_modified, leaving text and alarm as stored
	 * locally. No broadcast is sent and no alarm is changed.
	 */
	public static int updatePartialNote( ContentProviderClient provider, Note note, Task remote_task ){
		int rows = 0;
		
		ContentValues cv = new ContentValues();
		getPartialContentValues( remote_task, cv );
		
		// The remote updated time is converted to milliseconds and then cut to seconds. For
		// example, 1500 ms becomes 1.
		cv.put( "gtask_modified", toSQLTimestamp( DateUtils.fromGoogleTaskDate( remote_task.updated ) ) );
		cv.put( "modified", note.getModified() );
		
		try {
			rows = provider.update( Note.NoteColumns.getNoteUri( note.getId() ), cv, null, null );
		} catch ( RemoteException e ) {
			e.printStackTrace();
		}
		
		return rows;
	}
	
	
	/**
	 * Maps a remote task onto all note columns that sync touches. The body text is the task notes
	 * when non-empty, else the title, else an empty string.
	 */
	private static void getContentValues( Task task, ContentValues cv ){
		String id = task.id;
		long modified = toSQLTimestamp(	DateUtils.fromGoogleTaskDate( task.updated ) );
		
		boolean removed = false;
		
		// Boolean deleted may be null, and null counts as not deleted.
		if ( null != task.deleted && true == task.deleted )
			removed = true;
		
		String text = "";
		
		if ( task.notes != null && task.notes.length() > 0 )
			text = task.notes;
		else if ( task.title != null && task.title.length() > 0 )
			text = task.title;
		
		// A null completion date is written as 0 (not completed), so a full update clears a local
		// completion.
		if( null != task.completed ){
			cv.put( "gtask_completed", toSQLTimestamp( DateUtils.fromGoogleTaskDate( 
					task.completed ) ) );
		}else{
			cv.put( "gtask_completed", 0 );
		}
		
		cv.put( "gtask_deleted", removed ? 1 : 0 );
		cv.put( "gtask_id", id );
		cv.put( "gtask_position", task.position );
		cv.put( "gtask_modified", modified );
		cv.put( "text", text );
		// The alarm is written only when the task has a due date. On an update, a note's existing
		// alarm column is otherwise kept.
		if( task.due != null )
			cv.put( "alarm", toSQLTimestamp( DateUtils.fromGoogleTaskDate( task.due ) ) );
	}
	
	/**
	 * Unlike getContentValues, a null completion date leaves gtask_completed out entirely, so an
	 * existing local completion survives a partial update.
	 */
	private static void getPartialContentValues( Task task, ContentValues cv ){
		String id = task.id;
		boolean removed = false;
		if ( null != task.deleted )
			removed = task.deleted;
		
		if( null != task.completed )
			cv.put( "gtask_completed", toSQLTimestamp( DateUtils.fromGoogleTaskDate( task.completed ) ) );
		cv.put( "gtask_deleted", removed ? 1 : 0 );
		cv.put( "gtask_id", id );
		cv.put( "gtask_position", task.position );
	}
	
	
	/**
	 * Shared by the simple update paths. The broadcast is sent only when at least one row changed.
	 */
	private static int updateNote( Context context, Uri uri, ContentValues cv ) {
		final int result = context.getContentResolver().update( uri, cv, null, null );
		
		if ( result > 0 )
			sendWidgetUpdateBroadcast( context );

		return result;
	}

	public static int updateNote( Context context, long noteId, String text )	{
		final Uri uri = Note.NoteColumns.getNoteUri( noteId );
		final ContentValues cv = new ContentValues();
		cv.put( "text", text );

		return updateNote( context, uri, cv );
	}

	
	

	public static int updateNoteAlarm( Context context, long noteId, Date alarmDate ){
		final Uri uri = Note.NoteColumns.getNoteUri( noteId );
		final ContentValues cv = new ContentValues();
		
		// The alarm is stored as the string form of seconds since the epoch.
		cv.put( "alarm", String.valueOf(toSQLTimestamp(alarmDate)));
		return updateNote( context, uri, cv );
	}

	public static int removeNoteAlarm( Context context, long noteId ){
		final Uri uri = Note.NoteColumns.getNoteUri( noteId );
		final ContentValues cv = new ContentValues();
		
		// "0" is the no-alarm value that the alarm query above treats as inactive. Only the stored
		// column changes here; no AlarmUtils call is made.
		cv.put( "alarm", "0" );
		return updateNote( context, uri, cv );
	}
	
	
	
	
	/**
	 * Returns null when the query returns no cursor, when it has no rows, or when binding throws.
	 * Only the first row is used, and the cursor is closed whenever one was returned.
	 */
	public static Note getNote( ContentResolver resolver, Uri uri ){
		Note note = null;
		Cursor c = resolver.query( uri, null, null, null, null );
		if( null != c ){
			if( c.moveToFirst() ){
				try {
					note = bindNoteCursor( c );
				}catch( Exception e ){
					e.printStackTrace();
				}
			}
			c.close();
		}
		return note;
	}
	
	/**
	 * Same as the resolver version, but a RemoteException from the provider also yields null.
	 */
	public static Note getNote( ContentProviderClient provider, Uri uri ){
		Note note = null;
		
		Cursor c;
		try {
			c = provider.query( uri, null, null, null, null );
		} catch ( RemoteException e2 ) {
			e2.printStackTrace();
			return null;
		}
		
		if( null != c ){
			if( c.moveToFirst() ){
				try {
					note = bindNoteCursor( c );
				}catch( Exception e ){
					e.printStackTrace();
				}
			}
			c.close();
		}
		return note;
	}
	
	public static Uri newNote( ContentResolver r, String text ){
		ContentValues cv = new ContentValues();
		cv.put( "text", text );
		return newNote( r, cv );
	}
	
	/**
	 * Copies only alarm, created, modified, gtask_modified and text. The task fields and the
	 * password are not written, and the provider assigns a new _id.
	 */
	public static Uri newNote( ContentResolver r, Note note ){
		ContentValues cv = new ContentValues();
		cv.put( "alarm", note.getAlarm() );
		cv.put( "created", note.getCreated() );
		cv.put( "modified", note.getModified() );
		cv.put( "gtask_modified", note.getGtaskModified() );
		cv.put( "text", note.getText() );
		return newNote( r, cv );
	}
	
	/**
	 * The numeric values are put as strings and left to the provider's column types to store.
	 */
	public static Uri newNote( ContentResolver r, String text, long created, long modified, long alarm  ){
		ContentValues cv = new ContentValues();
		cv.put( "text", text );
		cv.put( "created", String.valueOf( created ) );
		cv.put( "modified", String.valueOf( modified ) );
		cv.put( "alarm", String.valueOf( alarm ) );
		
		return newNote( r, cv );
	}
	
	/**
	 * A RemoteException is swallowed and the method returns null. In that case no alarm is set.
	 */
	public static Uri newNote( Context context, ContentProviderClient provider, Task remote_task ){
		Uri uri = null;
		ContentValues cv = new ContentValues();
		getContentValues( remote_task, cv );
		
		try {
			uri = provider.insert( Note.NoteColumns.getNotesUri(), cv );
		} catch ( RemoteException e ) {
		}
		if( uri != null ){
			if( remote_task.due != null ){
				// This assumes the returned URI ends in the numeric id of the inserted row; a
				// non-numeric segment would throw NumberFormatException.
				long noteId = Long.parseLong( uri.getLastPathSegment() );
				long dueTimeInMillis = DateUtils.fromGoogleTaskDate( remote_task.due );
				if( dueTimeInMillis != 0 ){
					Logger.log( DatabaseHelper.class, "adding a new alarm for note: " + noteId );
					AlarmUtils.addAlarm( context, noteId, dueTimeInMillis );
				}
			}
		}
		
		return uri;
	}

	public static Uri newNote( ContentResolver r, ContentValues cv ){
		return r.insert( Note.NoteColumns.getNotesUri(), cv );
	}
	
	
	
	
	/**
	 * No selection is given, so every row of the sync table gets both modified and last_sync set
	 * to the same seconds value.
	 */
	private static void updateSyncDate( ContentResolver resolver, long timestamp ){
		Uri uri = Note.SyncColumns.getSyncUri();
		ContentValues values = new ContentValues();
		values.put( "modified", timestamp );
		values.put( "last_sync", timestamp );
		resolver.update( uri, values, null, null );
	}
	
	public static void updateSyncDate( ContentResolver resolver, Date date ){
		Logger.debug( DatabaseHelper.class, "updateSyncDate: " + date.toGMTString() );
		updateSyncDate( resolver, toSQLTimestamp( date ) );
	}

	public static boolean getNoteIsLast( ContentResolver r, String id ){
		// The id is bound as an argument. The note counts as last when no row has a larger _id, so
		// an empty table also gives true.
		String selection = Note.NoteColumns._ID + ">?";
		String[] args = new String[] {id};
		Cursor c = r.query( Note.NoteColumns.getNotesUri(), new String[] { "_id" }, selection, args, null );
		int count = 0;
		if( null != c ){
			count = c.getCount();
			c.close();
		}
		return count == 0;
	}
	

	public static boolean getNoteIsFirst( ContentResolver r, String id ){
		String selection = Note.NoteColumns._ID + "<?";
		String[] args = new String[] {id};
		Cursor c = r.query( Note.NoteColumns.getNotesUri(), new String[] { "_id" }, selection, args, null );
		int count = 0;
		if( null != c ){
			count = c.getCount();
			c.close();
		}
		return count == 0;
	}
	
	/**
	 * Finds the smallest _id greater than the given one by sorting ascending and taking the first
	 * row. Returns null when the given id is already the largest.
	 */
	public static Note getNextNote( ContentResolver r, long _id ){
		Note note = null;
		
		String selection = Note.NoteColumns._ID + ">?";
		String[] args = new String[] { String.valueOf( _id ) };
		String sortBy = Note.NoteColumns._ID + " ASC";
		Cursor c = r.query( Note.NoteColumns.getNotesUri(), null, selection, args, sortBy );
		if( c != null ){
			if( c.moveToFirst() ){
				note = bindNoteCursor( c );
			}
			c.close();
		}
		return note;
	}
	
	/**
	 * Mirror of getNextNote: sorts descending to find the largest _id below the given one. Returns
	 * null at the start of the list.
	 */
	public static Note getPrevNote( ContentResolver r, long _id ){
		Note note = null;
		
		String selection = Note.NoteColumns._ID + "<?";
		String[] args = new String[] { String.valueOf( _id ) };
		String sortBy = Note.NoteColumns._ID + " DESC";
		Cursor c = r.query( Note.NoteColumns.getNotesUri(), null, selection, args, sortBy );
		if( c != null ){
			if( c.moveToFirst() ){
				note = bindNoteCursor( c );
			}
			c.close();
		}
		
		return note;
	}
	
	public static Date getSyncModificationDate( ContentResolver resolver ){
		Uri uri = Note.SyncColumns.getSyncUri();
		Cursor cursor = resolver.query( uri, null, null, null, null );
		
		Date date = null;
		
		// When the sync table is empty or cannot be queried, the current time is returned instead
		// of null. For example, a stored modified of 1000 becomes the Date at 1,000,000 ms.
		if( cursor != null && cursor.moveToFirst() ){
			long timestamp =  cursor.getLong( cursor.getColumnIndex( "modified" ) );
			cursor.close();
			date = fromSQLTimestamp( timestamp ); 
		}else{
			if( cursor != null ) cursor.close();
			date = new Date();
		}
		
		return date;
	}
	
	/**
	 * Converts seconds to a Date by multiplying by 1000. It is the inverse of toSQLTimestamp,
	 * except that the sub-second part lost there is not restored.
	 */
	public static Date fromSQLTimestamp( long timestamp ){
		return new Date( timestamp * 1000L );
	}

	/**
	 * Integer division drops the milliseconds, so 1999 ms becomes 1 second.
	 */
	public static long toSQLTimestamp( Date date ){
		return date.getTime() / 1000L;
	}
	
	public static long toSQLTimestamp( long milliseconds ){
		return milliseconds / 1000L;
	}
	
	/* **********************************************************
	 * Utility functions for local database files 
	 * **********************************************************
	 */
	
	
	public static Date getSyncModificationDate( String filePath ){
		// Opens the file read-only and returns the modified date from the first sync row. It
		// returns null when the file cannot be opened, the table is empty, or the column cannot be
		// read.
		Logger.info( DatabaseHelper.class, "getSyncModificationDate: " + filePath );
		Date date = null;
		SQLiteDatabase temp = null;
		Cursor cursor = null;
		
		try {
			temp = SQLiteDatabase.openDatabase( filePath, null, SQLiteDatabase.OPEN_READONLY );
			cursor = temp.query( "sync", null, null, null, null, null, null );
			
			if( cursor != null && cursor.moveToFirst() ){
				try {
					date = getModifiedDate( cursor );
				} catch ( Exception e ) {
					date = null;
				}finally{
					cursor.close();
				}
			}
		}catch( Exception e ){
			e.printStackTrace();
		}finally{
			if( cursor != null )
				cursor.close();
			if( temp != null )
				temp.close();
		}
		
		return date;
	}
	
	private static Date getModifiedDate( Cursor cursor ){
		int index = cursor.getColumnIndex( "modified" );
		return fromSQLTimestamp( cursor.getLong( index ) );
	}

	
	/**
	 * Replaces the whole notes table of the target file with the rows of the source file, then
	 * stamps the sync row with lastModified. It returns null on success or an exception message on
	 * failure. Both databases are opened and closed here.
	 */
	public static String copyDB( Context context, String sourcePath, String targetPath, Date lastModified ){
		Logger.info( DatabaseHelper.class, "copyDB: " + sourcePath + ", to: " + targetPath );
		Exception exception = null;
		SQLiteDatabase source = null;
		SQLiteDatabase target = null;
		
		try{
			source = SQLiteDatabase.openDatabase( sourcePath, null, SQLiteDatabase.OPEN_READONLY );
			target = SQLiteDatabase.openDatabase( targetPath, null, SQLiteDatabase.OPEN_READWRITE );
		}catch( Exception e ){
			exception = e;
			// If either file fails to open, the finally block closes whichever one did open before
			// the message is returned.
			return exception.getMessage();
		}
		finally{
			if( exception != null ){
				if( source != null ) source.close();
				if( target != null ) target.close();
			}
		}
		
		// The delete, the inserts and the sync update share one transaction. If anything throws
		// before setTransactionSuccessful, endTransaction rolls the whole copy back, so the target
		// keeps its old notes.
		target.beginTransaction();
		Cursor c = null;
		try{
			c = source.query( "notes", null, null, null, null, null, "_id" );
			
			if( null != c ){
				final int delres = target.delete( "notes", null, null );
				Logger.debug( DatabaseHelper.class, "deleted from target: " + delres );
				Logger.debug( DatabaseHelper.class, "inserting: " + c.getCount() + " rows" );
				
				Note note;
				while( c.moveToNext() ){
					note = DatabaseHelper.bindNoteCursor( c );
					ContentValues cv = new ContentValues();
					// Only these columns are copied. _id is not set, so the target assigns new
					// ids; gtask_position, gtask_modified and the password are not carried over.
					cv.put( "created", note.getCreated() );
					cv.put( "modified", note.getModified() );
					cv.put( "text", note.getText() );
					cv.put( "alarm", note.getAlarm() );
					cv.put( "gtask_completed", note.getCompleted() );
					cv.put( "gtask_deleted", note.getDeleted() );
					cv.put( "gtask_id", note.getGtaskId() );
					
					target.insert( "notes", null, cv );
				}
				
				c.close();
			}
			
			
			final ContentValues syncValues = new ContentValues();
			syncValues.put( "modified", toSQLTimestamp( lastModified ) );
			syncValues.put( "last_sync", toSQLTimestamp( lastModified ) );
			target.update( "sync", syncValues, null, null );
			
			target.setTransactionSuccessful();
			
			return null;
		}catch( Exception e ) {
			return e.getMessage() ;
		}finally{
			if( c != null ) c.close();
			target.endTransaction();
			target.close();
			source.close();
		}
	}
	
	/**
	 * Same copy as the path version, but the target is a database the caller opened and still
	 * owns: only the source is closed here. The caller also gets a message string, not an
	 * exception, when the target is read-only or closed.
	 */
	public static String copyDB( Context context, String sourcePath, SQLiteDatabase target, Date lastModified ){
		Logger.info( DatabaseHelper.class, "copyDB: " + sourcePath + ", to: " + target );
		Exception exception = null;
		SQLiteDatabase source = null;
		
		if( !target.isReadOnly() && target.isOpen() ){
			try{
				source = SQLiteDatabase.openDatabase( sourcePath, null, SQLiteDatabase.OPEN_READONLY );
			}catch( Exception e ){
				exception = e;
				return exception.getMessage();
			}
			finally{
				if( exception != null ){
					if( source != null ) source.close();
				}
			}
			
			target.beginTransaction();
			Cursor c = null;
			try{
				Note note;
				c = source.query( "notes", null, null, null, null, null, "_id" );
				if( null != c ){
					// Here the old rows are cleared with raw SQL, not with delete, and this runs
					// inside the same transaction as the inserts.
					target.execSQL( "DELETE FROM notes" );
					
					while( c.moveToNext() ){
						note = DatabaseHelper.bindNoteCursor( c );
						ContentValues cv = new ContentValues();
						
						cv.put( "created", note.getCreated() );
						cv.put( "modified", note.getModified() );
						cv.put( "text", note.getText() );
						cv.put( "alarm", note.getAlarm() );
						cv.put( "gtask_completed", note.getCompleted() );
						cv.put( "gtask_deleted", note.getDeleted() );
						cv.put( "gtask_id", note.getGtaskId() );
						
						target.insert( "notes", null, cv );
					}
					c.close();
				}
				
				
				final ContentValues syncValues = new ContentValues();
				syncValues.put( "modified", toSQLTimestamp( lastModified ) );
				syncValues.put( "last_sync", toSQLTimestamp( lastModified ) );
				target.update( "sync", syncValues, null, null );
				
				target.setTransactionSuccessful();
				
				return null;
			}catch( Exception e ) {
				return e.getMessage() ;
			}finally{
				if( c != null ) c.close();
				target.endTransaction();
				source.close();
			}
		}else{
			return "target database is not open or in readonly mode";
		}
	}
	
	/**
	 * Returns 0 when the file cannot be opened, which is the same value as a database whose
	 * version was never set.
	 */
	public static int getDatabaseVersion( String path ){
		SQLiteDatabase db = null;
		int result = 0;
		try{
			db = SQLiteDatabase.openDatabase( path, null, SQLiteDatabase.OPEN_READONLY );
			result = db.getVersion();
		}catch( Exception e ){
			Logger.error( DatabaseHelper.class, e.toString() );
		}finally{
			if( null != db ) db.close();
		}
		return result;
	}
	
	/**
	 * Copies the file into the app cache directory under the same name and returns the copy. It
	 * returns null for a null path, a missing or unreadable file, or a failed copy; a failed copy
	 * is also sent to the error reporter without a crash.
	 */
	public static File duplicateDatabase( Context context, String path ){
		if( path == null ) return null;
		File source = new File( path );
		File dest = null;
		
		if( source == null || !source.exists() || !source.canRead() ){
			Logger.error( DatabaseHelper.class, "database does not exists! " + path );
		}else{
			try{
				dest = new File( context.getCacheDir(), source.getName() );
				if( dest != null ){
					IOUtils.copy( source, dest );
					return dest;
				}
			}catch( Exception e ){
				Logger.error( DatabaseHelper.class, "error: " + e );
				ErrorReporter.getInstance().handleSilentException( e );
				dest = null;
			}
		}
		return dest;
	}

	/**
	 * Reads the first row of the licensing provider and rebuilds the expected value from its
	 * created and version columns. It returns true only when that value equals the stored
	 * password. A missing provider, an empty cursor or any exception all give false.
	 */
	public static boolean isLicensed( ContentResolver resolver ){
		Uri uri = Uri.parse( "content://it.sephiroth.inotes.licensing.providers.LicensingProvider/lic" );
		Cursor cursor = null;
		long created = 0;
		String password = null;
		boolean licensed = false;
		int version = 0;
		
		try{
			cursor = resolver.query( uri, null, null, null, null );
			if( cursor != null && cursor.moveToFirst() ){
				created = cursor.getLong( cursor.getColumnIndex( "created" ) );
				version = cursor.getInt( cursor.getColumnIndex( "version" ) );
				password = cursor.getString( cursor.getColumnIndex( "password" ) );
				
				// Both numbers are turned into strings and concatenated before being passed to
				// MD5.md5. For example, created 2 and version 1 give "2000" followed by
				// "3.141592653589793", while version 0 gives "0.0".
				String computedPassword = MD5.md5( String.valueOf( created * 1000 ) + String.valueOf( version * Math.PI ) );
				licensed = computedPassword.equals( password );
			}
		}catch( Exception e ){
			
			e.printStackTrace();
		}finally{
			if( cursor != null ){
				try{
					cursor.close();
				}catch( Exception e ){}
			}
		}
		
		return licensed;
	}
}

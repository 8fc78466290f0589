/*
 * Stand-in for the Google Tasks server, which can't be had here: the default task list of each
 * account, one properties file a task, in a folder on this machine named by the system property
 * "gtasks.standin.dir" (default: gtasks-standin under the temp folder). It gives ids, positions and
 * updated times itself; a deleted task stays listed with deleted set, as the server reports it.
 */
package com.google.api.services.tasks.v1;

import com.google.api.services.tasks.v1.model.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

public class Tasks {

	private final File mDir;

	public Tasks( String accountName ) {
		mDir = new File( new File( System.getProperty( "gtasks.standin.dir", new File( System.getProperty( "java.io.tmpdir" ), "gtasks-standin" ).getPath() ) ), accountName );
	}

	public List<Task> list() throws IOException {
		List<Task> result = new ArrayList<Task>();
		File[] files = mDir.listFiles();
		if( files != null ) {
			for( File file : files ) {
				result.add( read( file ) );
			}
		}
		return result;
	}

	public Task insert( Task task ) throws IOException {
		task.id = UUID.randomUUID().toString();
		File[] files = mDir.listFiles();
		// New tasks go after all existing files, deleted ones included (3 files give position
		// 00000000000000000004), whereas Google Tasks puts a task inserted without a previous
		// sibling first.
		task.position = String.format( Locale.US, "%020d", files == null ? 1 : files.length + 1 );
		return write( task );
	}

	public Task update( Task task ) throws IOException {
		if( !new File( mDir, task.id ).isFile() ) throw new IOException( "404 Not Found: " + task.id );
		return write( task );
	}

	public void delete( String id ) throws IOException {
		File file = new File( mDir, id );
		if( !file.isFile() ) throw new IOException( "404 Not Found: " + id );
		Task task = read( file );
		task.deleted = true;
		write( task );
	}

	private Task write( Task task ) throws IOException {
		task.updated = now();
		Properties p = new Properties();
		put( p, "id", task.id );
		put( p, "title", task.title );
		put( p, "notes", task.notes );
		put( p, "position", task.position );
		put( p, "updated", task.updated );
		put( p, "completed", task.completed );
		put( p, "due", task.due );
		put( p, "deleted", task.deleted == null ? null : task.deleted.toString() );
		mDir.mkdirs();
		try ( OutputStream out = new FileOutputStream( new File( mDir, task.id ) ) ) {
			p.store( out, null );
		}
		return task;
	}

	private static Task read( File file ) throws IOException {
		Properties p = new Properties();
		try ( InputStream in = new FileInputStream( file ) ) {
			p.load( in );
		}
		Task task = new Task();
		task.id = p.getProperty( "id" );
		task.title = p.getProperty( "title" );
		task.notes = p.getProperty( "notes" );
		task.position = p.getProperty( "position" );
		task.updated = p.getProperty( "updated" );
		task.completed = p.getProperty( "completed" );
		task.due = p.getProperty( "due" );
		task.deleted = p.getProperty( "deleted" ) == null ? null : Boolean.valueOf( p.getProperty( "deleted" ) );
		return task;
	}

	private static void put( Properties p, String key, String value ) {
		if( value != null ) p.setProperty( key, value );
	}

	private static String now() {
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US );
		formatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return formatter.format( new Date() );
	}
}

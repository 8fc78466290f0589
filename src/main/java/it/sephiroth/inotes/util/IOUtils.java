/*
 * File helpers for backups: a check that external storage is mounted, the backup folder under the
 * storage root, and stream-to-file copying that closes what it opens.
 */
package it.sephiroth.inotes.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	public static boolean isExternalStorageAvail() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * The backup folder on external storage, made if missing.
	 */
	public static File createDirs( Context context ) throws IOException {
		File dir = new File( Environment.getExternalStorageDirectory(), "inotes" );
		// A folder that already exists is returned as is; a missing one that mkdirs cannot create
		// becomes an IOException.
		if( !dir.isDirectory() && !dir.mkdirs() ) {
			throw new IOException( "cannot create " + dir );
		}
		return dir;
	}

	public static void copy( File source, File target ) throws IOException {
		// The input stream opened here is closed by the stream overload.
		copy( new FileInputStream( source ), target );
	}

	/**
	 * Writes the stream into target, then closes it.
	 */
	public static void copy( InputStream in, File target ) throws IOException {
		try {
			OutputStream out = new FileOutputStream( target );
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the stream, and with a non-empty buffer it never
				// returns 0.
				while( ( count = in.read( buffer ) ) > 0 ) {
					out.write( buffer, 0, count );
				}
			} finally {
				out.close();
			}
		} finally {
			// This runs even when opening target fails, so the input is closed on every path.
			in.close();
		}
	}
}

/*
 * Thin wrapper over android.util.Log that writes every message under the tag "dnote" as "[caller],
 * message", at debug, verbose (log), info, error and warning levels. Each level accepts a Class,
 * an object or a plain name, and the first two reduce to the class's simple name.
 */
package it.sephiroth.inotes.log;

import android.util.Log;

public class Logger {
	/**
	 * Compile-time switch; setting it false silences every level, since each String overload
	 * checks it before calling Log.
	 */
	private static final boolean LOG_ENABLED = true;
	private static final String LOG_TAG = "dnote";

	public static void debug( Class c, String string ) {
		debug( c.getSimpleName(), string );
	}
	
	/**
	 * Goes through the Class overload, which yields the same simple name that error and w take
	 * directly.
	 */
	public static void debug( Object caller, String string ) {
		debug( caller.getClass(), string );
	}
	
	public static void debug( String caller, String string ) {
		if( LOG_ENABLED )
			Log.d( LOG_TAG, "[" + caller + "], " + string );
	}
	
	public static void log( Class c, String string ) {
		log( c.getSimpleName(), string );
	}
	
	public static void log( Object caller, String string ) {
		log( caller.getClass(), string );
	}
	
	public static void log( String caller, String string ) {
		if( LOG_ENABLED )
			Log.v( LOG_TAG, "[" + caller + "], " + string );
	}
	
	public static void info( Class caller, String string ) {
		info( caller.getSimpleName(), string );
	}
	
	public static void info( Object caller, String string ) {
		info( caller.getClass(), string );
	}
	
	public static void info( String caller, String string ) {
		if( LOG_ENABLED )
			Log.i( LOG_TAG, "[" + caller + "], " + string );
	}
	
	public static void error( Class caller, String string ) {
		error( caller.getSimpleName(), string );
	}
	
	public static void error( Object caller, String string ) {
		error( caller.getClass().getSimpleName(), string );
	}
	
	public static void error( String caller, String string ) {
		if( LOG_ENABLED )
			Log.e( LOG_TAG, "[" + caller + "], " + string );
	}
	
	public static void w( Class caller, String string ) {
		w( caller.getSimpleName(), string );
	}
	
	public static void w( Object caller, String string ) {
		w( caller.getClass().getSimpleName(), string );
	}
	
	public static void w( String caller, String string ) {
		if( LOG_ENABLED )
			Log.w( LOG_TAG, "[" + caller + "], " + string );
	}
}

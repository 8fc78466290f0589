package it.sephiroth.inotes.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	private static final String[] GOOGLE_TASK_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX" };

	public static CharSequence formatPrettyDate( Date date ) {
		return formatPrettyDate( date.getTime() );
	}

	/**
	 * "Today", "Yesterday", "3 days ago" within a week, the date after that.
	 */
	public static CharSequence formatPrettyDate( long time ) {
		return android.text.format.DateUtils.getRelativeTimeSpanString( time, System.currentTimeMillis(),
				android.text.format.DateUtils.DAY_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_MONTH );
	}

	/**
	 * RFC 3339 in UTC, as Google Tasks writes its dates.
	 */
	public static String toGoogleTaskDate( long milliseconds ) {
		return formatter( GOOGLE_TASK_FORMATS[0] ).format( new Date( milliseconds ) );
	}

	/**
	 * Milliseconds of an RFC 3339 date, 0 when it can't be read.
	 */
	public static long fromGoogleTaskDate( String value ) {
		if( value != null ) {
			for( String format : GOOGLE_TASK_FORMATS ) {
				try {
					return formatter( format ).parse( value ).getTime();
				} catch ( ParseException e ) {
				}
			}
		}
		return 0;
	}

	private static SimpleDateFormat formatter( String format ) {
		SimpleDateFormat formatter = new SimpleDateFormat( format, Locale.US );
		formatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return formatter;
	}
}

package it.sephiroth.inotes;

import android.app.Application;

import it.sephiroth.inotes.util.IOUtils;

import java.io.File;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes( formKey = "" )
public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init( this );
	}

	/**
	 * The folder whose .ttf, .ttc and .dfont files are offered as fonts, or null when external
	 * storage can't be used.
	 */
	public File getFontDirectory() {
		try {
			File dir = new File( IOUtils.createDirs( this ), "fonts" );
			return dir.isDirectory() || dir.mkdirs() ? dir : null;
		} catch ( Exception e ) {
			return null;
		}
	}
}

package it.sephiroth.inotes.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client.DropboxAPI;

import it.sephiroth.inotes.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Dropbox API of one screen or sync run, with the token keys and e-mail kept in the settings.
 */
public class DropBoxHelper {

	private static final String DROPBOX_ROOT = "dropbox";
	private final SharedPreferences mPrefs;
	private final DropboxAPI mApi = new DropboxAPI();
	private DropboxAPI.Config mConfig;

	public DropBoxHelper( Context context ) {
		mPrefs = SettingsUtils.getSharedPreferences( context );
	}

	public DropboxAPI getAPI() {
		return mApi;
	}

	public DropboxAPI.Config getConfig() {
		if( mConfig == null ) mConfig = new DropboxAPI.Config();
		return mConfig;
	}

	public void setConfig( DropboxAPI.Config config ) {
		mConfig = config;
	}

	/**
	 * The token key and secret, or null when none are stored.
	 */
	public String[] getKeys() {
		String key = SettingsUtils.getDropboxAccessKeyName( mPrefs );
		String secret = SettingsUtils.getDropboxAccessSecret( mPrefs );
		return key != null && secret != null ? new String[] { key, secret } : null;
	}

	public void storeKeys( String key, String secret ) {
		SettingsUtils.setDropboxAccessKeyName( mPrefs, key );
		SettingsUtils.setDropboxAccessSecret( mPrefs, secret );
	}

	public void clearKeys() {
		storeKeys( null, null );
	}

	public String getEmail() {
		return SettingsUtils.getDropboxEmail( mPrefs );
	}

	public void storeEmail( String email ) {
		SettingsUtils.setDropboxEmail( mPrefs, email );
	}

	public void clearEmail() {
		SettingsUtils.clearDropboxEmail( mPrefs );
	}

	/**
	 * Downloads the file at path into target; false when there is none or it can't be written.
	 */
	public boolean getFile( String path, File target ) {
		try {
			InputStream in = mApi.getFileStream( DROPBOX_ROOT, path );
			if( in == null ) return false;
			IOUtils.copy( in, target );
			return true;
		} catch ( IOException e ) {
			Logger.error( this, "getFile: " + e );
			return false;
		}
	}
}

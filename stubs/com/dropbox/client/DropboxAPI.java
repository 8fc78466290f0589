/*
 * Stand-in for the old Dropbox client SDK and the Dropbox server, which can't be had here. It keeps
 * accounts, issued tokens and files in a folder on this machine named by the system property
 * "dropbox.standin.dir" (default: dropbox-standin under the temp folder). Sign-in is plain: an
 * e-mail it has not seen becomes an account with that password.
 */
package com.dropbox.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

public class DropboxAPI {

	public static class Config {
		public int authStatus;
		public String accessTokenKey;
		public String accessTokenSecret;
		public String authDetail;
	}

	public static class Account {
		public String displayName;
		public String email;
		public long quotaQuota;
		public int httpCode;
		public String httpReason;

		public boolean isError() {
			return httpCode != 200;
		}
	}

	public static class Entry {
		public String path;
		public String root;
		public long bytes;
		public String size;
		public String hash;
		public String icon;
		public String mime_type;
		public String modified;
		public long revision;
		public boolean is_dir;
		public int httpCode;
		public String httpReason;
		public String httpBody;

		public boolean isError() {
			return httpCode != 200;
		}
	}

	private static final long QUOTA = 2L * 1024 * 1024 * 1024;
	private String mEmail;

	public static File getStoreDir() {
		return new File( System.getProperty( "dropbox.standin.dir", new File( System.getProperty( "java.io.tmpdir" ), "dropbox-standin" ).getPath() ) );
	}

	public boolean isAuthenticated() {
		return mEmail != null;
	}

	/**
	 * authStatus 1 on success; 401 when the password doesn't match the account's.
	 */
	public Config authenticate( Config config, String email, String password ) {
		Config result = config != null ? config : new Config();
		Properties accounts = load( "accounts" );
		String known = accounts.getProperty( email );
		if( known == null ) {
			accounts.setProperty( email, password );
			store( "accounts", accounts );
		} else if( !known.equals( password ) ) {
			result.authStatus = 401;
			result.authDetail = "wrong password";
			return result;
		}
		Properties tokens = load( "tokens" );
		result.accessTokenKey = UUID.randomUUID().toString();
		result.accessTokenSecret = UUID.randomUUID().toString();
		tokens.setProperty( result.accessTokenKey, result.accessTokenSecret + " " + email );
		store( "tokens", tokens );
		result.authStatus = 1;
		result.authDetail = "";
		mEmail = email;
		return result;
	}

	/**
	 * Accepts only a token this stand-in issued; null otherwise.
	 */
	public Config authenticateToken( String key, String secret, Config config ) {
		String value = load( "tokens" ).getProperty( key );
		if( value == null || !value.startsWith( secret + " " ) ) {
			mEmail = null;
			return null;
		}
		Config result = config != null ? config : new Config();
		result.accessTokenKey = key;
		result.accessTokenSecret = secret;
		result.authStatus = 1;
		mEmail = value.substring( secret.length() + 1 );
		return result;
	}

	public void deauthenticate() {
		mEmail = null;
	}

	public Account accountInfo() {
		Account account = new Account();
		if( mEmail == null ) {
			account.httpCode = 401;
			account.httpReason = "Unauthorized";
		} else {
			account.httpCode = 200;
			account.email = mEmail;
			account.displayName = mEmail.substring( 0, mEmail.indexOf( '@' ) );
			// Every account reports the same fixed 2 GiB quota here, whatever it has stored,
			// unlike Dropbox, which reports each account's own quota.
			account.quotaQuota = QUOTA;
		}
		return account;
	}

	/**
	 * fileLimit, hash and list are ignored: the Dropbox metadata call answers 304 when the hash
	 * still matches and lists a folder's contents when list is true, while this stub does neither
	 * and leaves hash and revision unset.
	 */
	public Entry metadata( String root, String path, int fileLimit, String hash, boolean list ) {
		File file = getFile( root, path );
		Entry entry = entry( root, path, file != null && file.exists() ? 200 : 404 );
		if( file != null && file.exists() ) {
			entry.is_dir = file.isDirectory();
			entry.bytes = file.isDirectory() ? 0 : file.length();
			entry.size = entry.bytes + " bytes";
			// modified holds epoch milliseconds as a string, not the date text that Dropbox sends.
			entry.modified = String.valueOf( file.lastModified() );
		}
		return entry;
	}

	public Entry createFolder( String root, String path ) {
		File file = getFile( root, path );
		return entry( root, path, file != null && ( file.isDirectory() || file.mkdirs() ) ? 200 : 403 );
	}

	/**
	 * Puts the file into the folder path under its own name; 1 on success.
	 */
	public int putFile( String root, String path, File file ) {
		File folder = getFile( root, path );
		if( folder == null || !folder.isDirectory() ) return 0;
		try {
			Files.copy( file.toPath(), new File( folder, file.getName() ).toPath(), StandardCopyOption.REPLACE_EXISTING );
			return 1;
		} catch ( IOException e ) {
			return 0;
		}
	}

	/**
	 * The file's content, or null when there is none.
	 */
	public InputStream getFileStream( String root, String path ) throws IOException {
		File file = getFile( root, path );
		return file != null && file.isFile() ? new FileInputStream( file ) : null;
	}

	private Entry entry( String root, String path, int code ) {
		Entry entry = new Entry();
		entry.root = root;
		entry.path = path;
		entry.httpCode = code;
		entry.httpReason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Forbidden";
		return entry;
	}

	private File getFile( String root, String path ) {
		if( mEmail == null ) return null;
		return new File( new File( new File( getStoreDir(), "files" ), mEmail ), root + "/" + path );
	}

	private static Properties load( String name ) {
		Properties properties = new Properties();
		File file = new File( getStoreDir(), name + ".properties" );
		if( file.isFile() ) {
			try ( InputStream in = new FileInputStream( file ) ) {
				properties.load( in );
			} catch ( IOException e ) {
				throw new IllegalStateException( e );
			}
		}
		return properties;
	}

	private static void store( String name, Properties properties ) {
		getStoreDir().mkdirs();
		try ( OutputStream out = new FileOutputStream( new File( getStoreDir(), name + ".properties" ) ) ) {
			properties.store( out, null );
		} catch ( IOException e ) {
			throw new IllegalStateException( e );
		}
	}
}

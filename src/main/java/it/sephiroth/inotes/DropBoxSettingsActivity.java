/*
 * Dropbox account screen that logs in with a stored token or an entered e-mail and password, logs
 * out, shows account details and starts the sync service for download, upload or a full sync.
 * setContentView triggers onContentChanged, which binds the view fields before onCreate uses them.
 * DropBoxLoginTask reports back through mLoginHandler with codes 11 (success), 12 (network error)
 * and 13 (rejected). mLoggedIn, set only through setLoggedIn, drives which inputs, buttons and
 * menu items are enabled.
 */
package it.sephiroth.inotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client.DropboxAPI;

import it.sephiroth.inotes.tasks.DropBoxLoginTask;
import it.sephiroth.inotes.util.DropBoxHelper;

public class DropBoxSettingsActivity extends Activity {
	
	private EditText mLoginEmail;
	private EditText mLoginPassword;
	private Button mSubmit;
	private Button mForceDownloadButton;
	private Button mForceUploadButton;
	private Button mSyncButton;
	private TextView mText;
	private DropBoxHelper mHelper;
	private boolean mLoggedIn;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// This must come first: it fires onContentChanged, which fills mSubmit and the other
		// fields used below.
		setContentView( R.layout.dropbox );
		
		mHelper = new DropBoxHelper( getApplicationContext() );
		mSubmit.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The same button toggles. When logged in, it deauthenticates and clears the
				// stored keys and e-mail; otherwise it attempts a login.
				if ( DropBoxSettingsActivity.this.mLoggedIn ) {
					mHelper.getAPI().deauthenticate();
					mHelper.clearKeys();
					mHelper.clearEmail();
					setLoggedIn( false );
					mText.setText( "" );
					mLoginEmail.setText( "" );
				} else {
					getAccountInfo();					
				}
			}
		} );
		
		String[] keys = mHelper.getKeys();
		mLoginEmail.setText( mHelper.getEmail() );
		
		// Stored keys set the logged-in state before they are verified; authenticate then tests
		// them.
		if ( keys != null ) {
			setLoggedIn( true );
		} else {
			setLoggedIn( false );
		}
		// On failure authenticate clears the keys, shows a toast and resets the state to logged
		// out. This also happens when no keys were stored at all.
		if ( authenticate() ) {
			getAccountInfo();
		}
		
		mForceDownloadButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				onForceSyncDownload();
			}
		} );
		
		mForceUploadButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				onForceSyncUpload();
			}
		} );
		
		mSyncButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				onForceSync();
			}
		} );
		
	}

    public void onContentChanged() {
        super.onContentChanged();
        mLoginEmail = (EditText)findViewById( R.id.login_email );
        mLoginPassword = (EditText)findViewById( R.id.login_password );
        mSubmit = (Button)findViewById( R.id.login_submit );
        mForceDownloadButton = (Button)findViewById(R.id.edit_force_download);
        mForceUploadButton = (Button)findViewById(R.id.edit_force_upload);
		mSyncButton = (Button)findViewById(R.id.edit_sync_now);
        mText = (TextView)findViewById( R.id.text );
     }
	
	/**
	 * Credential fields are editable only while logged out, and the three sync buttons work only
	 * while logged in.
	 */
	public void setLoggedIn( boolean loggedIn ) {
		mLoggedIn = loggedIn;
		mLoginEmail.setEnabled( !loggedIn );
		mLoginPassword.setEnabled( !loggedIn );
		if ( loggedIn )
			mSubmit.setText( "Log Out of Dropbox" );
		else
			mSubmit.setText( "Log In to Dropbox" );
		mForceDownloadButton.setEnabled(loggedIn);
		mForceUploadButton.setEnabled(loggedIn);
		mSyncButton.setEnabled(loggedIn);
	}

	public void showToast( int resId ) {
		showToast( getString( resId ) );
	}

	public void showToast( String msg ) {
		Toast error = Toast.makeText( this, msg, Toast.LENGTH_SHORT );
		error.show();
	}
	
	/**
	 * Logs in with the stored token, or with the entered e-mail and password
	 */
	private void getAccountInfo() {
		
		// An already authenticated API lets the task run with null credentials.
		if ( mHelper.getAPI().isAuthenticated() ) {
			DropBoxLoginTask login = new DropBoxLoginTask( this, null, null, mHelper, mLoginHandler );
			login.execute();
		} else {
			String email = mLoginEmail.getText().toString();
			if ( email.length() < 5 || email.indexOf( "@" ) < 0 || email.indexOf( "." ) < 0 ) {
				showToast( R.string.dp_invalid_email );
			} else {
				// Passwords shorter than six characters are rejected
				String password = mLoginPassword.getText().toString();
				if ( password.length() < 6 ) {
					showToast( getString( R.string.dp_password_too_short ) );
				} else {
					DropBoxLoginTask login = new DropBoxLoginTask( this, email, password, mHelper, mLoginHandler );
					login.execute();
				}
			}
		}
	}

	/**
	 * Display information about the account.
	 */
	public void displayAccountInfo( DropboxAPI.Account account ) {
		// The e-mail is stored so that the next launch pre-fills the login field.
		if ( account != null ) {
			String name = "Name: " + account.displayName;
			String quota = "\nE-mail: " + account.email;
			quota += "\nQuota: " + account.quotaQuota;
			mText.setText( name + quota );
			mHelper.storeEmail( account.email );
		}
	}

	/**
	 * Authenticate the user if reasonably certain credentials have been stored,
	 *  by testing them. 
	 */
	protected boolean authenticate() {
		String[] keys = mHelper.getKeys();
		if ( keys != null ) {
			// keys[0] and keys[1] are the stored token pair. The returned config is saved even
			// when null, and null counts as failure.
			DropboxAPI.Config config = mHelper.getAPI().authenticateToken(	keys[ 0 ], keys[ 1 ], mHelper.getConfig() );
			mHelper.setConfig( config );
			if ( config != null ) {
				return true;
			}
		}

		showToast( getString( R.string.failed_user_auth ) );
		mHelper.clearKeys();
		setLoggedIn( false );

		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dropbox, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch(item.getItemId()) {
		case R.id.edit_force_download:
			result = true;
			onForceSyncDownload();
			break;
			
		case R.id.edit_force_upload:
			result = true;
			onForceSyncUpload();
			break;
			
		case R.id.edit_sync_now:
			result = true;
			onForceSync();
			break;
		}
		
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Everything is disabled first, then re-enabled only when logged in.
		menu.findItem(R.id.edit_force_download).setEnabled(false);
		menu.findItem(R.id.edit_force_upload).setEnabled(false);
		menu.findItem(R.id.edit_sync_now).setEnabled(false);

		if (mLoggedIn) {
			menu.findItem(R.id.edit_force_download).setEnabled(true);
			menu.findItem(R.id.edit_force_upload).setEnabled(true);
			menu.findItem(R.id.edit_sync_now).setEnabled(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Each sync entry point requires stored keys. The intent is limited to this package, and the
	 * extra selects the download direction.
	 */
	private void onForceSyncDownload() {
		String[] keys = mHelper.getKeys();
		if(keys != null) {
			Intent intent = new Intent("it.sephiroth.inotes.ACTION_DROPBOX_SYNC_START");
			intent.putExtra("extra-sync-operation", "download");
			intent.setPackage(getPackageName());
			startService(intent);
			Toast.makeText(this, R.string.dropbox_sync_started_toast, Toast.LENGTH_LONG).show();
		}
	}
	
	private void onForceSyncUpload() {
		String[] keys = mHelper.getKeys();
		if(keys != null) {
			Intent intent = new Intent("it.sephiroth.inotes.ACTION_DROPBOX_SYNC_START");
			intent.putExtra("extra-sync-operation", "upload");
			intent.setPackage(getPackageName());
			startService(intent);
			Toast.makeText(this, R.string.dropbox_sync_started_toast, Toast.LENGTH_LONG).show();
		}
	}
	
	private void onForceSync() {
		// Unlike the forced variants, this intent carries no operation extra.
		String[] keys = mHelper.getKeys();
		if(keys != null) {
			Intent intent = new Intent("it.sephiroth.inotes.ACTION_DROPBOX_SYNC_START");
			intent.setPackage(getPackageName());
			startService(intent);
			Toast.makeText(this, R.string.dropbox_sync_started_toast, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Built on the thread that constructs the activity, so handleMessage runs on the UI thread and
	 * may touch views.
	 */
	private Handler mLoginHandler = new Handler() {
		public void handleMessage( Message msg ) {
			super.handleMessage( msg );
			switch ( msg.what ) {
				// login succeeded
				case 11:
					setLoggedIn( true );
					showToast( R.string.dp_logged_into );

					if ( msg.obj != null ) {
						DropboxAPI.Account account = (DropboxAPI.Account)msg.obj;
						displayAccountInfo( account );
					}
					break;
	
				// network error
				case 12:
					// The config's authDetail text is appended right after the string resource,
					// with no separator.
					showToast( getString( R.string.dp_network_error ) + mHelper.getConfig().authDetail );
					break;
	
				// login rejected
				case 13:
					showToast( R.string.dp_unsuccesful_login );
					break;
			}
		}
	};
}

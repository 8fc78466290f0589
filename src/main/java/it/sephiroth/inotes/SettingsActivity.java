/*
 * Shows the app's preference screen, backed by a private preferences file, and runs several
 * actions from it. Font, task-settings and feedback rows send intents back to this activity, and
 * onNewIntent sends each action to a font chooser, the paid-upgrade dialog or a settings screen,
 * or an email chooser. On resume the task-sync and backup rows show their last times. A background
 * thread looks up the license and enables or disables the upgrade row on the UI thread. A change
 * to the theme preference is reported to the caller as an extra on the activity result.
 */
package it.sephiroth.inotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.DateUtils;
import it.sephiroth.inotes.util.GoogleTasksUtils;
import it.sephiroth.inotes.util.SettingsUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.acra.ErrorReporter;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Id passed to showDialog; onCreateDialog builds the matching upgrade prompt only for this
	 * value.
	 */
	private static final int DIALOG_BUY_PRO = 10;
	/**
	 * Written by the licensing thread; until that thread finishes it keeps its default false, so a
	 * task-settings click shows the upgrade prompt.
	 */
	private boolean mLicensed;
	/**
	 * Extra key set to true on the result intent once the theme preference changes.
	 */
	public static final String EXTRA_THEME_CHANGED = "theme-changed";
	private boolean mThemeChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Name and mode must be set before the XML is inflated so the preferences read and write
		// this file, which other reads here reuse through getPreferenceManager().
		getPreferenceManager().setSharedPreferencesName( "shared-settings" );
		getPreferenceManager().setSharedPreferencesMode( Context.MODE_PRIVATE );
		addPreferencesFromResource(R.xml.settings);
		// The summaries are filled after inflation because findPreference needs the screen built
		// from the resource.
		updateAboutScreen();
		updateFontSummary( "main-note-font-file", R.string.list_font_description );
		updateFontSummary( "single-note-font-file", R.string.note_font_description );
		
		checkLicensing();
		// Registered here and removed in onDestroy, so theme changes are heard for the whole life
		// of the activity.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
		switch(id) {
		
    		case DIALOG_BUY_PRO:
				dialog = new AlertDialog.Builder(this)
					.setTitle( R.string.buy_pro_title )
					.setMessage( R.string.buy_pro_message )
					.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
					    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse( "market://details?id=it.sephiroth.inotes.licensing" ));
                            startActivity(intent);
                        }
                    } )
                    .setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();                            
                        }
                    } )
					.create();
				break;
		}

		// Stays null for any id other than DIALOG_BUY_PRO.
		return dialog;
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume so times written by other screens show up on return.
		updateGoogleTaskStatus();
		updateBackupStatus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent( intent );
	    Logger.info( this, "onNewIntent: " + intent );
	    
	    // Each action names one settings row; an intent without an action, or with any other
	    // action, does nothing.
	    if ( intent.getAction() != null ) {
	        if( intent.getAction().equals( "it.sephiroth.inotes.ACTION_SETTINGS_MAIN_FONT_CLICK" ) ) {
	            displayFontChooser( "main-note-font-file" );
	        }
	        else if ( intent.getAction().equals( "it.sephiroth.inotes.ACTION_SETTINGS_NOTE_FONT_CLICK" ) ) {
	            displayFontChooser( "single-note-font-file" );
	        }
	        else if ( intent.getAction().equals( "it.sephiroth.inotes.ACTION_GTASKS_SETTINGS_CLICK" ) ) {
	            if ( !mLicensed ) {
	                showDialog( DIALOG_BUY_PRO );
	            }
	            else {
	                Intent i = new Intent( "it.sephiroth.inotes.ACTION_GTASKS_SETTINGS" );
	                // Request code -1 asks for no result back.
	                startActivityIfNeeded( i, -1 );
	            }
	        }
	        else if ( intent.getAction().equals( "it.sephiroth.inotes.ACTION_SEND_FEEDBACK" ) ) {
	            sendFeedback();
	        }
	    }
	}

	
	
	private void sendFeedback() {
	    Intent emailIntent = new Intent(Intent.ACTION_SEND);          
        // The subject line is fixed and the message body is left to the user; the recipient list
        // holds one address.
        emailIntent.setType("plain/text");                
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Simply Note feedback");

        try{
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
        } catch(ActivityNotFoundException e){
            e.printStackTrace();
        }
	}

	/**
	 * Update font summary
	 * @param prefName
	 * @param stringId
	 */
	private void updateFontSummary( String prefName, int stringId ) {
		// The summary string carries a format placeholder filled with the font directory's
		// absolute path; with no directory the summary stays as defined in XML.
		if ( getPreferenceScreen() != null ) {
			Preference preference = getPreferenceScreen().findPreference( prefName );
			if( preference != null ) {
				File fontDir = ((MainApplication) getApplication()).getFontDirectory();
				if( fontDir != null ) {
					String finalString = String.format( getString( stringId ), fontDir.getAbsolutePath());
					preference.setSummary( finalString );
				}
			}
		}
	}
	
	/**
	 * update the summary with the version name of the application
	 */
	private void updateAboutScreen() {
		if ( getPreferenceScreen() != null ) {
			Preference preference = getPreferenceScreen().findPreference( "about-simply-note" );
			if( preference != null ) {
				String vstring = getString(R.string.version);
				preference.setSummary( vstring + " " + SettingsUtils.getApplicationVersion( this ) );
			}
		}
	}
	
	private void updateGoogleTaskStatus() {
		// Only when task sync is enabled; a stored time of 0 means no sync yet and keeps the XML
		// summary.
		if ( GoogleTasksUtils.isGoogleTaskEnabled( getBaseContext() ) ) {
			Preference preference = getPreferenceScreen().findPreference( "gtask-screen" );
			if( preference != null ) {
				long last_sync_time = SettingsUtils.getGoogleTasksLastSyncTime( getPreferenceManager().getSharedPreferences() );
				if( last_sync_time != 0 ) {
					String string = DateUtils.formatPrettyDate( last_sync_time ).toString();
					String string_pre = getString( R.string.last_update );
					preference.setSummary( string_pre + ": " + string );
				}
			}
		}
	}
	
	private void updateBackupStatus() {
	    Preference preference = getPreferenceScreen().findPreference( "backup-screen" );
	    if( preference != null ) {
            // 0 is the default and means no backup has run, so the summary is left alone.
            long last_backup_time = getPreferenceManager().getSharedPreferences().getLong( "auto-backup-last-time", 0 );
            if ( last_backup_time != 0 ) {
                String string = DateUtils.formatPrettyDate( last_backup_time ).toString();
                String string_pre = getString( R.string.last_backup );
                preference.setSummary( string_pre + ": " + string );
            }
        }
	}
	
	/**
	 * Display the avaliable fonts and assign to the
	 * shared pref <code>key</code>
	 * @param key
	 */
	private void displayFontChooser(final String key) {
        List<String> fontList = getInstalledFonts();
        // The first built-in name is the default when nothing is stored under key.
        String currentSelectedFont = getPreferenceManager().getSharedPreferences().getString( key, "MarkerFelt" );
        // If the stored name is not in the list, indexOf gives -1 and the dialog opens with no
        // item checked.
        int currentSelectedIndex = fontList.indexOf( currentSelectedFont );

        // Copied to an array so the click listener can map the clicked position straight back to a
        // name.
        final String[] fontNames = fontList.toArray( new String[fontList.size()] );
                
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.log(this, "onClick: " + which);
                String fontName = fontNames[which];

                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                  
                // Only the two known keys are written; any other key just closes the dialog.
                if( key.equals( "main-note-font-file" ) ) {
                    SettingsUtils.setMainNoteTypeface( prefs, fontName );
                }
                else if ( key.equals( "single-note-font-file" ) ) {
                    SettingsUtils.setSingleNoteTypeface( prefs, fontName );
                }
                dialog.dismiss();
            }
        };

        // The adapter draws each row in its own typeface so the list previews the fonts.
        ListAdapter adapter = new FontAdapter( getBaseContext(), android.R.layout.select_dialog_singlechoice, fontNames );

        new AlertDialog.Builder( this ).setTitle( R.string.select_font )
            .setSingleChoiceItems( adapter, currentSelectedIndex, listener).show();                    
    }
	

   private List<String> getInstalledFonts() {
       List<String> result = new ArrayList<String>();
            
       // The three built-in names always come first, so the list is never empty even if reading
       // the directory fails.
       result.add( "MarkerFelt" );
       result.add( "Default" );
       result.add( "HelveticaNeueLight" );
       
       try {
           File fontDir = ((MainApplication) getApplication()).getFontDirectory();
           if( fontDir != null ) {
               // Only .ttf, .dfont and .ttc files count as fonts.
               String[] fontNames = fontDir.list( new FilenameFilter () {

                   @Override
                   public boolean accept(File dir, String filename) {
                       return filename.endsWith(".ttf") || filename.endsWith(".dfont") || filename.endsWith(".ttc");
                   }
               } );
                        
               // If list() returns null this loop throws, and the catch below keeps the built-in
               // names only.
               for( String font : fontNames ) {
                   result.add( font );
               }
           }
       } catch ( Exception e ) {
           // fall back to the built-in fonts only
       }

       return result;
   }
   
   /**
    * Update the listPreference entries with the 
    * avaliable font list
    * 
    * @param preferenceScreenName
    */
   private void updateFontNames( String preferenceScreenName ) {
        try {
            File fontDir = ((MainApplication) getApplication()).getFontDirectory();
            if( fontDir != null ) {
                String[] fontNames = fontDir.list( new FilenameFilter () {

                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".ttf") || filename.endsWith(".dfont") || filename.endsWith(".ttc");
                    }
                } );

                if ( getPreferenceScreen() != null ) {
                    Preference preference = getPreferenceScreen().findPreference( preferenceScreenName );
                    // The instanceof check lets the same key safely point at a non-list
                    // preference, which is then left alone.
                    if( preference != null && preference instanceof ListPreference ) {
                        ListPreference listPreference = (ListPreference) preference;
                        List<CharSequence> newEntries = new ArrayList<CharSequence>();
                        for( String font : fontNames ) {
                            newEntries.add( font );
                        }
                        
                        // Directory fonts come first, then two built-in names, and each entry
                        // serves as both label and stored value.
                        newEntries.add( "MarkerFelt" );
                        newEntries.add( "Default" );
                        
                        CharSequence entries[] = newEntries.toArray( new String[newEntries.size()] );
                        
                        if( entries != null && entries.length > 0 ) {
                            listPreference.setEntries( entries );
                            listPreference.setEntryValues( entries );
                        }
                    }
                }
            }
        } catch ( Exception e ) {
            // Failures are sent through ErrorReporter as a silent exception, with no user-facing
            // error.
            ErrorReporter.getInstance().handleSilentException( e );
        }
    }
   
   
   protected void checkLicensing() {
       Logger.info( this, "checkLicensing" );
       final Thread thread = new Thread( new Runnable() {
           
           @Override
           public void run() {
               // The content-resolver query runs off the UI thread; the preference update is sent
               // back to it through setPreferenceScreenEnabled.
               mLicensed = DatabaseHelper.isLicensed( getContentResolver() );
               
               if( getPreferenceScreen() != null ) {
                   Logger.log( SettingsActivity.class, "is_licensed: " + mLicensed );
                   
                   // The upgrade row is enabled only while the app is unlicensed.
                   setPreferenceScreenEnabled( "pref-buy-pro", !mLicensed);
               }
           }
       } );
       
       thread.start();
   }
   
   
   private void setPreferenceScreenEnabled (final String key, final boolean enabled) {
       // The lookup runs on the calling thread, while setEnabled is posted to the UI thread
       // because it changes views.
       final Preference preference = getPreferenceScreen().findPreference( key );
       if( preference != null ) {
           runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    try {
                        preference.setEnabled( enabled );
                    } catch (Exception e) {
                        Logger.error(this, "error: " + e );
                    }
                }
            });
       }
   }
   
   /**
    * Inner class so getFont can use the activity's assets and application font directory.
    */
   class FontAdapter extends ArrayAdapter<String> {
       
       public FontAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
       }

       @Override
       public View getView(int position, View convertView, ViewGroup parent) {
           // The superclass already fills android.R.id.text1 with the name; only the typeface is
           // swapped.
           View view = super.getView(position, convertView, parent);
           String fontName = getItem( position );
           
           Typeface tf = getFont( fontName );
           TextView text = (TextView) view.findViewById( android.R.id.text1 );
           text.setTypeface( tf );
           return view;
       }
       
       /**
        * return a Typeface font
        * @param name
        * @return
        */
       private Typeface getFont( String name ) {
           Typeface tf = null;
           try {
               // Two built-in names map to asset files under fonts/; "Default" and any other name
               // with no font directory keep tf null.
               if( name.equals( "MarkerFelt" ) ) {
                   tf = Typeface.createFromAsset( getAssets(), "fonts/MarkerFelt.ttc" );
               }
               else if( name.equals( "HelveticaNeueLight" ) ) {
                   tf = Typeface.createFromAsset( getAssets(), "fonts/HelveticaNeueLight.ttf" );
               }
               else if ( !name.equals( "Default" ) ) {
                   File fontDir = ((MainApplication) getApplication()).getFontDirectory();
                   if( fontDir != null ) {
                       File fontFile = new File( fontDir, name );
                       tf = Typeface.createFromFile( fontFile );
                   }
               }
           } catch (Exception e) {
               Logger.error( SettingsUtils.class, "error creating " + name );
           }
           
           // A failed load or the "Default" name both end here, so callers always get a usable
           // typeface.
           if( tf == null ) {
               tf = Typeface.create( Typeface.DEFAULT, Typeface.NORMAL );
           }
           
           return tf;
       }
   }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        
        // Only the theme key matters; the caller reads the result extra to learn that the theme
        // changed.
        if ( key.equals( "app-theme" ) ) {
            mThemeChanged = true;
            Intent data = getIntent();
            // The launching intent is reused as the result data, so its original extras are
            // returned along with the flag.
            data.putExtra( EXTRA_THEME_CHANGED, mThemeChanged );
            setResult( RESULT_OK, data );
        }
    }
	
}

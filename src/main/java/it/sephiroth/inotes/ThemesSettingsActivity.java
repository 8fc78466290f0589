/*
 * Lists installed theme packages and lets the user pick one as the app theme. Each resume starts a
 * background task that collects this app's own package plus every installed package whose name
 * starts with the theme prefix, behind a progress dialog. When it finishes, the list is bound to
 * an adapter that marks the row whose package name matches the stored theme. A click stores the
 * chosen package name and redraws the rows so the radio mark moves; pausing cancels any running
 * load.
 */
package it.sephiroth.inotes;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.util.SettingsUtils;

import java.util.ArrayList;
import java.util.List;

public class ThemesSettingsActivity extends ListActivity implements AdapterView.OnItemClickListener {
    
    /**
     * Same list and order as the adapter, so a clicked position maps straight to its package.
     */
    private List<PackageInfo> mThemes;
    /**
     * Package name of the selected theme; the adapter compares each row against it to set the
     * radio button.
     */
    private String currentTheme;
    private SharedPreferences mPrefs;
    private LoadThemesTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView( R.layout.themes_layout );
        
        mPrefs = SettingsUtils.getSharedPreferences( this );
        currentTheme = SettingsUtils.getApplicationTheme( mPrefs );
        
        Logger.log( this, "currentTheme: " + currentTheme );
        
        getListView().setOnItemClickListener( this );
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // A new task is needed on each resume because an AsyncTask can run only once.
        mTask = new LoadThemesTask( this );
        mTask.execute( "it.sephiroth.inotes.theme." );
    }
    
    @Override
    protected void onPause() {
        // onResume loads the list again, so a load still running is dropped with its dialog.
        mTask.cancel( true );
        mTask.progress.dismiss();
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // The listener is cleared before teardown so clicks stop reaching the activity.
        getListView().setOnItemClickListener( null );
        super.onDestroy();
    }

    public void onFindMoreThemes( View v ) {
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setData( Uri.parse( "market://search?q=it.sephiroth.inotes.theme.*" ) );
        startActivity( intent );
    }
    
    /**
     * Called on the UI thread from onPostExecute; it replaces any earlier adapter with a new one
     * for this result.
     */
    private void onThemesLoaded( List<PackageInfo> result ) {
        mThemes = result;
        
        PackagesAdapter adapter = new PackagesAdapter( this, R.layout.theme_list_row, mThemes );
        setListAdapter( adapter );
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.info( this, "onItemClick: " + position );
        
        // mThemes is set only after loading, so clicks are handled only once a list is shown.
        Logger.log( this, "theme selected: " + mThemes.get( position ).packageName );
        
        onChangeTheme( mThemes.get( position ).packageName );
    }
    
    private void onChangeTheme( String theme ) {
        Logger.info( this, "onChangeTheme: " + theme );
        
        currentTheme = theme;
        // Saved at once, then notifyDataSetChanged redraws the rows so only the new row's radio is
        // checked.
        SettingsUtils.setApplicationTheme( mPrefs, currentTheme );
        ( (PackagesAdapter) getListAdapter() ).notifyDataSetChanged();
    }
    
    
    class PackagesAdapter extends ArrayAdapter<PackageInfo> {
        
        LayoutInflater inflater;
        int resourceId;
        
        public PackagesAdapter(Context context, int textViewResourceId,
                List<PackageInfo> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
            // Uses the activity's inflater; rows are inflated with a null parent.
            inflater = getLayoutInflater(); 
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Holder holder;
            
            // Recycled rows keep their Holder in the tag, which skips repeated findViewById calls.
            if ( convertView != null ) {
                view = convertView;
                holder = (Holder) view.getTag();
            }
            else {
                view = inflater.inflate( resourceId, null );
                holder = new Holder();
                holder.text = (TextView) view.findViewById( R.id.text );
                holder.description = (TextView) view.findViewById( R.id.description );
                holder.image = (ImageView) view.findViewById( R.id.image );
                holder.radio = (RadioButton) view.findViewById( R.id.radio );
                
                view.setTag( holder );
            }
            
            PackageInfo item = getItem( position );
            Logger.log( this, "currentTheme: " + currentTheme + ", item.packageName: " + item.packageName );
            
            // Exactly one row is checked when currentTheme matches a listed package, none
            // otherwise.
            holder.radio.setChecked( item.packageName.equals( currentTheme ) );
            holder.text.setText( item.applicationInfo.loadLabel( getPackageManager() ) );
            holder.image.setImageDrawable( item.applicationInfo.loadIcon( getPackageManager() ) );
            holder.description.setText( item.applicationInfo.loadDescription( getPackageManager() ) );
            
            return view;
        }
        
        
        class Holder {
            TextView text;
            TextView description;
            ImageView image;
            RadioButton radio;
        }
        
    }
    
    
    /**
     * Takes the package-name prefix as its single parameter and returns the matching packages to
     * onThemesLoaded.
     */
    class LoadThemesTask extends AsyncTask<String, Void, List<PackageInfo>> {

        ProgressDialog progress;
        Context context;
        
        
        public LoadThemesTask( Context context ) {
            this.context = context;
        }
        
        @Override
        protected void onPreExecute() {
            // Created in onPreExecute, which runs on the UI thread, so it can be shown there.
            progress = new ProgressDialog( context );
            progress.setTitle(R.string.loading);
            progress.setIndeterminate(true);
            progress.show();
            super.onPreExecute();
        }
        
        @Override
        protected List<PackageInfo> doInBackground(String ... params) {
            String packageName = params[0];
            
            List<PackageInfo> result = new ArrayList<PackageInfo>();
            
            PackageManager manager = context.getPackageManager();

            try {
                // The app's own package always comes first and serves as the default theme row; if
                // it can't be found it is simply left out.
                result.add( manager.getPackageInfo( context.getPackageName(), 0 ) );
            } catch (PackageManager.NameNotFoundException e1) {}
            
            List<PackageInfo> packages = manager.getInstalledPackages( 0 );
            if ( packages != null ) {
                for( int i=0; i<packages.size(); i++ ) {
                    PackageInfo info = packages.get( i );
                    // Plain prefix match: a prefix of "a.b.theme." picks "a.b.theme.dark" but not
                    // "a.b.themes".
                    if( info.packageName.startsWith( packageName ) ) {
                        result.add( info );
                    }
                }
                return result;
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(List<PackageInfo> result) {
            super.onPostExecute( result );
            // The dialog may already have been dismissed in onPause, so it is dismissed only if
            // still showing.
            if( progress.isShowing() ) progress.dismiss();
            onThemesLoaded( result );
        }
        
    }   
}

/*
 * Dispatches alarm broadcasts by their "key-type" extra: "alarm" opens the reminder screen with
 * the original extras, "sync" forces a Google Tasks sync when that feature is enabled, and any
 * other or missing type is ignored.
 */
package it.sephiroth.inotes.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.util.GoogleTasksUtils;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Logger.info( this, "onReceiver: " + intent );
		if ( null != intent ) {
			Bundle extras = intent.getExtras();
			if( null != extras ) {
				String type = extras.getString( "key-type" );
				if( "alarm".equals( type ) ){
					onAlarmIntentReceived( context, intent );
				} 
				else if( "sync".equals( type ) ) {
					onSyncIntentReceived( context, intent );
				}
			}
		}
	}
	
	private void onAlarmIntentReceived( final Context context, final Intent intent ){
		Logger.info( this, "onAlarmIntentReceived" );
		
		Intent newIntent = new Intent( "it.sephiroth.inotes.ACTION_REMINDER" );
		// A receiver context has no activity task of its own, so starting an activity from it
		// needs FLAG_ACTIVITY_NEW_TASK.
		newIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		// Every extra of the alarm intent, including "key-type", is copied onto the reminder
		// intent.
		newIntent.putExtras( intent );
		context.startActivity( newIntent );
		
	}
	
	private void onSyncIntentReceived( final Context context, final Intent intent ) {
		Logger.info( this, "onSyncIntentReceived" );
		
		if ( GoogleTasksUtils.isGoogleTaskEnabled( context ) ) {
			GoogleTasksUtils.forceGoogleTasksSync( context, Bundle.EMPTY, true, true );
		}
		
	}

}

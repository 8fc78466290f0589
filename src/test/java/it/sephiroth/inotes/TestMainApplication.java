package it.sephiroth.inotes;

/**
 * Robolectric starts a new Application for every test in one JVM, but ACRA can be set up only once
 * a process: the first test's MainApplication does it, later ones skip it.
 */
public class TestMainApplication extends MainApplication {

	private static boolean sAcraReady;

	@Override
	public void onCreate() {
		if ( !sAcraReady ) {
			sAcraReady = true;
			super.onCreate();
		}
	}
}

/*
 * Shows the preference screen inflated from R.xml.settings and saves its choices to the
 * wallpaper's named preferences file.
 */
package vellatec.net.livespec;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen: it writes ls_type and ls_scroll into the preferences that the
 * engine listens to.
 */
public class LiveSpecSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // This must come before addPreferencesFromResource so the inflated preferences read and
        // write that file.
        getPreferenceManager().setSharedPreferencesName(LiveSpec.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.settings);
    }
}

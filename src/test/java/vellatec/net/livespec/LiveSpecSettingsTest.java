/*
 * Robolectric tests that drive the settings screen through its rows and popup dialogs, as a user
 * would, and check that a running LiveSpec service follows each choice. They also check that the
 * wallpaper's service metadata names this screen as its settings activity. choose() runs the main
 * looper after each click, so the dialog exists before it is looked up and each preference write
 * has reached its listeners before any assertion.
 */
package vellatec.net.livespec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveSpecSettingsTest {

    /** Clicks the screen's row, then the dialog's entry, as a user would. */
    static void choose(LiveSpecSettings screen, int row, int entry) {
        screen.getListView().performItemClick(null, row, row);
        // The row click opens a dialog. Running pending main-thread work makes it the latest
        // dialog before getLatestAlertDialog is called.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, entry);
        // Runs the preference write, and any listener it triggers, before the caller asserts.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    @Test
    public void choicesOnTheScreenSwitchTheRunningEngine() {
        ServiceController<LiveSpec> controller = Robolectric.buildService(LiveSpec.class).create();
        LiveSpec service = controller.get();
        // The engine is created before any choice is made, so it is in place when the screen
        // writes each value.
        LiveSpec.SpecEngine engine = (LiveSpec.SpecEngine) service.onCreateEngine();
        LiveSpecSettings screen = Robolectric.setupActivity(LiveSpecSettings.class);

        // Row 0 sets ls_type and row 1 sets ls_scroll. Picking entry 1, then entry 0, checks that
        // mType follows both ways.
        choose(screen, 0, 1);
        assertEquals(1, service.mType);
        choose(screen, 0, 0);
        assertEquals(0, service.mType);
        // Scrolling is on by default. Entry 1 of the second row switches it off.
        assertTrue(service.boScrl);
        choose(screen, 1, 1);
        assertFalse(service.boScrl);

        // The engine is torn down before the service that created it.
        engine.onDestroy();
        controller.destroy();
    }

    @Test
    public void wallpaperDescriptionNamesTheScreen() throws Exception {
        LiveSpec service = Robolectric.setupService(LiveSpec.class);
        ResolveInfo info = service.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        // Builds WallpaperInfo from the first service that answers the wallpaper intent, with its
        // metadata, and compares its settings activity with this class's name.
        assertEquals(LiveSpecSettings.class.getName(), new WallpaperInfo(service, info).getSettingsActivity());
    }
}

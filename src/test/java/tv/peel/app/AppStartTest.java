/*
 * Checks under Robolectric that starting the app fills the shared AppConfig in AppContextHolder
 * and sets both provider authorities, and that AppConfigSetup chooses the config id from the
 * package name first and, for other packages, from the device manufacturer.
 */
package tv.peel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.allefen.config.AppConfig;
import com.allefen.config.AppContextHolder;
import com.allefen.config.PeelAppType;
import com.allefen.live.LocalReminderProvider;
import com.allefen.provider.ShowsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startConfiguresTheApp() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // No test code sets this static field before this line, so App's own startup must have
        // filled it.
        AppConfig config = AppContextHolder.appConfig;
        assertEquals(30, config.getConfigId());
        assertEquals("10.7.7.0", config.getVersionName());
        assertEquals(1905101058, config.getVersionCode());
        assertFalse(config.isDebug());
        assertEquals(PeelAppType.PSR, config.getAppType());
        assertEquals("tv.peel.mobile.app.provider.LocalReminder", LocalReminderProvider.getAuthority());
        assertEquals("tv.peel.mobile.app.shows.search.suggestion.provider", ShowsProvider.getAuthority());
    }

    @Test
    public void configIdGoesByPackageNameThenManufacturer() {
        // Each row is package name, manufacturer and expected id; with ZTE fixed, the two listed
        // packages give 30 and 72 while "other" gives 10, so the package is checked before the
        // manufacturer, and TCL and TCT share 11 while an unlisted maker gets 6.
        String[][] cases = {{"tv.peel.mobile.app", "ZTE", "30"}, {"tv.peel.oem.app", "ZTE", "72"}, {"other", "ZTE", "10"},
                {"other", "TCL", "11"}, {"other", "TCT", "11"}, {"other", "HTC", "12"}, {"other", "LGE", "13"},
                {"other", "Gionee", "14"}, {"other", "Acme", "6"}};
        for (String[] c : cases) {
            // ShadowBuild replaces Build.MANUFACTURER, so each configure call reads this row's
            // maker.
            ShadowBuild.setManufacturer(c[1]);
            new AppConfigSetup().configure(withPackageName(c[0]));
            // The message names the row, so a failure shows which pair broke.
            assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), AppContextHolder.appConfig.getConfigId());
        }
    }

    /**
     * The wrapper differs from the application only in its package name; getApplicationContext
     * returns the wrapper itself, so code that asks for the application context still sees the
     * overridden name.
     */
    private static Context withPackageName(String packageName) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }
}

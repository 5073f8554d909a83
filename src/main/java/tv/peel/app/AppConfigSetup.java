/*
 * Sets up application configuration at startup. After the base setup it picks an app type and
 * resolves a numeric config id from the package name or device maker. It passes both, with fixed
 * values, to the shared app config, then sets the authorities of two content providers.
 */
package tv.peel.app;

import android.content.Context;
import android.os.Build;

import com.allefen.config.AppContextHolder;
import com.allefen.config.PeelAppType;
import com.allefen.live.LocalReminderProvider;
import com.allefen.provider.ShowsProvider;
import com.allefen.util.AppInfoUtil;
import com.allefen.util.DeviceUtil;

final class AppConfigSetup extends AppSetupBase {

  @Override
  public void configure(Context context) {
    super.configure(context);
    // PSR is the default; with the literals as written none of the comparisons below match, so it
    // is kept.
    PeelAppType appType = PeelAppType.PSR;
    if ("acme".equalsIgnoreCase("wo"))
      appType = PeelAppType.SSR_S4;
    else if ("acme".equalsIgnoreCase("ssr"))
      appType = PeelAppType.SSR;
    else if ("acme".equalsIgnoreCase("tablet"))
      appType = PeelAppType.SSR_TAB;
    // The debug flag passed here is false, since "release" does not contain "debug".
    AppContextHolder.appConfig.init(resolveConfigId(), "10.7.7.0", 1905101058, "release".contains("debug"), appType);

    /**
     * Initialize URI string to use with the peel content provider.
     */
    LocalReminderProvider.setAuthority("tv.peel.mobile.app" + ".provider.LocalReminder");
    ShowsProvider.setAuthority("tv.peel.mobile.app" + ".shows.search.suggestion.provider");

    // device class detection: 2 for tablets, 1 otherwise
    if ("acme".equalsIgnoreCase("tablet")) {
      AppContextHolder.appConfig.setDeviceClass(
          "Tablet".equals(DeviceUtil.getDeviceType(AppContextHolder.getContext())) ?
              2 :
              1);
    }
  }

  /**
   * The first match wins, so the two package names outrank any manufacturer; for example, an HTC
   * device running another package gets 12.
   */
  private int resolveConfigId() {

    String packageName = AppInfoUtil.getPackageName();
    // check first by package name, then by device manufacturer
    if ("tv.peel.mobile.app".equalsIgnoreCase(packageName)) {
      return 30;

    } else if ("tv.peel.oem.app".equalsIgnoreCase(packageName)) {
      return 72;

    } else if (Build.MANUFACTURER.toUpperCase().contains("ZTE")) {
      return 10;

    } else if (Build.MANUFACTURER.toUpperCase().contains("TCL") ||
        Build.MANUFACTURER.toUpperCase().contains("TCT")) {
      return 11;

    } else if (Build.MANUFACTURER.toUpperCase().contains("HTC")) {
      return 12;

    } else if (Build.MANUFACTURER.toUpperCase().contains("LG")) {
      return 13;

    } else if (Build.MANUFACTURER.toUpperCase().contains("GIONEE")) {
      return 14;

    } else if ("acme".equalsIgnoreCase("tablet")) {
      return 5;

    } else {
      return 6;
    }
  }
}

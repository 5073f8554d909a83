/*
 * Base setup that stores the application Context in AppContextHolder, where Prefs and the helpers
 * read it later.
 */
package tv.peel.app;

import android.content.Context;

import com.allefen.config.AppContextHolder;

abstract class AppSetupBase {

  public void configure(Context context) {
    AppContextHolder.setContext(context.getApplicationContext());
  }
}

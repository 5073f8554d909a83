/*
 * Application entry point: after super.onCreate it runs AppConfigSetup.configure with this
 * application.
 */
package tv.peel.app;

import android.app.Application;

public class App extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    new AppConfigSetup().configure(this);
  }
}

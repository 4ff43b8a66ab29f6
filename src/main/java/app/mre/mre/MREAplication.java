/*
 * Initializes the PersistDataManager singleton with the application at process start, before
 * activities or receivers read it.
 */
package app.mre.mre;

import android.app.Application;

import app.mre.mre.data.PersistDataManager;

public class MREAplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    PersistDataManager.initializeInstance(this);
  }
}

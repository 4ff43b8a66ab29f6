/*
 * Keeps the app's small persistent state, two strings and four flags, in one private
 * SharedPreferences file behind a process-wide singleton. initializeInstance must run before
 * getInstance, which returns null until then. Each call to initializeInstance builds a new wrapper
 * over the same file. Getters give null or false for keys that were never stored.
 */
package app.mre.mre.data;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistDataManager {
  private static PersistDataManager instance;
  private final SharedPreferences preferences;

  private PersistDataManager(Context context) {
    preferences = context.getSharedPreferences("app.mre.mre.preferences", Context.MODE_PRIVATE);
  }

  public static synchronized void initializeInstance(Context context) {
    // The application context keeps the singleton from holding on to the activity that created it.
    instance = new PersistDataManager(context.getApplicationContext());
  }

  public static synchronized PersistDataManager getInstance() {
    return instance;
  }

  public String getKvalue() {
    return preferences.getString("kvalue", null);
  }

  public void setKvalue(String kvalue) {
    // apply() updates the in-memory map at once and writes to disk in the background, so a getter
    // called right after already sees the new value.
    preferences.edit().putString("kvalue", kvalue).apply();
  }

  public String getSvalue() {
    return preferences.getString("svalue", null);
  }

  public void setSvalue(String svalue) {
    preferences.edit().putString("svalue", svalue).apply();
  }

  public boolean getAppInitialized() {
    return preferences.getBoolean("appInitialized", false);
  }

  public void setAppInitialized(boolean appInitialized) {
    preferences.edit().putBoolean("appInitialized", appInitialized).apply();
  }

  public boolean getTermsAndConditionsVisibility() {
    return preferences.getBoolean("termsAndConditionsVisibility", false);
  }

  public void setTermsAndConditionsVisibility(boolean visible) {
    preferences.edit().putBoolean("termsAndConditionsVisibility", visible).apply();
  }

  public void setUseNewPreferenceFile(boolean useNewPreferenceFile) {
    preferences.edit().putBoolean("useNewPreferenceFile", useNewPreferenceFile).apply();
  }

  public void setAppInstallBroadcast(boolean appInstallBroadcast) {
    preferences.edit().putBoolean("appInstallBroadcast", appInstallBroadcast).apply();
  }
}

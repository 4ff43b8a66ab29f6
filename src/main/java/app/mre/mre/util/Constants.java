/*
 * Shared constants: a base address, two addresses built on it, a keyword id and version number,
 * and labels derived from them.
 */
package app.mre.mre.util;

public class Constants {
  public static final String BASE_URL = "https://mre.example";
  public static final String APP_KEYWORD_ID = "mre";
  public static final int APP_KEYWORD_VERSION_ID = 18;
  public static final String URL = BASE_URL + "/?fromNative=" + APP_KEYWORD_ID;
  public static final String FIRST_TIME_URL = BASE_URL + "/welcome?firstTime=true";
  public static final String CATCH_KEYWORD_NAME = "catchall";
  /**
   * Built from the version id, so it reads MREAndroidApp/18.
   */
  public static final String USER_AGENT = "MREAndroidApp/" + APP_KEYWORD_VERSION_ID;
  public static final String APP_INSTALL_BROADCAST = "app.mre.mre.APP_INSTALL_BROADCAST";
}

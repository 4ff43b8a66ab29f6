/*
 * Stores the k and s values from an install referrer broadcast. For any intent with an action it
 * sets two flags in PersistDataManager, URL-decodes the referrer extra, splits it on & into pairs
 * and saves k and s, then sends APP_INSTALL_BROADCAST locally.
 */
package app.mre.mre;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.mre.mre.data.PersistDataManager;
import app.mre.mre.util.Constants;

import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction() != null) {
      PersistDataManager.getInstance().setUseNewPreferenceFile(true);
      PersistDataManager.getInstance().setAppInstallBroadcast(true);
      try {
        String data = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");

        for (String keyValue : data.split("&")) {
          String key = keyValue.split("=")[0];
          if (key.equals("k")) {
            // Splitting with a limit of 2 keeps any later = in the value, so k=a=b stores a=b.
            PersistDataManager.getInstance().setKvalue(keyValue.split("=", 2)[1]);
          }
          if (key.equals("s")) {
            PersistDataManager.getInstance().setSvalue(keyValue.split("=", 2)[1]);
          }
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constants.APP_INSTALL_BROADCAST));

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}

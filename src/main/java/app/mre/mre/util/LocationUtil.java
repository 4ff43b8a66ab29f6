/*
 * Wraps LocationManager for one listener: startLocation subscribes this object to GPS updates,
 * each fix is handed to the presenter, and stopLocation unsubscribes it.
 */
package app.mre.mre.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class LocationUtil implements LocationListener {

  public interface LocationPresenter {
    void onLocationChange(Location location);
  }

  private final LocationManager locationManager;
  private final LocationPresenter presenter;

  public LocationUtil(Context context, LocationPresenter presenter) {
    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    this.presenter = presenter;
  }

  @SuppressLint("MissingPermission")
  public void startLocation() {
    // Zero minimum time and distance ask for every fix; without the location permission this call
    // throws SecurityException, so callers must hold it first.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
  }

  public void stopLocation() {
    locationManager.removeUpdates(this);
  }

  @Override
  public void onLocationChanged(Location location) {
    presenter.onLocationChange(location);
  }
}

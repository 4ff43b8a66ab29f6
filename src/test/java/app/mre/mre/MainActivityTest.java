package app.mre.mre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import app.mre.mre.data.PersistDataManager;
import app.mre.mre.util.Constants;

import com.onegravity.contactpicker.core.ContactPickerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String SCHEME = "mobilityre-" + Constants.APP_KEYWORD_ID + "://";
  /**
   * The URL expected once k=acme and s=42 are known, whether they came from a deep link or from
   * the install referrer.
   */
  static final String DASHBOARD = Constants.BASE_URL + "/acme/dashboard?k=acme&s=42&tos=true&utm_source=native-app&utm_medium=android";

  static Intent launcher() {
    Context context = RuntimeEnvironment.getApplication();
    return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
  }

  static Intent link(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  static MainActivity launch(Intent intent) {
    // setup() takes the activity through create, start and resume, so the first URL is already
    // loaded on return.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static WebView webView(MainActivity activity) {
    return (WebView) activity.findViewById(R.id.webview);
  }

  static String loaded(MainActivity activity) {
    // This covers javascript: URLs too, and is null when nothing was loaded.
    return shadowOf(webView(activity)).getLastLoadedUrl();
  }

  /** Hands a link to the app's WebViewClient, as the WebView does when the page navigates. */
  static void navigate(MainActivity activity, String url) {
    shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
  }

  static Intent started(MainActivity activity) {
    // This removes the intent from Robolectric's queue, so each started activity is seen once and
    // a later call gives null when none followed.
    return shadowOf(activity).getNextStartedActivity();
  }

  /** The user allows the permission that the activity asked for last. */
  static void grant(MainActivity activity, String permission) {
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(permission, request.requestedPermissions[0]);
    // The grant goes in before the callback, so a permission check made while handling the result
    // already sees it granted.
    shadowOf(activity.getApplication()).grantPermissions(permission);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[]{PackageManager.PERMISSION_GRANTED});
  }

  static JSONObject sentToPage(MainActivity activity, String callbackName) throws JSONException {
    String script = loaded(activity);
    String prefix = "javascript:eventsHandler(";
    assertTrue(script, script.startsWith(prefix) && script.endsWith(",\"" + callbackName + "\")"));
    // The callback name follows the last comma, so the text between the prefix and that comma is
    // the JSON; javascript:eventsHandler({"payload":{"a":1,"b":2}},"cb") gives
    // {"payload":{"a":1,"b":2}} despite the commas inside.
    return new JSONObject(script.substring(prefix.length(), script.lastIndexOf(',')));
  }

  @Test
  public void firstLaunchLoadsFirstTimeUrlWithUserAgentAndSpinner() {
    MainActivity activity = launch(launcher());

    // kav carries APP_KEYWORD_VERSION_ID (18) and fromNative the keyword, after FIRST_TIME_URL's
    // own query.
    assertEquals(Constants.FIRST_TIME_URL + "&kav=18&fromNative=" + Constants.APP_KEYWORD_ID, loaded(activity));
    // The app appends its own agent to the WebView's default, hence the leading space.
    assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(" " + Constants.USER_AGENT));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
  }

  @Test
  public void deepLinkStoresKeywordAndLaterLaunchesRouteByIt() {
    // Each launch builds a new activity, but the k and s taken from this link stay stored for the
    // two launches below.
    assertEquals(DASHBOARD, loaded(launch(link(SCHEME + "open?k=acme&s=42"))));
    // stored k and s, not yet initialized: the dashboard again, then Constants.URL
    assertEquals(DASHBOARD, loaded(launch(launcher())));
    assertEquals(Constants.URL, loaded(launch(launcher())));
  }

  @Test
  public void catchAllKeywordLoadsFirstTimeUrlWithTerms() {
    // With k missing, as with k=catchall below, the first-time page opens with the terms shown.
    assertEquals(Constants.FIRST_TIME_URL + "&tos=true", loaded(launch(link(SCHEME + "open?s=1")))); // no k
    // Clears the stored terms flag, so the second link has to bring &tos=true by itself.
    PersistDataManager.getInstance().setTermsAndConditionsVisibility(false);
    assertEquals(Constants.FIRST_TIME_URL + "&tos=true",
        loaded(launch(link(SCHEME + "open?k=" + Constants.CATCH_KEYWORD_NAME + "&s=1"))));
  }

  @Test
  public void installReferrerRoutesNextLaunch() {
    Context context = RuntimeEnvironment.getApplication();
    // A one-element array lets the anonymous receiver record the broadcast through a local that
    // must stay effectively final.
    boolean[] installed = {false};
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        installed[0] = true;
      }
    }, new IntentFilter(Constants.APP_INSTALL_BROADCAST));

    // The referrer is the URL-encoded form of "k=acme&s=42", the same pair the deep link test
    // sends.
    context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
        .setPackage(context.getPackageName()).putExtra("referrer", "k%3Dacme%26s%3D42"));
    // Broadcasts are delivered on the main looper, so it must run before the checks.
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(installed[0]);
    assertEquals(DASHBOARD, loaded(launch(launcher())));
  }

  @Test
  public void termsConfirmRoutesByLaunchLinkAndTermsOpenOutside() {
    // There is no assertion here: this passes as long as confirming terms without a launch link
    // throws nothing.
    navigate(launch(launcher()), SCHEME + "confirm-terms-of-service"); // no launch link to read
    PersistDataManager.getInstance().setTermsAndConditionsVisibility(true);
    MainActivity activity = launch(link(SCHEME + "open?k=acme&s=42"));
    // With terms to show, the deep-link launch loads nothing until the page confirms them.
    assertNull(loaded(activity));

    navigate(activity, SCHEME + "confirm-terms-of-service");
    assertEquals(DASHBOARD, loaded(activity));

    navigate(activity, SCHEME + "terms-of-service");
    // The terms page opens outside the app, on BASE_URL with fromNative, and the activity finishes
    // behind it.
    assertEquals("https://mre.example/terms-of-service?fromNative=" + Constants.APP_KEYWORD_ID, started(activity).getDataString());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void linksFromThePageOpenOutsideOrInside() {
    MainActivity activity = launch(launcher());

    navigate(activity, "mailto:help@mre.example");
    Intent chooser = started(activity);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // A mailto link goes to a chooser that wraps an intent for that address.
    assertEquals("mailto:help@mre.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

    navigate(activity, "https://elsewhere.example/?mre.example");
    // The app's host appearing only in the query does not keep the link inside.
    assertEquals("https://elsewhere.example/?mre.example", started(activity).getDataString());

    navigate(activity, SCHEME + "publishEvent?name=link:open:blank&callbackName=cb");
    // link:open:blank without args has no link to open, so nothing starts.
    assertNull(started(activity));

    navigate(activity, SCHEME + "publishEvent?name=link:open:blank&callbackName=cb&args="
        + Uri.encode("{\"link\":\"https%3A%2F%2Felsewhere.example%2Fa%3Fb%3Dc\"}"));
    assertEquals("https://elsewhere.example/a?b=c", started(activity).getDataString());

    navigate(activity, "https://mre.example/profile");
    assertNull(started(activity));
    // A link on the app's own host stays in the WebView and starts nothing.
    assertEquals("https://mre.example/profile", loaded(activity));
  }

  @Test
  public void backGoesBackInWebViewElseLeaves() {
    MainActivity activity = launch(launcher());
    ShadowWebView webView = shadowOf(webView(activity));
    // the focus that a touch gives; Robolectric's WebView refuses requestFocus
    ReflectionHelpers.callInstanceMethod(View.class, webView(activity), "handleFocusGainInternal",
        ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));

    webView.setCanGoBack(true);
    activity.onBackPressed();
    // With history, back steps the WebView back and the activity stays.
    assertEquals(1, webView.getGoBackInvocations());
    assertFalse(activity.isFinishing());

    webView.setCanGoBack(false);
    activity.onBackPressed();
    // Without history the count stays at 1 and back leaves the activity.
    assertEquals(1, webView.getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void finishedPageHidesSpinnerAndSendsAppVersion() {
    MainActivity activity = launch(launcher());

    shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), Constants.URL);

    assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
    // The version is sent after a 50 ms delay, as a script loaded into the same WebView.
    assertEquals("javascript:setTimeout(function () { keywordAppVersionHandler(18)}, 50)", loaded(activity));
  }

  /** The phone's contacts: Ann and Bob, and Cy in the group Friends (id 7). */
  public static class PhoneContacts extends ContentProvider {
    /**
     * Columns follow the picker's projection: contact id, MIME type, DATA1, DATA2, DATA3.
     * MatrixCursor fills values by position, so each row must keep that order. Rows of one contact
     * share the id, which is how they are gathered into one contact.
     */
    static final Object[][] DATA = {
        {1, StructuredName.CONTENT_ITEM_TYPE, null, "Ann", "Lee"},
        {1, Phone.CONTENT_ITEM_TYPE, "555-1", Phone.TYPE_HOME, null},
        {1, Phone.CONTENT_ITEM_TYPE, "555-2", Phone.TYPE_MOBILE, null},
        {1, Email.CONTENT_ITEM_TYPE, "ann@mre.example", Email.TYPE_HOME, null},
        {2, StructuredName.CONTENT_ITEM_TYPE, null, "Bob", null},
        {2, Phone.CONTENT_ITEM_TYPE, "555-3", Phone.TYPE_HOME, null},
        {3, StructuredName.CONTENT_ITEM_TYPE, null, "Cy", "Roe"},
        {3, Phone.CONTENT_ITEM_TYPE, "555-4", Phone.TYPE_MOBILE, null},
        {3, GroupMembership.CONTENT_ITEM_TYPE, 7, null, null}};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      MatrixCursor cursor = new MatrixCursor(projection);
      // Selection, arguments and sort order are ignored: the groups URI gets the single Friends
      // row, and any other URI gets all of DATA, in the order written.
      for (Object[] row : uri.getPath().endsWith("groups") ? new Object[][]{{7, "Friends"}} : DATA) {
        cursor.addRow(row);
      }
      return cursor;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  static String describe(JSONObject contact) throws JSONException {
    // optString gives an empty field where a key is absent, so Bob, with no last name or e-mail,
    // reads "Bob||555-3|".
    return contact.getString("firstName") + "|" + contact.optString("lastName") + "|"
        + contact.getString("phone") + "|" + contact.optString("email");
  }

  @Test
  public void contactsImportSendsPickedContactsToThePage() throws JSONException {
    // Registering under ContactsContract.AUTHORITY routes the picker's contact queries to
    // PhoneContacts.
    Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    MainActivity activity = launch(launcher());
    // args decodes to {"max":3}, which becomes the picker's selection limit.
    navigate(activity, SCHEME + "publishEvent?name=contacts:import:request&callbackName=cb&args=%7B%22max%22%3A3%7D");
    grant(activity, Manifest.permission.READ_CONTACTS);

    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(3, pick.getIntExtra("EXTRA_SELECT_CONTACTS_LIMIT", 0));
    // The picker is built from the very intent the activity sent, so its extras decide what it
    // reads and allows.
    ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick).setup().get();
    for (int position = 0; position < 3; position++) { // Friends, Ann, Bob
      ((ListView) picker.findViewById(android.R.id.list)).performItemClick(null, position, position);
    }
    picker.findViewById(android.R.id.button1).performClick();
    // Hands the picker's result to the activity as the answer to the pick request.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

    JSONArray payload = sentToPage(activity, "cb").getJSONArray("payload");
    // Ticking Friends brings in Cy, so the group plus Ann and Bob yields three contacts, in the
    // order Ann, Bob, Cy.
    assertEquals(3, payload.length());
    // Ann has a home and a mobile number; the mobile one, 555-2, is the one sent.
    assertEquals("Ann|Lee|555-2|ann@mre.example", describe(payload.getJSONObject(0)));
    assertEquals("Bob||555-3|", describe(payload.getJSONObject(1)));
    assertEquals("Cy|Roe|555-4|", describe(payload.getJSONObject(2)));
  }

  @Test
  public void locationRequestSendsPositionsUntilDestroyed() throws JSONException {
    // The controller is kept so the test can drive the activity to destroy at the end.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
    MainActivity activity = controller.get();
    // asked again after a first refusal
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
    navigate(activity, SCHEME + "publishEvent?name=map:requestLocation&callbackName=where&args=%7B%7D");
    grant(activity, Manifest.permission.ACCESS_FINE_LOCATION);

    Location position = new Location(LocationManager.GPS_PROVIDER);
    position.setLatitude(48.5);
    position.setLongitude(2.25);
    ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    locations.simulateLocation(position);
    // Idling the main looper lets any posted callback and script load run before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject payload = sentToPage(activity, "where").getJSONObject("payload");
    assertEquals(48.5, payload.getDouble("latitude"), 0);
    assertEquals(2.25, payload.getDouble("longitude"), 0);

    controller.pause().stop().destroy();
    String last = loaded(activity);
    // A copy of the fix is sent after destroy; the last loaded URL must stay the same, so updates
    // stopped with the activity.
    locations.simulateLocation(new Location(position));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(last, loaded(activity));
  }
}

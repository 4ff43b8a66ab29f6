/*
 * Hosts the web front end in a WebView and bridges it to device features. On create, setUrl picks
 * the start page from the k and s values and flags kept in PersistDataManager, which may be filled
 * from the launch URI. MyBrowser intercepts every navigation: custom-scheme URLs trigger terms
 * handling or publishEvent requests, and other hosts open outside the app. handleEvent stores the
 * callback name and args, then starts the contact picker or a location lookup, asking for
 * permission first when needed. Their results come back through onActivityResult or
 * onLocationChange and reach the page through callbackEvent.
 */
package app.mre.mre;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.mre.mre.data.PersistDataManager;
import app.mre.mre.util.Constants;
import app.mre.mre.util.LocationUtil;

import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.group.Group;
import com.onegravity.contactpicker.picture.ContactPictureType;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationUtil.LocationPresenter {
  private AppCompatActivity context = this;
  private WebView webView;
  private ProgressBar spinner;
  /**
   * Callback name of the most recent publishEvent; contact and location results sent later through
   * callbackEvent use whatever value is here at that moment.
   */
  private String callbackEventName;
  /**
   * Parsed args of the most recent event, or null when its args were not valid JSON; showContacts
   * reads the max limit from it.
   */
  private JSONObject eventArgs;
  private String phoneNumber;
  private List<Contact> contacts;
  private List<Group> mGroups;
  private LocationUtil locationUtil;

  /**
   * Request codes: 1 and 3 route permission results in onRequestPermissionsResult, while 2 tags
   * the contact picker result in onActivityResult.
   */
  public static final int PERMISSION_FINE_LOCATION = 1;
  private static final int PERMISSION_REQUEST_CONTACT = 2;
  public static final int PERMISSION_READ_CONTACT = 3;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setWebView();
    setUrl();
  }

  @Override
  public void onBackPressed() {
    if (webView.isFocused() && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
      finish();
    }
  }

  private void setWebView() {
    webView = (WebView) findViewById(R.id.webview);
    webView.setWebViewClient(new MyBrowser());
    WebSettings webSettings = webView.getSettings();
    // Appends Constants.USER_AGENT to the default user agent string, with a space on each side.
    webSettings.setUserAgentString(" " + webSettings.getUserAgentString() + " " + Constants.USER_AGENT);
    // A scale of 0 leaves the initial zoom to the WebView default.
    webView.setInitialScale(0);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setLoadsImagesAutomatically(true);
    webView.setScrollbarFadingEnabled(true);
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    spinner = (ProgressBar) findViewById(R.id.progressBar1);
    // The spinner stays visible until MyBrowser.onPageFinished hides it.
    spinner.setVisibility(View.VISIBLE);
    spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.gray), PorterDuff.Mode.SRC_IN);
  }

  /**
   * Chooses the start page from persisted state and is called from onCreate and again when the
   * page confirms the terms of service. The first branch runs when both k and s are stored. The
   * second runs when no pair is stored, the app was opened by a link and the terms were not yet
   * shown. The third covers everything else.
   */
  private void setUrl() {
    String kvalue = PersistDataManager.getInstance().getKvalue();
    String svalue = PersistDataManager.getInstance().getSvalue();

    if (kvalue != null && svalue != null) {
      // After the first run the plain Constants.URL loads; the first run marks the app initialized
      // and the terms as shown, so later launches skip the else block.
      if (PersistDataManager.getInstance().getAppInitialized()) {
        webView.loadUrl(Constants.URL);
      } else {
        PersistDataManager.getInstance().setAppInitialized(true);
        PersistDataManager.getInstance().setTermsAndConditionsVisibility(true);

        if (kvalue.equalsIgnoreCase(Constants.CATCH_KEYWORD_NAME)) {
          webView.loadUrl(Constants.FIRST_TIME_URL + "&tos=true");
        } else {
          // For example k=abc and s=xyz give BASE_URL +
          // "/abc/dashboard?k=abc&s=xyz&tos=true&utm_source=native-app&utm_medium=android".
          webView.loadUrl(Constants.BASE_URL + "/" + kvalue + "/dashboard?k=" + kvalue + "&s=" + svalue + "&tos=true&utm_source=native-app&utm_medium=android");
        }
      }
    } else if (getIntent().getData() != null && !PersistDataManager.getInstance().getTermsAndConditionsVisibility()) {
      PersistDataManager.getInstance().setTermsAndConditionsVisibility(true);
      // Copies k and s from the launch URI into storage; a parameter the link lacks is passed as
      // null, and a null k falls back to the first-time page below.
      getUrlParameters(getIntent().getData());

      String catchAllUrl;
      if (PersistDataManager.getInstance().getKvalue() == null
          || PersistDataManager.getInstance().getKvalue().equalsIgnoreCase(Constants.CATCH_KEYWORD_NAME)) {
        catchAllUrl = Constants.FIRST_TIME_URL + "&tos=true";
      } else {
        catchAllUrl = Constants.BASE_URL + "/" + PersistDataManager.getInstance().getKvalue() + "/dashboard"
            + "?k=" + PersistDataManager.getInstance().getKvalue() + "&s=" + PersistDataManager.getInstance().getSvalue()
            + "&tos=true&utm_source=native-app&utm_medium=android";
      }

      webView.loadUrl(catchAllUrl);
    } else {
      // The two checks below are exclusive; when a launch URI is present and the terms were
      // already shown, nothing is loaded here.
      if (!PersistDataManager.getInstance().getTermsAndConditionsVisibility()) {
        webView.loadUrl(Constants.FIRST_TIME_URL + "&kav=" + Constants.APP_KEYWORD_VERSION_ID + "&fromNative=" + Constants.APP_KEYWORD_ID);
      }
      if (getIntent().getData() == null && PersistDataManager.getInstance().getTermsAndConditionsVisibility()) {
        webView.loadUrl(Constants.URL);
      }
    }
  }

  private class MyBrowser extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

      // Checks run in order: the exact terms URLs, mailto, publishEvent requests, then the host
      // test, so custom-scheme URLs never reach the host test.
      if (url.equals("mobilityre-" + Constants.APP_KEYWORD_ID + "://terms-of-service")) {
        openTermsOfServicesInBrowser();
      } else if (url.equals("mobilityre-" + Constants.APP_KEYWORD_ID + "://confirm-terms-of-service")) {
        // Confirming the terms first copies k and s from the launch link, if there is one, so that
        // setUrl can build the dashboard URL from them.
        Uri launchLink = getIntent().getData();
        if (launchLink != null) {
          getUrlParameters(launchLink);
        }
        setUrl();
      } else if (url.startsWith("mailto")) {
        sendEmail(url);
      } else if (url.startsWith("mobilityre-" + Constants.APP_KEYWORD_ID + "://publishEvent")) {
        handleEvent(url);
      } else if (!("." + Uri.parse(url).getHost()).toLowerCase().endsWith(".mre.example")) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
      } else {
        view.loadUrl(url);
      }
      // Returning true for every URL keeps the WebView from navigating by itself; allowed hosts
      // are loaded explicitly in the last branch.
      return true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      spinner.setVisibility(View.GONE);
      // After each page load, calls the page's keywordAppVersionHandler with
      // APP_KEYWORD_VERSION_ID after a 50 ms delay.
      webView.loadUrl("javascript:setTimeout(function () { keywordAppVersionHandler(" + Constants.APP_KEYWORD_VERSION_ID + ")}, 50)");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap image) {
    }
  }

  @Override
  public void onLocationChange(Location location) {
    // Sends the coordinates as a payload such as {"latitude":1.5,"longitude":2.5} to the callback
    // of the last event; a JSONException drops the update.
    JSONObject args = new JSONObject();

    try {
      args.put("latitude", location.getLatitude());
      args.put("longitude", location.getLongitude());
      callbackEvent(args);
    } catch (JSONException e) { }
  }

  private void handleEvent(String eventRequest) {
    Uri eventUri = Uri.parse(eventRequest);
    callbackEventName = eventUri.getQueryParameter("callbackName");
    String args = eventUri.getQueryParameter("args");

    try {
      // Missing args become an empty object, while invalid JSON sets eventArgs to null.
      eventArgs = new JSONObject(args != null ? args : "{}");
    } catch (JSONException e) {
      eventArgs = null;
    }

    switch (eventUri.getQueryParameter("name")) {
      case "contacts:import:request":
        presentContacts();
        break;

      case "map:requestLocation":
        userLocation();
        break;

      case "link:open:blank":

        try {
          // The link value is URL-decoded in openLinkBlank and then opened outside the app; a
          // missing link key is ignored.
          openLinkBlank(eventArgs.getString("link"));
        } catch (JSONException e) { }
        break;

      default:
        break;
    }
  }

  /**
   * Wraps the payload as {"payload": ...} and runs eventsHandler(json, name) in the page.
   * JSONObject.quote turns the name into a JS string literal, and a null name becomes the string
   * null.
   */
  public <T> void callbackEvent(T payload) {
    JSONObject eventCallback = new JSONObject();

    try {
      eventCallback.put("payload", payload);
    } catch (JSONException e) {
      return;
    }

    String script = "eventsHandler(" + eventCallback + "," + JSONObject.quote(String.valueOf(callbackEventName)) + ")";
    webView.loadUrl("javascript:" + script.replace("%", "\\u0025"));
  }

  private void openLinkBlank(String encodedLink) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(encodedLink, "UTF-8"))));
    } catch (UnsupportedEncodingException e) { }
  }

  private void presentContacts() {
    // Without READ_CONTACTS, the picker opens only after onRequestPermissionsResult reports the
    // grant.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_READ_CONTACT);
    } else {
      showContacts();
    }
  }

  private void showContacts() {
    Intent contacts = new Intent(this, ContactPickerActivity.class).putExtra("EXTRA_THEME", R.style.Theme_Dark)
        .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.ROUND.name())
        .putExtra("EXTRA_SHOW_CHECK_ALL", true).putExtra("EXTRA_ONLY_CONTACTS_WITH_PHONE", true)
        .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.PHONE.name())
        .putExtra("EXTRA_CONTACT_DESCRIPTION_TYPE", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
        .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name());

    try {
      // get throws when max is absent, so the catch leaves the picker unlimited; with {"max":5}
      // the limit is 5 and the message reads Max Number Of Contacts Reached (5).
      if (eventArgs != null && eventArgs.get("max") != null) {
        contacts.putExtra("EXTRA_SELECT_CONTACTS_LIMIT", eventArgs.getInt("max"))
            .putExtra("EXTRA_LIMIT_REACHED_MESSAGE", "Max Number Of Contacts Reached (" + eventArgs.getInt("max") + ")");
      }
    } catch (JSONException e) { }

    startActivityForResult(contacts, PERMISSION_REQUEST_CONTACT);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Only picker results with RESULT_OK are handled; a cancelled picker sends nothing to the
    // page.
    if (requestCode == PERMISSION_REQUEST_CONTACT && resultCode == RESULT_OK) {
      if (data != null && data.hasExtra("RESULT_CONTACT_DATA")) {

        @SuppressWarnings("unchecked")
        List<Contact> contacts = (List<Contact>) data.getSerializableExtra("RESULT_CONTACT_DATA");

        @SuppressWarnings("unchecked")
        List<Group> groups = (List<Group>) data.getSerializableExtra("RESULT_GROUP_DATA");

        ArrayList<HashMap<String, String>> fieldsList = new ArrayList<>();

        // Contacts without a first name are skipped. The phone entry takes getPhone(2) when it is
        // non-null, else getPhone(1), which may itself be null; lastName and email are added only
        // when non-empty.
        for (Contact contact : contacts) {
          if (contact.getFirstName() != null && contact.getFirstName().length() > 0) {
            HashMap<String, String> fields = new HashMap<>();
            fields.put("firstName", contact.getFirstName());

            if (contact.getPhone(2) != null) {
              fields.put("phone", contact.getPhone(2));
            } else {
              fields.put("phone", contact.getPhone(1));
            }

            if (contact.getLastName() != null && contact.getLastName().length() > 0) {
              fields.put("lastName", contact.getLastName());
            }

            if (contact.getEmail(1) != null && contact.getEmail(1).length() > 0) {
              fields.put("email", contact.getEmail(1));
            }

            fieldsList.add(fields);
          }
        }

        // Group members go through the same rules, so a contact picked directly and again through
        // a group appears once for each occurrence.
        for (Group group: groups) {
          for (Contact contact : group.getContacts()) {
            if (contact.getFirstName() != null && contact.getFirstName().length() > 0) {
              HashMap<String, String> fields = new HashMap<>();
              fields.put("firstName", contact.getFirstName());

              if (contact.getPhone(2) != null) {
                fields.put("phone", contact.getPhone(2));
              } else {
                fields.put("phone", contact.getPhone(1));
              }

              if (contact.getLastName() != null && contact.getLastName().length() > 0) {
                fields.put("lastName", contact.getLastName());
              }

              if (contact.getEmail(1) != null && contact.getEmail(1).length() > 0) {
                fields.put("email", contact.getEmail(1));
              }

              fieldsList.add(fields);
            }
          }
        }

        List<JSONObject> payload = new ArrayList<>();
        for (HashMap<String, String> fields : fieldsList) {
          payload.add(new JSONObject(fields));
        }

        // The page is called back only when at least one contact passed the filter, and it
        // receives a JSON array of the field maps.
        if (fieldsList.size() > 0) {
          callbackEvent(new JSONArray(payload));
        }
      }
    }
  }

  private void userLocation() {
    // The location lookup likewise waits for the permission grant when it is not yet held.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_FINE_LOCATION);
    } else {
      locateUser();
    }
  }

  private void sendEmail(String url) {
    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

    email.putExtra(Intent.EXTRA_SUBJECT, "Subject");
    email.putExtra(Intent.EXTRA_TEXT, "Body");

    startActivity(Intent.createChooser(email, "Send email..."));
  }

  private void openTermsOfServicesInBrowser() {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
    // Opens the terms page in an external app and finishes the activity, so the next launch goes
    // through onCreate and setUrl again.
    browserIntent.setData(Uri.parse(Constants.BASE_URL + "/terms-of-service?fromNative=" + Constants.APP_KEYWORD_ID));
    startActivity(browserIntent);
    finish();
  }

  private void getUrlParameters(Uri url) {
    // Overwrites both stored values, passing null for any parameter the URI lacks.
    PersistDataManager.getInstance().setKvalue(url.getQueryParameter("k"));
    PersistDataManager.getInstance().setSvalue(url.getQueryParameter("s"));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_READ_CONTACT:

        // A denied or cancelled request, which gives an empty grantResults, leaves the pending
        // event without a callback.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          showContacts();
        }
        return;
      case PERMISSION_FINE_LOCATION:

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          locateUser();
        }
        return;
    }
  }

  private void locateUser() {
    // Each request creates a new LocationUtil with this activity as presenter, and that presenter
    // receives the fixes in onLocationChange.
    locationUtil = new LocationUtil(this, this);
    locationUtil.startLocation();
  }

  private String parsePhoneNumber(String url) {
    String smsPhone = url.split("\\?")[0].split("\\:")[1];
    return smsPhone;
  }

  private String parseSmsMessage(String url) {
    String smsMessage = url.split("\\?")[1].split("\\=")[1];
    return smsMessage;
  }

  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  };

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

    // Stops updates only if a location request was ever started.
    if (locationUtil != null) {
      locationUtil.stopLocation();
    }

    super.onDestroy();
  }
}

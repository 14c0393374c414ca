/*
 * Drives a screen that shows exchange rates and gates it behind a per-device account check against
 * a remote service. The flow is login() → LoginTask → onLoginSuccess, which stores the session in
 * SharedPreferences, starts two Timers and binds the account to the device. One timer reloads
 * rates every 15 s through RatesLoadTask, and the other polls AccountStatusTask every 30 min,
 * which can force logout(). The static prefs, prefsEditor and mainActivity are shared by every
 * instance and must be set by initPreferences or onAttach before most methods run, and isOnline
 * does network I/O, so it is called only from AsyncTask background methods.
 */
package com.galviria.rates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorsaFragment extends Fragment {
    /**
     * Static, so the endpoints are shared by every instance; they stay empty until setUrls runs
     * from onCreate, or lazily from isOnline when baseUrl is still empty.
     */
    private static String ratesUrl = "";
    private static String usersUrl = "";
    private static String setUserUrl = "";
    private static String validUserUrl = "";
    private static String expirationUrl = "";
    /**
     * Uses the default locale, and the same pattern both writes BORSA_LAST_UPDATED in
     * setLastUpdated and parses it back in initPreferences, so the two must keep matching.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM,yyyy HH:mm");
    /**
     * Despite its name, this timer runs AccountCheckTimerTask (the account-status poll), and
     * startExpirationTimer only creates it while it is null.
     */
    private Timer refreshTimer;
    /**
     * Runs RatesRefreshTimerTask every 15 s; startSessionCheck creates it only while null and
     * stopSessionCheck nulls it, so null means "rate polling is off".
     */
    private Timer sessionTimer;
    private Button refreshButton;
    private ListView ratesListView;
    /**
     * Backing list for the current RatesAdapter; loads replace it with a new list and a new
     * adapter rather than editing it in place.
     */
    private ArrayList<RateItem> rates = new ArrayList<>();
    /**
     * Ticker that refreshes the "last updated" label each second; null means no ticker is posted,
     * which is how onCreateView avoids starting a second one.
     */
    private Handler refreshHandler = null;
    /**
     * Created when the fragment object is constructed, so it posts to the main thread; timer
     * callbacks use it to start AsyncTasks from there.
     */
    private Handler mainHandler = new Handler();
    private boolean loadPending;
    /**
     * Stays null when nothing valid was stored, and updateLastUpdatedLabel then treats the age as
     * 0 seconds.
     */
    private Date lastUpdated;
    private LinearLayout contentLayout;
    private LinearLayout loginLayout;
    private AutoResizeTextView usernameTV;
    private String username = "";
    private AutoResizeTextView lastUpdatedLabel;
    /**
     * Cache and fetch helper built in initPreferences under the "BORSA" key; RatesLoadTask skips
     * the network fetch while it is null.
     */
    private RateCache serverApi;
    /**
     * Server expiry in yyyy-MM-dd form; empty means unknown, which makes setUserVisibleHint fetch
     * it instead of computing the reminder.
     */
    private String expirationDate = "";
    public static MainActivity mainActivity;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    /**
     * Read from BORSA_FREE with default 0; value 1 selects free mode, where the content shows
     * without login and the account check runs as "anonym".
     */
    private Integer freeUserFlag;
    /**
     * Set only by DeviceRegistrationTask when the server answers 1, after which registerDevice
     * sends nothing more for this instance.
     */
    private Boolean deviceRegistered = false;
    /**
     * Probe target for isOnline; its scheme depends on the SDK level chosen in setUrls.
     */
    private String baseUrl = "";
    /**
     * Becomes true only when initPreferences ran with an attached activity, so the repeated
     * guarded calls retry until one succeeds.
     */
    private boolean initialized = false;
    private String adminLogin = "admin";
    private String apiPassword = "//6eJXUDsLZeIK5Y";
    private View rootView;
    private boolean hiddenFlag = false;

    /**
     * Loads all preference-backed state; it does nothing while no activity is attached, so callers
     * can invoke it early and it will retry later.
     */
    private void initPreferences()
    {
        if(this.getActivity() != null)
        {
            mainActivity = (MainActivity) this.getActivity();
            CrashReporter crashReporter = new CrashReporter("borsaFragment");
            // Replaces the process-wide handler for uncaught exceptions, not just this fragment's,
            // each time this runs with an activity.
            Thread.setDefaultUncaughtExceptionHandler(crashReporter);
            prefs = this.getActivity().getSharedPreferences("IRAQ_DOLLAR_PREFS",Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            this.serverApi = new RateCache(mainActivity, "BORSA");
            String lastUpdatedString = prefs.getString("BORSA_LAST_UPDATED","");
            freeUserFlag = prefs.getInt("BORSA_FREE",0);
            // Marks the screen as not visible; setUserVisibleHint writes true when it is shown.
            prefsEditor.putBoolean("BORSA_IS_VISIBLE",false);
            prefsEditor.apply();
            try {
                // An empty or malformed stored string throws ParseException here and leaves
                // lastUpdated null.
                lastUpdated = this.dateFormat.parse(lastUpdatedString);
            } catch (ParseException e){}
            this.initialized = true;
        }
    }

    /**
     * Recovers the static activity reference if onAttach has not set it, then asks the activity to
     * load an ad; both steps are skipped while detached.
     */
    private void resolveActivity() {
        if (mainActivity == null && this.getActivity() != null) {
            mainActivity = (MainActivity) this.getActivity();
        }

        if (mainActivity != null){
            mainActivity.loadAd();
        }
    }

    private void setUrls()
    {
        // Both branches set the same service endpoints; only the connectivity probe URL differs,
        // using plain http below API 23 and https from 23 on.
        if(Build.VERSION.SDK_INT < 23)
        {
            ratesUrl = "https://service.example/clientarea/api_borsa.php";
            usersUrl = "https://service.example/clientarea/api_borsa_android_users.php";
            setUserUrl = "https://service.example/clientarea/set_borsa_android_user.php?update&";
            validUserUrl = "https://service.example/clientarea/borsa_android_user_valid.php";
            expirationUrl = "https://service.example/clientarea/get_exp_date.php?android&";
            baseUrl = "http://google.com";

        }else
        {
            ratesUrl = "https://service.example/clientarea/api_borsa.php";
            usersUrl = "https://service.example/clientarea/api_borsa_android_users.php";
            setUserUrl = "https://service.example/clientarea/set_borsa_android_user.php?update&";
            validUserUrl = "https://service.example/clientarea/borsa_android_user_valid.php";
            expirationUrl = "https://service.example/clientarea/get_exp_date.php?android&";
            baseUrl = "https://google.com";
        }
    }

    /**
     * Sends device facts once per instance after a username is known; the result arrives
     * asynchronously in DeviceRegistrationTask, which sets deviceRegistered.
     */
    private void registerDevice(){

        if(!deviceRegistered && username.length() > 0){
            String deviceType = android.os.Build.MANUFACTURER;
            String deviceModel = android.os.Build.MODEL;
            int  deviceOsVersion = android.os.Build.VERSION.SDK_INT;
            String appVersion = "";
            String userName = username;

            try {
                PackageManager pm;
                String packageName;

                // Prefers the cached static activity and falls back to getActivity(); if both are
                // null or the package is not found, appVersion stays empty.
                if (mainActivity != null) {
                    pm = mainActivity.getPackageManager();
                    packageName = mainActivity.getPackageName();
                    appVersion = pm.getPackageInfo(packageName, 0).versionName;
                } else if (getActivity() != null) {
                    mainActivity = (MainActivity) this.getActivity();
                    pm = mainActivity.getPackageManager();
                    packageName = mainActivity.getPackageName();
                    appVersion = pm.getPackageInfo(packageName, 0).versionName;
                }

            }catch (PackageManager.NameNotFoundException exception) { }

            // Manufacturer, model and the trimmed username are URL-encoded because they go into
            // the query string; on encoding failure the raw values are sent.
            try {
                deviceType = URLEncoder.encode(deviceType,"utf-8");
                deviceModel = URLEncoder.encode(deviceModel,"utf-8");
                userName = URLEncoder.encode(username.trim(),"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String params = "&device_type="+deviceType+"&device_model="+deviceModel+"&os_version="+deviceOsVersion+"&app_version="+appVersion;
            // setUserUrl already ends with "?update&", so the query continues directly; params
            // starts with "&" to join after the username value.
            String url = setUserUrl + "login="+ adminLogin + "&password=" + apiPassword + "&username=" + userName + params;
            DeviceRegistrationTask deviceRegistrationTask = new DeviceRegistrationTask();
            deviceRegistrationTask.execute(url);
        }
    }

    /**
     * Stops both timers so no account checks or rate reloads run while paused; onResume restarts
     * them.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if(refreshTimer != null)
        {
            this.stopRefreshTimer();
        }
        if(sessionTimer != null)
        {
            stopSessionCheck();
        }
    }

    /**
     * Restarts the work stopped by onPause, but only once the view exists (rootView) and prefs
     * were loaded.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(prefs != null && rootView != null)
        {
            freeUserFlag = prefs.getInt("BORSA_FREE",0);

            // Free mode shows content at once and polls the account as "anonym" without an
            // expiration fetch.
            if(freeUserFlag == 1)
            {
                contentLayout.setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.GONE);
                usernameTV.setText("Free User");

                startExpirationTimer("anonym");
            }else{
                // For an active session, the account poll restarts, and the expiry is refetched
                // with mode "yes" so ExpirationDateTask may show the near-expiry reminder.
                if (prefs.getString("BORSA_SESSION", "").equalsIgnoreCase("active")) {

                    startExpirationTimer(prefs.getString("BORSA_LOGIN", ""));

                    try {

                        String userName = URLEncoder.encode(prefs.getString("BORSA_LOGIN", "").trim(), "utf-8");
                        String url = expirationUrl + "username=" + userName;
                        ExpirationDateTask expirationDateTask = new ExpirationDateTask();
                        expirationDateTask.execute(url, "yes");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Rate polling resumes only when the session is active and the fragment has been
            // shown; startSessionCheck also guards on null, so this check keeps it idempotent.
            if(prefs.getString("BORSA_SESSION", "").equalsIgnoreCase("active") && visibleToUser && sessionTimer == null)
            {
                startSessionCheck();
            }
        }
    }

    /**
     * Spins the refresh button during a load; stopRefreshAnimation in RatesLoadTask.onPostExecute
     * ends it.
     */
    public void startRefreshAnimation()
    {
        Animation refreshAnimation = AnimationUtils.loadAnimation(mainActivity,R.anim.rotate);
        this.refreshButton.startAnimation(refreshAnimation);
    }

    /**
     * Builds the view and picks one of three states from prefs: free user, active session, or
     * logged out showing the login form. It then wires buttons, may register the device and starts
     * the label ticker and rate polling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView =  inflater.inflate(R.layout.borsa_layout,container,false);

        this.usernameTV = (AutoResizeTextView) rootView.findViewById(R.id.usernameTV);
        this.contentLayout = (LinearLayout) rootView.findViewById(R.id.contentLayout);
        this.loginLayout = (LinearLayout) rootView.findViewById(R.id.logInLayout);

        this.ratesListView = (ListView) rootView.findViewById(R.id.borsaListview);
        this.refreshButton = (Button) rootView.findViewById(R.id.borsa_refreshBt);

        lastUpdatedLabel = (AutoResizeTextView)rootView.findViewById(R.id.borsa_lastupdated_label);

        // onCreate normally initialized already; this retries in case the activity was not
        // attached then, and later calls are no-ops once initialized is true.
        if(!this.initialized)
        {
            this.initPreferences();
        }

        // List view header
        View header = inflater.inflate(R.layout.borsa_item_layout,null);
        // The first list row is a fixed header styled orange with white text; its image is hidden,
        // and askTv and bidTv get the two column titles.
        header.setBackgroundColor(this.getResources().getColor(R.color.orange));
        TextView item_name = (AutoResizeTextView) header.findViewById(R.id.nameTv);
        TextView item_buy_sell = (AutoResizeTextView) header.findViewById(R.id.askTv);
        TextView item_mid = (AutoResizeTextView) header.findViewById(R.id.bidTv);
        ImageView image = (ImageView) header.findViewById(R.id.image);
        image.setVisibility(View.GONE);
        item_name.setText("البورصة أو العملة");
        item_mid.setText("معروض");
        item_buy_sell.setText("مطلوب");
        item_mid.setTextColor(this.getResources().getColor(R.color.white));
        item_buy_sell.setTextColor(this.getResources().getColor(R.color.white));
        item_name.setTextColor(this.getResources().getColor(R.color.white));
        ratesListView.addHeaderView(header);
        // List view header end

        if(!this.initialized)
        {
            this.initPreferences();
        }

        // These branches use freeUserFlag and prefs directly, so they rely on initPreferences
        // having succeeded above.
        if(freeUserFlag == 1)
        {
            contentLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            usernameTV.setText("Free User");

            startExpirationTimer("anonym");
            mainActivity.addAlertsTab();
        }else if (prefs.getString("BORSA_SESSION","").equalsIgnoreCase("active")){

            String USER_NAME  =  prefs.getString("BORSA_LOGIN","");

            // An empty stored login keeps the current username rather than overwriting it with "".
            if(USER_NAME.length() != 0)
            {
                this.username = USER_NAME ;
            }

            usernameTV.setText(username);

            contentLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);

            startExpirationTimer(username);
            mainActivity.addAlertsTab();
            // Re-sends the push token for the stored login on every view creation while the
            // session is active.
            sendDeviceTokenIfLoggedIn();

        }else{

            contentLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
        }

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefreshClick();
            }
        });

        ImageButton facebookButton = (ImageButton) rootView.findViewById(R.id.fb_bt);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getResources().getString(R.string.fb_link);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(intent);
            }
        });

        final EditText loginEditText = (EditText) rootView.findViewById(R.id.loginEditText);
        // The last login stays in prefs after logout, so the field is prefilled with it; with
        // none, the hint shows instead.
        final String pref_login = prefs.getString("BORSA_LOGIN","");

        loginEditText.setHint("إسم المستخدم");
        if(pref_login == null || pref_login.length() <= 0)
        {
            loginEditText.setText("");
        }else{
            loginEditText.setText(pref_login);
        }

        final Button loginButton = (Button) rootView.findViewById(R.id.loginBt);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is sent untrimmed; login() does the trimming and the empty check.
                login(loginEditText.getText().toString());
                hideKeyboard(loginButton);
            }
        });

        // username is set only in the active-session branch above (or by an earlier login), so
        // free and logged-out states skip registration.
        if(username.length() > 0){
            registerDevice();
        }

        // The runnable reposts itself every 1000 ms until onDestroyView removes its callbacks and
        // nulls the handler, letting the next onCreateView start a fresh one.
        if(refreshHandler == null)
        {
            refreshHandler = new Handler();
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLastUpdatedLabel();
                    refreshHandler.postDelayed(this, 1000);
                }
            }, 1000);
        }

        if(prefs != null) {
            // Rate polling starts here only for an active session; free mode shows content but
            // does not start the 15 s reload from this method.
            if (prefs.getString("BORSA_SESSION", "").equalsIgnoreCase("active") && sessionTimer == null) {
                startSessionCheck();
            }
        }

        return rootView;
    }

    /**
     * Clears the self-reposting label ticker so it does not keep touching a destroyed view, and
     * nulls it so onCreateView can recreate it.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler = null;
    }

    /**
     * Turns the server array into RateItems with a sell and buy map per entry. A null or empty
     * array gives an empty list, while any missing or mistyped field gives null for the whole
     * batch, so callers must treat null and empty differently.
     */
    public ArrayList<RateItem> parseRates(JSONArray jdata)
    {

        ArrayList<RateItem> aryOutput = new ArrayList<>();

        if(jdata != null  && jdata.length() > 0)
        {
            try
            {
                for(int i = 0; i < jdata.length(); i++)
                {
                    JSONObject rateJson = jdata.getJSONObject(i);
                    RateItem rateItem = new RateItem();
                    HashMap<String,Double> buy;
                    HashMap<String,Double> sell;

                    sell = new HashMap<String,Double>();
                    buy = new HashMap<String,Double>();

                    rateItem.arabicName = rateJson.getString("ar");
                    // The value is discarded, but getString still throws when "ku" is absent, so
                    // the key is effectively required; the same holds for is_active below.
                    rateJson.getString("ku");
                    rateItem.englishName = rateJson.getString("en");
                    rateItem.isClosed = rateJson.getInt("is_closed");
                    rateJson.getInt("is_active");

                    JSONObject day_sell = rateJson.getJSONObject("sell");
                    JSONObject day_buy = rateJson.getJSONObject("buy");

                    // "prices.last" and "prices.previous" give the current and prior quotes, while
                    // the sell and buy objects give the day's open (o), close (c), high (h), low
                    // (l) and average (a).
                    JSONObject last_prices = rateJson.getJSONObject("prices").getJSONObject("last");
                    JSONObject previous_prices = rateJson.getJSONObject("prices").getJSONObject("previous");

                    sell.put("last", last_prices.getDouble("sell"));
                    sell.put("previous", previous_prices.getDouble("sell"));
                    sell.put("openPrice", day_sell.getDouble("o"));
                    sell.put("closePrice", day_sell.getDouble("c"));
                    sell.put("highest", day_sell.getDouble("h"));
                    sell.put("lowest", day_sell.getDouble("l"));
                    sell.put("average", day_sell.getDouble("a"));

                    buy.put("last", last_prices.getDouble("buy"));
                    buy.put("previous", previous_prices.getDouble("buy"));
                    buy.put("openPrice", day_buy.getDouble("o"));
                    buy.put("closePrice", day_buy.getDouble("c"));
                    buy.put("highest", day_buy.getDouble("h"));
                    buy.put("lowest", day_buy.getDouble("l"));
                    buy.put("average", day_buy.getDouble("a"));

                    rateItem.sellPrices = sell;
                    rateItem.buyPrices = buy;

                    aryOutput.add(rateItem);
                }
            }catch(JSONException je)
            {
                // Items parsed before the failure are dropped too, so one bad entry discards the
                // batch.
                aryOutput = null;
            }
        }
        return aryOutput;
    }

    /**
     * Fills the static activity reference as early as possible so other methods can use it before
     * onCreate.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    /**
     * Binds the account to this device: the uuid is always sent, and the stored push token is
     * added only when one exists. Fire-and-forget via SendTokenTask, whose reply is ignored.
     */
    public void sendUuidToken(String uuid, String mUsername){

        String deviceToken = prefs.getString("DEVICE_TOKEN","");

        try {

            String userName = URLEncoder.encode(mUsername.trim(),"utf-8");
            String params;

            if (deviceToken.length() != 0) {
                params = setUserUrl + "login="+ adminLogin + "&password=" + apiPassword + "&username="+userName+"&uuid="+uuid+"&device_token="+deviceToken;
            } else {
                params = setUserUrl + "login="+ adminLogin + "&password=" + apiPassword + "&username="+userName+"&uuid="+uuid;
            }
            SendTokenTask sendTokenTask = new SendTokenTask();
            sendTokenTask.execute(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Persists the time in dateFormat so initPreferences can restore it after restart, then
     * refreshes the label right away instead of waiting for the next tick.
     */
    public void setLastUpdated(Date date){
        this.lastUpdated = date;
        String ret = dateFormat.format(date);

        if(prefsEditor != null)
        {
            prefsEditor.putString("BORSA_LAST_UPDATED",ret);
            prefsEditor.apply();
        }
        updateLastUpdatedLabel();
    }

    /**
     * Blocking check, so it must run off the main thread; every caller is a doInBackground. It
     * returns true only when the active network is connected and the probe URL answers HTTP 200.
     */
    public boolean isOnline() {
        boolean result = false;

        // An empty baseUrl means setUrls has not run yet, so the endpoints are filled lazily here.
        if(this.baseUrl.length() == 0)
        {
            this.setUrls();
        }

        // Without an activity there is no ConnectivityManager, so the result stays false.
        if(mainActivity != null) {

            ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(mainActivity.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {

                try {
                    URL url = new URL(this.baseUrl);
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    // Only the connect phase is bounded, at 3 s; any IOException, including a
                    // timeout, leaves the result false.
                    urlc.setConnectTimeout(3000);
                    urlc.connect();
                    if (urlc.getResponseCode() == 200) {
                        result = true;
                    }
                    urlc.disconnect();
                } catch (IOException e) {
                }

            }
        }

        return result;
    }

    /**
     * Uses the given view's window token to close the soft keyboard; nothing happens while
     * detached.
     */
    public void hideKeyboard(View v){

        if(this.getActivity() != null)
        {
            InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Rejects blank input with a toast; otherwise it starts LoginTask with the encoded lookup URL
     * as params[0] and the trimmed raw name as params[1], which becomes the username on success.
     */
    public void login(String loginName){

        if(loginName.trim().length() == 0){

            Toast toast = Toast.makeText(mainActivity,"نرجو  إدخال رقم الهاتف أو اسم المستخدم لتسجيل الدخول أو إنشاء حساب جديد", Toast.LENGTH_LONG);
            toast.show();

        }else{
            try {

                String user = URLEncoder.encode(loginName.trim(),"utf-8");
                String url = usersUrl + "?username=" + user;
                LoginTask loginTask = new LoginTask();
                loginTask.execute(url,loginName.trim());

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One-button dialog; the empty listener only lets the button close it. Skipped when detached,
     * because the builder needs an activity.
     */
    public void showDialog(String title,String message){

        if(this.getActivity() != null)
        {
            AlertDialog msg = new AlertDialog.Builder(this.getActivity()).create();
            msg.setTitle(title);
            msg.setMessage(message);
            msg.setButton("تم", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            msg.show();
        }
    }

    /**
     * Ends the session locally: shows the login form, marks BORSA_SESSION inactive, clears the
     * stored expiry and stops both timers. Precondition: refreshTimer is non-null, since
     * stopRefreshTimer does not check. BORSA_LOGIN is kept for the login field.
     */
    public void logout()
    {
        contentLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);

        prefsEditor.putString("BORSA_SESSION","inactive");
        prefsEditor.putString("BORSA_EXPIRATION_DATE", "");
        prefsEditor.apply();

        usernameTV.setText("");
        this.stopRefreshTimer();
        this.stopSessionCheck();
        mainActivity.removeAlertsTab();
    }

    /**
     * setUrls runs before initPreferences so the endpoints exist before any task can be started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        this.setUrls();

        if(!this.initialized)
        {
            this.initPreferences();
        }
    }

    /**
     * Order matters: expirationDate was set by LoginTask's background step just before, so it is
     * stored here alongside the login and the active session flag.
     */
    public void onLoginSuccess(String mUsername){
        this.contentLayout.setVisibility(View.VISIBLE);
        this.loginLayout.setVisibility(View.GONE);

        prefsEditor.putString("BORSA_LOGIN",mUsername);
        prefsEditor.putString("BORSA_SESSION","active");
        prefsEditor.putString("BORSA_EXPIRATION_DATE",expirationDate);

        prefsEditor.apply();

        usernameTV.setText(mUsername);
        this.username = mUsername;
        this.startExpirationTimer(mUsername);
        this.startSessionCheck();
        mainActivity.addAlertsTab();
        // registerDevice needs the username assigned above; with an empty username it would send
        // nothing.
        this.registerDevice();
    }

    /**
     * Fallback used when a live load fails; it shows the last cached array only when it parses
     * into at least one item and otherwise leaves the list as it was.
     */
    public void loadCachedRates()
    {
        if(prefs == null)
        {
            return;
        }
        JSONArray serverJSONData = this.serverApi.readJsonArray(prefs.getString("BORSA",""));

        if(serverJSONData != null)
        {
            ArrayList<RateItem> tempRates = this.parseRates(serverJSONData);
            if(tempRates != null && tempRates.size() > 0)
            {
                this.rates = tempRates;
                ratesListView.setAdapter(new RatesAdapter(this,this.rates));
            }
        }
    }

    /**
     * Checks the account with the server off the main thread and returns a string map. "error"
     * selects a dialog (title, message) or success (username, created, duration) in onPostExecute.
     */
    private class LoginTask extends AsyncTask<String,Void,HashMap<String,String>>
    {
        /**
         * Name as returned by the server, used for the token calls; the map's "username" instead
         * takes params[1], the name the user typed.
         */
        String username;
        @Override
        protected HashMap<String,String> doInBackground(String... params)
        {

            HashMap<String,String> result = new HashMap<String,String>();
            // Offline yields an error map directly, so the connection-problem dialog shows without
            // any request.
            if(isOnline())
            {
                JSONObject serverData = serverApi.fetchJsonObjectRaw(params[0]);

                try {
                    // result=false means either a known name with a wrong password (exist=true) or
                    // an unknown name; both are reported as errors.
                    if(!serverData.getBoolean("result"))
                    {
                        result.put("error","true");
                        result.put("created", "false");
                        if(serverData.getBoolean("exist"))
                        {
                            result.put("title", "خطأ");
                            result.put("message", "كلمة السر خاطئة.");
                        }
                        else
                        {
                            result.put("title", "خطأ");
                            result.put("message", "اسم المستخدم غير موجود. نرجو إعادة التثبت.");
                        }
                    } else {
                        username = serverData.getString("username");
                        String deviceToken = prefs.getString("DEVICE_TOKEN","");
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // The server date is parsed as yyyy-MM-dd at local midnight, so an account
                        // expiring today is already rejected once that midnight has passed.
                        Date expirationDate = dateFormat.parse(serverData.getString("date_expiration"));
                        Date today = new Date();

                        if(today.after(expirationDate) || (serverData.getInt("activated") != 1)){
                            result.put("error","true");
                            result.put("title","خطأ");
                            result.put("message", "هذا الحساب غير مفعل حاليا.");
                        } else {
                            String status = serverData.getString("uuid");
                            String localUUID = prefs.getString("UUID","");

                            // An empty server uuid means no device is bound yet, so this device's
                            // ANDROID_ID becomes the value sent for binding.
                            if (status.length() == 0) {
                                localUUID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            }

                            // For an unbound account the login succeeds and sendUuidToken claims
                            // it; a bound one succeeds only when the stored UUID matches
                            // case-insensitively, otherwise it is an error.
                            if(status.length() == 0){
                                result.put("error", "false");
                                result.put("username", params[1]);

                                sendUuidToken(localUUID, username);
                                BorsaFragment.this.expirationDate = serverData.getString("date_expiration");
                            } else if(!localUUID.equalsIgnoreCase(status)) {

                                result.put("error", "true");
                                result.put("title", "خطأ");
                                result.put("message", "تم تسجيل الدخول سابقا من هذا الحساب على جهاز مختلف. كل حساب يمكن أن يرتبط بجهاز واحد فقط.");
                            } else {
                                result.put("error","false");
                                result.put("username",params[1]);
                                // Pushes the local token when the server has none or a different
                                // one; sendDeviceToken sends nothing if the local token is empty
                                // as well.
                                if (serverData.getString("device_token").length() == 0 || !serverData.getString("device_token").equals(deviceToken)) {
                                    sendDeviceToken(username);
                                } else {
                                    // When both sides already match, storing the server value
                                    // again keeps DEVICE_TOKEN unchanged.
                                    prefsEditor.putString("DEVICE_TOKEN",serverData.getString("device_token"));
                                    prefsEditor.apply();
                                }
                                BorsaFragment.this.expirationDate = serverData.getString("date_expiration");
                            }
                        }
                        // "created" is set even when a branch above wrote an error, but
                        // onPostExecute reads it only when error is false.
                        if(serverData.getBoolean("created"))
                        {
                            result.put("created","true");
                            result.put("duration",serverData.getString("duration"));
                        }
                        else
                        {
                            result.put("created","false");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            else
            {
                result.put("error","true");
                result.put("title", "خطأ");
                result.put("message", "مشكلة في اتصال الانترنت بالسرفر.");
            }
            return result;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(HashMap<String,String> result) {

            // An empty map, for example after a JSONException before any put, is ignored without
            // feedback.
            if(result != null && !result.isEmpty())
            {
                if(result.get("error").equalsIgnoreCase("true"))
                {
                    showDialog(result.get("title"),result.get("message"));
                }
                else{
                    // Both branches complete the login; a new account also gets a toast showing
                    // its duration in days.
                    if(result.get("created").equalsIgnoreCase("true")){
                        onLoginSuccess(result.get("username"));
                        String toastText = " تم إنشاء الحساب " + result.get("username") + " مفعّل لمدة " + result.get("duration") + " يوم ";
                        Toast toast = Toast.makeText(mainActivity,toastText, Toast.LENGTH_LONG);
                        toast.show();
                    }else{
                        onLoginSuccess(result.get("username"));
                    }
                }
            }
        }
    }

    /**
     * Loads rates off the main thread and reports three results: a parsed list, null for a failed
     * fetch or parse, or a one-item sentinel named "no connexion" when offline.
     */
    private class RatesLoadTask extends AsyncTask<String,Void,ArrayList<RateItem>>
    {
        @Override
        protected ArrayList<RateItem> doInBackground(String... params)
        {
            // Raises the priority of the pool thread running this load.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            ArrayList<RateItem> result = new ArrayList<RateItem>();
            if(isOnline())
            {
                JSONArray serverJSONData = null;
                ArrayList<RateItem> tempRates = null;

                if(serverApi != null)
                {
                    serverJSONData = serverApi.fetchJsonArray(ratesUrl);
                }

                if(serverJSONData != null)
                {
                    tempRates = parseRates(serverJSONData);
                }

                result = tempRates;
            }
            else
            {
                // The sentinel travels through the normal return path and is recognised in
                // onPostExecute by its name.
                RateItem noConnexionItem = new RateItem();
                noConnexionItem.setName("no connexion");
                result.add(noConnexionItem);
            }

            return result;
        }

        @Override
        protected void onPreExecute()
        {
            startRefreshAnimation();
        }
        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(ArrayList<RateItem> result) {
            // The spinner stops on every result, including null, before any branch.
            stopRefreshAnimation();
            if(result != null)
            {
                if(result.size() > 0)
                {
                    // An offline result gives a toast and keeps the current list and timestamp
                    // untouched.
                    if(result.size() == 1 && result.get(0).getName().equalsIgnoreCase("no connexion"))
                    {
                        if(mainActivity != null)
                        {
                            Toast toast = Toast.makeText(mainActivity, "عذرا لا يوجد إتصال بالأنترنات.", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    // Any real data replaces the list and stamps lastUpdated with now; an empty
                    // list (server sent []) updates nothing.
                    if(result.size() > 1 || !result.get(0).getName().equalsIgnoreCase("no connexion"))
                    {
                        // Clears the old instance, which the old adapter still holds, before
                        // switching to the new list with a fresh adapter.
                        rates.clear();
                        rates = result;
                        if(ratesListView != null)
                        {
                            ratesListView.setAdapter(new RatesAdapter(BorsaFragment.this,rates));
                        }
                        setLastUpdated(new Date());
                    }
                }
            }
            else
            {
                if(mainActivity != null)
                {
                    Toast toast = Toast.makeText(mainActivity, "عذرا، توجد مشكلة في تحديث البيانات، نرجو إعادة المحاولة لاحقا أو الاتصال بنا عبر صفحة الفيسبوك أو الإيميل.", Toast.LENGTH_SHORT);
                    toast.show();
                }
                // After a failed fetch, the cached copy from prefs "BORSA" is shown instead, if it
                // parses.
                loadCachedRates();
            }
        }
    }

    /**
     * Posts the registration URL and reads the reply's first line as an integer; only 1 marks the
     * device as registered. Offline, an unreadable reply or a non-number leaves the result at 0.
     */
    private class DeviceRegistrationTask extends AsyncTask<String,Void,Integer>
    {
        @Override
        protected Integer doInBackground(String... serverUrl)
        {
            Integer result = 0;

            if(isOnline())
            {
                HttpClient client = null;
                HttpPost request = null;
                HttpResponse response = null;
                InputStream serverData = null;

                try {
                    client = new DefaultHttpClient();
                    request = new HttpPost(serverUrl[0]);
                    response = client.execute(request);
                    serverData = response.getEntity().getContent();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }



                try {
                    // ISO-8859-1 is enough here because only a number is expected; a null stream
                    // or bad line throws into the silent catch and keeps 0.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(serverData,"iso-8859-1"),8);
                    String line = null;

                    line = reader.readLine();
                    result = Integer.parseInt(line);

                } catch (Exception e) {
                }
                client.getConnectionManager().shutdown();
            }

            return result;
        }
        @Override
        protected void onPreExecute()
        {
        }
        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(Integer result) {
            // Other replies leave deviceRegistered false, so the next registerDevice call tries
            // again.
            if(result == 1)
            {
                deviceRegistered = true;
            }
        }


    }

    /**
     * Polls the account with the username and ANDROID_ID and maps the integer reply to an action
     * in onPostExecute. 10 and 3 log out, 2 also clears free mode, and 0 (offline, no session, or
     * unreadable reply) does nothing.
     */
    private class AccountStatusTask extends AsyncTask<String,Void,Integer>
    {
        @Override
        protected Integer doInBackground(String... params)
        {
            String userName = params[0];
            boolean is_logged_in = false;
            Integer result = 0;

            if(isOnline())
            {
                if(prefs != null)
                {
                    is_logged_in = prefs.getString("BORSA_SESSION","").equalsIgnoreCase("active");
                }
                // The request is made only in free mode or with an active session; otherwise the
                // result stays 0.
                if(freeUserFlag == 1 || is_logged_in)
                {
                    HttpClient client = null;
                    HttpPost request = null;
                    HttpResponse response = null;
                    InputStream serverData = null;

                    try {
                        // The device id sent here is compared by the server with the bound uuid,
                        // which is how code 3 (bound to another device) arises.
                        String uuid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        username = username.trim();
                        userName = URLEncoder.encode(userName,"utf-8");
                        String params_url = validUserUrl+"?username="+userName+"&uuid="+uuid;
                        request = new HttpPost(params_url);
                        client = new DefaultHttpClient();
                        response = client.execute(request);
                        serverData = response.getEntity().getContent();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }



                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(serverData,"iso-8859-1"),8);
                        String line = null;
                        line = reader.readLine();
                        // Expects a bare integer on the first line; anything else keeps 0, which
                        // is treated as no change.
                        result = Integer.parseInt(line);
                    } catch (Exception e) {
                    }
                    if(client != null)
                    {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

             // Code 10 means the account is no longer active: a toast, then logout.
             if(result == 10)
             {
                 if(mainActivity != null)
                 {
                     Toast toast = Toast.makeText(mainActivity, "عذرا حسابك لم يعد مفعل.", Toast.LENGTH_SHORT);
                     toast.show();
                 }
                 logout();
             }

            // Code 2 ends free mode: BORSA_FREE is stored as 0 so onResume and onCreateView show
            // the login form next time, then it logs out.
            if(result == 2)
            {
                freeUserFlag = 0;
                if(prefsEditor != null)
                {
                    prefsEditor.putInt("BORSA_FREE",freeUserFlag);
                    prefsEditor.apply();
                }
                if(mainActivity != null)
                {
                    Toast toast = Toast.makeText(mainActivity, "عذرا حسابك لم يعد مفعل.", Toast.LENGTH_SHORT);
                    toast.show();
                }

                logout();
            }

            // Code 3 means the account is bound to another device; the user is logged out with
            // that message.
            if(result == 3)
            {
                if(mainActivity != null)
                {
                    Toast toast = Toast.makeText(mainActivity, "هذا الحساب مرتبط بجهاز آخر.", Toast.LENGTH_SHORT);
                    toast.show();
                }
                logout();
            }
        }
    }

    /**
     * Posts a token or uuid update and reads the whole reply as text; the text is returned but
     * onPostExecute does nothing with it, so failures are silent.
     */
    private class SendTokenTask extends AsyncTask<String,Void,String>
    {
        @Override
        protected String doInBackground(String... serverUrl)
        {
            String serverLine = null;

            if(isOnline())
            {
                HttpClient client = null;
                HttpPost request = null;
                HttpResponse response = null;
                InputStream serverData = null;


                try {
                    client = new DefaultHttpClient();
                    request = new HttpPost(serverUrl[0]);
                    response = client.execute(request);
                    serverData = response.getEntity().getContent();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }



                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(serverData,"iso-8859-1"),8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    serverData.close();
                    serverLine = sb.toString();

                } catch (Exception e) {
                }
                client.getConnectionManager().shutdown();
            }

            return serverLine;
        }
        @Override
        protected void onPreExecute()
        {
        }
        @Override
        protected void onProgressUpdate(Void... values) {}

        /**
         * Intentionally empty: the caller does not wait on the outcome.
         */
        @Override
        protected void onPostExecute(String result) {


        }


    }

    /**
     * Fetches the expiry date for a username (params[0] is the URL, params[1] the mode). A
     * non-empty result is stored in the field and prefs, and mode "yes" may show a near-expiry
     * reminder.
     */
    private class ExpirationDateTask extends AsyncTask<String,Void,String>
    {
        String mode;
        @Override
        protected String doInBackground(String... params) {

            String result = "";
            // Mode is kept in a field so onPostExecute, on the main thread, can read it.
            mode = params[1];

            if(isOnline())
            {
                final JSONObject serverData = serverApi.fetchJsonObjectRaw(params[0]);

                try {
                    // result=false or a missing key leaves "", which onPostExecute skips so the
                    // stored expiry is not overwritten.
                    if(serverData.getBoolean("result"))
                    {
                        result = serverData.getString("date_expiration");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            return result;
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(String result) {

            if(result != null && result.length() > 0)
            {
                expirationDate = result;
                prefsEditor.putString("BORSA_EXPIRATION_DATE",expirationDate);
                prefsEditor.apply();

                // onResume passes "yes", so the reminder is considered there each time the screen
                // resumes with an active session.
                if(mode.equalsIgnoreCase("yes"))
                {
                    try {
                        Date today = new Date();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date expiration = dateFormat.parse(expirationDate);

                        // Days left, rounded up: expiry at midnight 2.5 days ahead gives 2.5 → 3.
                        // With the expiry at today's midnight and now in the afternoon, −0.6
                        // rounds to 0, still inside the 0–5 window.
                        int days = (int) Math.ceil((expiration.getTime() - today.getTime())/(1000f * 60 * 60 * 24));

                        // The reminder covers 0 to 5 days; day counts 1 and 2 get their own
                        // singular and dual wording, and the rest use the plural form with the
                        // number.
                        if (days <= 5 && days >= 0) {
                            String message;

                            if (days == 1) {
                                message = "تنتهي مدة إشتراكك يوم " + expirationDate + " متبقي فقط يوم واحد قبل توقف الخدمة";
                            } else if (days == 2){
                                message = "تنتهي مدة إشتراكك يوم " + expirationDate + " متبقي فقط يومان قبل توقف الخدمة";
                            } else {
                                message = "تنتهي مدة إشتراكك يوم " + expirationDate + " متبقي فقط " + days + " أيام قبل توقف الخدمة";
                            }
                            // The dialog shows only when all three other screens' visibility flags
                            // are stored as false; a missing key counts as visible and suppresses
                            // it.
                            if(!prefs.getBoolean("MARKET_IS_VISIBLE", true) && !prefs.getBoolean("CURRENCY_IS_VISIBLE", true) && !prefs.getBoolean("NEWS_IS_VISIBLE", true)) {
                                showDialog("تنبيه إقتراب نهاية الإشتراك",message);
                            }
                        }
                    } catch (ParseException e) {

                    }
                }

            }
        }
    }

    /**
     * Runs on the Timer thread, so it hands off to mainHandler and starts RatesLoadTask from the
     * main thread.
     */
    private class RatesRefreshTimerTask extends TimerTask {

        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    RatesLoadTask loadTask = new RatesLoadTask();
                    // The thread-pool executor lets this load run alongside other tasks started
                    // with plain execute().
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            });
        }
    }


    /**
     * Sends the stored push token for the given user; it does nothing when no token is stored.
     */
    public void sendDeviceToken(String mUsername){

        String deviceToken = prefs.getString("DEVICE_TOKEN","");

        try {
            String userName = URLEncoder.encode(mUsername.trim(),"utf-8");

            if (deviceToken.length() != 0) {
                String url = setUserUrl + "login="+ adminLogin + "&password=" + apiPassword + "&username="+userName+"&device_token="+deviceToken;
                SendTokenTask sendTokenTask = new SendTokenTask();

                sendTokenTask.execute(url);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    /**
     * The first run starts at once (delay 0), then repeats every 15000 ms = 15 s.
     */
    public void startSessionCheck()
    {
        if(sessionTimer == null)
        {
            sessionTimer = new Timer();
            sessionTimer.schedule(new RatesRefreshTimerTask(),0,15000);
        }
    }

    /**
     * The first check runs at once, then every 1800000 ms = 30 min; while a timer exists, later
     * calls keep it and ignore the new username.
     */
    public void startExpirationTimer(String username)
    {
        if(refreshTimer == null)
        {
            refreshTimer =  new Timer();
            refreshTimer.schedule(new AccountCheckTimerTask(username),0,1800000);
        }

    }

    public void stopRefreshAnimation()
    {
        this.refreshButton.clearAnimation();
    }

    /**
     * cancel stops future runs and purge drops them from the queue; nulling lets startSessionCheck
     * create a new timer.
     */
    public void stopSessionCheck(){

        if(sessionTimer != null)
        {
            sessionTimer.cancel();
            sessionTimer.purge();
            sessionTimer = null;
        }
    }

    /**
     * Precondition: refreshTimer must be non-null; onPause checks this before calling.
     */
    public void stopRefreshTimer(){
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    /**
     * Each tick starts one AccountStatusTask for the username fixed at construction.
     */
    class AccountCheckTimerTask extends TimerTask{
        String username;
        public AccountCheckTimerTask(String user){
            // Any case variant of "anonym" is stored in lowercase; other names pass through
            // unchanged.
            if(user.equalsIgnoreCase("anonym"))
            {
                this.username = "anonym";
            }else
            {
                this.username = user;
            }
        }

        @Override
        public void run() {

            AccountStatusTask checkTask = new AccountStatusTask();
            checkTask.execute(username);
        }
    }

    /**
     * Once set to true by setUserVisibleHint it is never reset to false here; onResume uses it to
     * decide whether to restart rate polling.
     */
    private boolean visibleToUser = false;

    /**
     * Called by a pager when the fragment becomes visible or hidden, possibly before onCreate,
     * hence the initPreferences attempt. Only the visible case does work: it refreshes free mode,
     * handles the expiry reminder or fetch, and marks BORSA_IS_VISIBLE.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if(!this.initialized)
        {
            this.initPreferences();
        }

        if (isVisibleToUser) {

            resolveActivity();

            if (prefs != null) {
                freeUserFlag = prefs.getInt("BORSA_FREE", 0);
            }

            if (!this.visibleToUser) {
                this.visibleToUser = true;
            }

            if (prefs != null && prefs.getString("BORSA_SESSION", "").equalsIgnoreCase("active")) {

                // With a known expiry, the reminder is computed locally with the same ceil-of-days
                // rule and 0–5 window as ExpirationDateTask; otherwise the date is fetched.
                if (expirationDate.length() > 0) {

                    try {
                        Date today = new Date();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date expiration = dateFormat.parse(expirationDate);

                        // Example: 4.2 days remaining rounds up to 5, which still triggers the
                        // reminder; 5.1 rounds to 6, which does not.
                        int days = (int) Math.ceil((expiration.getTime() - today.getTime())/(1000f * 60 * 60 * 24));

                        if (days <= 5 && days >= 0) {
                            String message;

                            if (days == 1) {
                                message = "تنتهي مدة إشتراكك يوم " + expirationDate + " متبقي فقط يوم واحد قبل توقف الخدمة";
                            } else if (days == 2){
                                message = "تنتهي مدة إشتراكك يوم " + expirationDate + " متبقي فقط يومان قبل توقف الخدمة";
                            } else {
                                message = "تنتهي مدة إشتراكك يوم " + expirationDate + " متبقي فقط " + days + " أيام قبل توقف الخدمة";
                            }
                            if(!prefs.getBoolean("MARKET_IS_VISIBLE", true) && !prefs.getBoolean("CURRENCY_IS_VISIBLE", true) && !prefs.getBoolean("NEWS_IS_VISIBLE", true)) {
                                showDialog("تنبيه إقتراب نهاية الإشتراك",message);
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {

                    ExpirationDateTask expirationDateTask = new ExpirationDateTask();

                    try {
                        String userName = URLEncoder.encode(prefs.getString("BORSA_LOGIN", "").trim(),"utf-8");
                        String url = expirationUrl + "username=" + userName;
                        // The second argument becomes the task's mode; the reminder branch there
                        // runs only when it equals "yes" ignoring case.
                        expirationDateTask.execute(url, userName);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            // This flag is what the other screens read, as their own *_IS_VISIBLE checks, to
            // decide whether to show dialogs.
            if(prefsEditor != null)
            {
                prefsEditor.putBoolean("BORSA_IS_VISIBLE",true);
                prefsEditor.apply();
            }

        }
    }

    /**
     * Called by the 1 s ticker and by setLastUpdated; it formats the age of lastUpdated as
     * seconds, minutes, or an absolute date after two hours, and does nothing before the view
     * exists.
     */
    public void updateLastUpdatedLabel(){
        if (this.lastUpdatedLabel != null){
            Date currentTime = new Date();
            long diffInSeconds = 0;
            if (this.lastUpdated != null) {
                long diff = currentTime.getTime() - this.lastUpdated.getTime();
                diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            }
            // Integer division: 5400 s gives 90 minutes and 1 hour, so up to 7199 s the label
            // stays in minutes.
            long minutes = diffInSeconds / 60;
            long hours = diffInSeconds / 3600;

            // hours > 1 means at least 7200 s; lastUpdated is non-null here, because a null date
            // keeps the age at 0.
            if (hours > 1){
                String ret = new SimpleDateFormat("dd MMM,yyyy HH:mm", new Locale("ar")).format(this.lastUpdated);
                this.lastUpdatedLabel.setText("آخر تحديث منذ:   " + ret);
            } else if (minutes < 1) {
                // Under a minute: over 10 s uses one plural form (45 → "45 ثانية"), exactly 1 s
                // the singular, and 0 or 2–10 s another form, which also covers a null
                // lastUpdated.
                if (diffInSeconds > 10) {
                    this.lastUpdatedLabel.setText("آخر تحديث منذ:   " + diffInSeconds + " ثانية");
                } else if (diffInSeconds == 1) {
                    this.lastUpdatedLabel.setText("آخر تحديث منذ ثانية");
                } else {
                    this.lastUpdatedLabel.setText("آخر تحديث منذ:   " + diffInSeconds + " ثواني");
                }
            } else if (minutes <= 10) {
                // From 1 to 10 minutes: exactly 1 uses the singular and 2–10 the plural form, for
                // example 600 s → 10.
                if (minutes == 1) {
                    this.lastUpdatedLabel.setText("آخر تحديث منذ دقيقة");
                } else {
                    this.lastUpdatedLabel.setText("آخر تحديث منذ:   " + minutes + " دقائق");
                }
            } else {
                // From 11 minutes up to 119 minutes, for example 90, the count uses the form for
                // numbers from 11 up.
                this.lastUpdatedLabel.setText("آخر تحديث منذ:   " + minutes + " دقيقة");
            }
        }
    }

    /**
     * Records only the transition to hidden; showing the fragment again leaves hiddenFlag true.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden){
            this.hiddenFlag = hidden;
        }
    }

    /**
     * Sends the stored push token only for an active session with a non-empty stored login;
     * sendDeviceToken then also needs a stored token.
     */
    public void sendDeviceTokenIfLoggedIn() {
        if (prefs.getString("BORSA_SESSION","").equalsIgnoreCase("active")) {
            String mUsername = prefs.getString("BORSA_LOGIN", "");
            if (mUsername.length() != 0){
                sendDeviceToken(mUsername);
            }
        }
    }

    /**
     * Manual refresh; the empty string argument is not read by RatesLoadTask, which always uses
     * ratesUrl.
     */
    public void onRefreshClick(){
        RatesLoadTask loadTask = new RatesLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
    }
}

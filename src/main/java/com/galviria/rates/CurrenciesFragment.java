package com.galviria.rates;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows currency rates fetched from the API. Displays last update time and provides a refresh button.
 */
public class CurrenciesFragment extends Fragment {

    private MainActivity activity;
    private static String apiUrl = "";
    private static float multiplier = 1f; // used to display value as  : 1 XXX = multiplier * value

    private View rootView;
    private AutoResizeTextView lastUpdatedLabel;
    private Button refreshButton;
    private Date lastUpdated;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM,yyyy HH:mm");

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private ArrayList<CurrencyItem> currencies = new ArrayList<CurrencyItem>();
    private ListView listView;
    private JSONObject fullNames = null;
    private String checkUrl = "";
    private boolean initialized = false;
    private Handler lastupdatedHandler;
    private Handler updateRatesHandler;

    private void initPrefs() {

        if (getActivity() != null) {

            activity = (MainActivity) getActivity();

            // Replaces the handler for the whole process, not just this fragment, each time prefs
            // are initialised.
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter("curreciesFragment"));

            prefs = getActivity().getSharedPreferences("IRAQ_DOLLAR_PREFS", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            // Visibility starts false on every init; setUserVisibleHint() turns it true only when the
            // fragment becomes visible.
            prefsEditor.putBoolean("CURRENCY_IS_VISIBLE", false);
            prefsEditor.apply();

            String lastupdatedStr = prefs.getString("CURRENCY_LAST_UPDATED", "");
            try {
                lastUpdated = dateFormat.parse(lastupdatedStr);
            } catch (ParseException e) {

            }
            // Set even when the stored date fails to parse, so a missing or malformed
            // CURRENCY_LAST_UPDATED leaves lastUpdated null and the label then reads as 0 seconds
            // ago.
            initialized = true;
        }
    }

    private void notifyActivity() {

        if (activity == null && getActivity() != null) {
            activity = (MainActivity) getActivity();
        }

        if (activity != null) {
            activity.loadAd();
        }
    }

    private void selectUrls() {
        /**
         * The app prior to Android 6 (API=23) will use http, and above https
         */
        if (Build.VERSION.SDK_INT < 23) {
            apiUrl = "http://rates-api.example/clientarea/api_world_exchange.php";
            checkUrl = "http://google.com";
        } else {
            apiUrl = "https://rates-api.example/clientarea/api_world_exchange.php";
            checkUrl = "https://google.com";
        }

    }

    // star rotate animation to tell the user that the list is begin updated
    public void startRefreshAnimation() {
        Animation myRotation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        refreshButton.startAnimation(myRotation);
    }

    // inflates the layout, loads the rates and starts the periodic timers
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.currency_layout, container, false);

        listView = (ListView) rootView.findViewById(R.id.currencyListview);
        refreshButton = (Button) rootView.findViewById(R.id.currency_refreshBt);
        lastUpdatedLabel = (AutoResizeTextView) rootView.findViewById(R.id.currency_lastupdated_label);

        if (!initialized) {
            initPrefs();
        }




        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               refreshRates();
            }});

        // Runs after initPrefs so activity is set; with no activity the builder stays empty,
        // parsing fails and fullNames is null, so rows get no names.
        fullNames = loadFullNames(); // load full names internally once on the creation of the fragment

        refreshRates();

        //  set the  handler runnable to run once a second to update last updated message

        lastupdatedHandler = new Handler();
        final int delay = 1000; // 1000 milliseconds == 1 second
        // Reposts itself every second until the view is destroyed.
        lastupdatedHandler.postDelayed(new Runnable() {
            public void run() {
                updateLastUpdatedLabel();
                lastupdatedHandler.postDelayed(this, delay);
            }
        }, delay);

        // set the handler runnable to auto update data each 5 minutes
        updateRatesHandler = new Handler();
        final int updatedelay = 5 * 60 * 1000; // 5 minutes
        // Refreshes every 5 minutes (300000 ms); each call also reloads the cache and starts a new
        // task.
        updateRatesHandler.postDelayed(new Runnable() {
            public void run() {
                refreshRates();
                updateRatesHandler.postDelayed(this, updatedelay);
            }
        }, updatedelay);

        return rootView;
    }

    // the view's timers end with it; the next view starts its own
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lastupdatedHandler.removeCallbacksAndMessages(null);
        updateRatesHandler.removeCallbacksAndMessages(null);
    }


    // populate currencies arraylist using items read from json array
    public ArrayList<CurrencyItem> parseCurrencies(JSONArray result) {
        ArrayList<CurrencyItem> trends = new ArrayList<>();

        if (result != null && result.length() > 0) {
            CurrencyItem currency;
            try {
                for (int i = 0; i < result.length(); i++) {
                    // get each json item
                    JSONObject obj = result.getJSONObject(i);
                    currency = new CurrencyItem();
                    try {
                        if (obj.get("from") instanceof String) {
                            String fromcode = obj.getString("from");
                            currency.setFromCode(fromcode);

                            // Names are looked up by the uppercased code, so "usd" gets the name of
                            // "USD".
                            String fromKey = fromcode.toUpperCase();
                            if (fullNames != null && fullNames.has(fromKey) && fullNames.get(fromKey) instanceof String) {
                                currency.setFromName(fullNames.getString(fromKey));
                            }
                        }
                        if (obj.get("to") instanceof String) {
                            String tocode = obj.getString("to");
                            currency.setToCode(tocode);
                            String toKey = tocode.toUpperCase();
                            if (fullNames != null && fullNames.has(toKey) && fullNames.get(toKey) instanceof String) {
                                currency.setToName(fullNames.getString(toKey));
                            }
                        }

                        if (obj.get("value") instanceof String) {
                            try {
                                // The rate is scaled by multiplier, e.g. value "1310.5" with
                                // multiplier 1 gives 1310.5; an unparseable string shows as 0
                                // rather than dropping the row.
                                double tovalue = Double.parseDouble(obj.getString("value")) * multiplier;
                                currency.setToValue(tovalue);
                            } catch (NumberFormatException e) {
                                currency.setToValue(0);
                            }
                        }

                    } catch (JSONException obj_e) {
                        Log.wtf("iraqiTag", "borsafragment getresult: obj jsonexception : " + obj_e.toString());
                    }
                    // Set after the try so every row carries the base amount even when its fields
                    // failed.
                    currency.setFromValue(multiplier);
                    trends.add(currency);
                }
            } catch (JSONException e) {
                Log.wtf("iraqiTag", "borsafragment  getresult json Error parsing data " + e.toString());
            }
        }

        return trends;
    }

    // keeps a reference to the hosting activity
    @Override
    public void onAttach(Activity activity1) {
        super.onAttach(activity1);
        activity = (MainActivity) activity1;
    }


    // update last update variable and the menu
    public void setLastUpdated(Date updateTime) {
        lastUpdated = updateTime;
        String nowStr = dateFormat.format(lastUpdated);

        // update the preferences
        if (prefsEditor != null) {
            prefsEditor.putString("CURRENCY_LAST_UPDATED", nowStr);
            prefsEditor.apply();
        }

        updateLastUpdatedLabel();
    }

    public boolean isOnline() {

        // URLs are chosen in onCreate(); this covers calls that arrive before it has run.
        if (checkUrl.length() == 0) {
            selectUrls();
        }

        boolean online = false;
        if (activity != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                try {
                    // sometimes the network is real connected but it is still hard to access url
                    // so double check by accessing one website
                    HttpURLConnection urlc = (HttpURLConnection) (new URL(checkUrl).openConnection());
                    urlc.setConnectTimeout(3000);
                    urlc.connect();

                    if (urlc.getResponseCode() == 200) {
                        online = true;
                    }
                    urlc.disconnect();

                } catch (IOException e) {
                    //  no network conection
                }
            }
        }
        return online;
    }

    // read codes and full names from local json file
    public JSONObject loadFullNames() {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        if (activity!=null) {
            try {
                InputStream in = activity.getAssets().open("currencies_fullnames.json");
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } catch (IOException e) {

            } finally {
                try {
                    if (reader != null) reader.close();
                } catch (IOException e) {

                }
            }
        }

        JSONObject namesObject = null;

        // An asset read failure also leaves an empty string here, giving a JSONException and a
        // null result.
        String jsonStr = builder.toString();
        try {
            namesObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.wtf("iraqiTag", "currenciefragment json from asset exception: " + e.toString());
        }

        return namesObject;
    }


    // fragment creation: options menu, urls and preferences
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        selectUrls();

        if (!initialized) {
            initPrefs();
        }
    }

    // show the rates stored in the cache, if any
    public void displayCachedCurrencies() {

        if (activity!=null) {
            RateCache rateCahce = new RateCache(activity, "CURRENCIES");
            if (prefs != null) {
                String cachedUrl = prefs.getString("CURRENCIES", "");
                JSONArray cachedJson = rateCahce.readJsonArray(cachedUrl);

                if (cachedJson != null) {
                    ArrayList<CurrencyItem> cachedCurrencies = parseCurrencies(cachedJson);
                    // An empty parse result keeps whatever adapter is already set.
                    if (cachedCurrencies != null && cachedCurrencies.size() > 0) {
                        listView.setAdapter(new CurrencyAdapter(this, cachedCurrencies));
                    }
                }
            }
        }

    }

    // stop rotate animation
    public void hideRefreshAnimation() {
        refreshButton.clearAnimation();
    }

    public void updateLastUpdatedLabel() {
        if (lastUpdatedLabel != null) {
            Date currentDate = new Date();

            long diffSeconds=0;
            long diffInMin=0;
            if (lastUpdated!=null) {
                // A device clock set behind lastUpdated gives a negative difference, which falls
                // into the seconds branch with a negative count.
                long diff = currentDate.getTime() - lastUpdated.getTime();
                diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            }

            long diffInHour = diffSeconds / 3600;
            // Strictly greater than 1, so between one and two hours the minute branch still runs,
            // e.g. 100 minutes shows "100".
            if (diffInHour>1) {
                // Shown in the Arabic locale; setLastUpdated and initPrefs keep the shared formatter.
                String rasString = new SimpleDateFormat("dd MMM,yyyy HH:mm", new Locale("ar")).format(lastUpdated);
                lastUpdatedLabel.setText("آخر تحديث منذ:   "+rasString);
                return;
            }else{

                diffInMin = diffSeconds / 60;
                if (diffInMin<1){
                    // 0 to 10 seconds and 2 to 10 seconds share the plural wording of the else
                    // branch; only exactly 1 uses the singular.
                    if (diffSeconds>10) {
                        lastUpdatedLabel.setText("آخر تحديث منذ:   " + diffSeconds + " ثانية");
                    }else if (diffSeconds==1){
                        lastUpdatedLabel.setText("آخر تحديث منذ ثانية");
                    }else{
                        lastUpdatedLabel.setText("آخر تحديث منذ:   " + diffSeconds + " ثواني");
                    }
                }else if (diffInMin<=10){
                    if (diffInMin == 1){
                        lastUpdatedLabel.setText("آخر تحديث منذ دقيقة");
                    }else {
                          lastUpdatedLabel.setText("آخر تحديث منذ:   " + diffInMin + " دقائق");
                    }
                } else{
                    lastUpdatedLabel.setText("آخر تحديث منذ:   " + diffInMin + " دقيقة");
                }
            }

        }
    }

    /**
     * Cached rates are shown first so the list is filled while the fetch runs; onPostExecute
     * replaces them on success.
     */
    public void refreshRates(){
        // display the items last cached in json file if exists
        displayCachedCurrencies();

        // Start lengthy operation in a background thread
        new FetchRatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }


    // visibility change: store the flag and notify the activity when shown
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!initialized) {
            initPrefs();
        }

        if (isVisibleToUser) {
            notifyActivity();
            // initPrefs does nothing without a host, so the editor can still be null here.
            if (prefsEditor == null) {
                return;
            }
            prefsEditor.putBoolean("CURRENCY_IS_VISIBLE", true);
            prefsEditor.apply();
        } else {
            if (prefsEditor == null) {
                return;
            }
            prefsEditor.putBoolean("CURRENCY_IS_VISIBLE", false);
            prefsEditor.apply();
        }
    }

    private class FetchRatesTask extends AsyncTask<String, Void, ArrayList<CurrencyItem>> {

        @Override
        protected void onPreExecute() {
            // Starting Animation
            startRefreshAnimation();
        }

        @Override
        protected ArrayList<CurrencyItem> doInBackground(String... args) {

            // Runs on the shared pool thread, so the raised priority stays on that thread after
            // this task.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            ArrayList<CurrencyItem> fetchedCurrencies = new ArrayList<>();

            // if device has network connection then fetch the data
            if (isOnline()) {
                if (activity!=null) {
                    RateCache rateCahce = new RateCache(activity, "CURRENCIES");
                    JSONArray fetchedJson = rateCahce.fetchJsonArray(apiUrl);
                    if (fetchedJson != null) {
                        fetchedCurrencies = parseCurrencies(fetchedJson);
                    }
                } else {
                    // Null makes onPostExecute show the error toast and fall back to the cache.
                    fetchedCurrencies = null;
                }
            } else {
                // Offline is signalled in-band by a single item named "no connexion";
                // onPostExecute checks for exactly this name.
                CurrencyItem item = new CurrencyItem();
                item.setFromName("no connexion");
                fetchedCurrencies.add(item);
            }

            return fetchedCurrencies;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(ArrayList<CurrencyItem> result) {
            hideRefreshAnimation(); // stop refresh anmiation

            if (result != null) {
                // if response hae content
                if (result.size() > 0) {

                    // if there is no internet connection then display a toast
                    if (result.size() == 1 && result.get(0).getFromName().equalsIgnoreCase("no connexion") && activity != null) {
                        Toast.makeText(activity, "عذرا لا يوجد إتصال بالأنترنات.", Toast.LENGTH_SHORT).show();
                    }

                    // if it has more than one entry or an entry with a name different from "no connexion"
                    if (result.size() > 1 || !result.get(0).getFromName().equalsIgnoreCase("no connexion")) {

                        currencies.clear(); // clear old rates
                        // The new list replaces the old reference, so the clear above only affects
                        // the previous list object.
                        currencies = result; // set new rates
                        if (listView != null) { // update listview
                            listView.setAdapter(new CurrencyAdapter(CurrenciesFragment.this, currencies));
                        }
                        setLastUpdated(new Date());
                    }
                }

            } else {

                // if the response is null, then display a toast informing about a problem loading the rates.
                if (activity != null) {
                    Toast.makeText(activity, "عذرا، توجد مشكلة في تحديث البيانات، نرجو إعادة المحاولة لاحقا أو الاتصال بنا عبر صفحة الفيسبوك أو الإيميل.", Toast.LENGTH_SHORT).show();
                }
                displayCachedCurrencies();
            }
        }
    }

}

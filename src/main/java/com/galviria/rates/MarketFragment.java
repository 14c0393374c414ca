/*
 * Shows market exchange rates for three regions (bagdad, north, south) and their averages,
 * refreshed from a server summary. refreshRates draws cached rates and starts MarketLoadTask,
 * which checks connectivity and fetches JSON off the main thread; parseMarketRegions and
 * parseRateFields turn the JSON into nested maps, and updateRateViews writes them into the text
 * views. loadCachedRates runs the same parse on the JSON string kept in shared preferences. While
 * the view exists, two Handlers repeat work: a one-second clock for the last-updated label and a
 * five-minute rate refresh, both cancelled in onDestroyView. The host activity is held in a static
 * field shared by every instance, and a MARKET_IS_VISIBLE flag in preferences tracks whether the
 * tab is showing.
 */
package com.galviria.rates;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketFragment extends Fragment {
    /**
     * Empty until initUrls runs; doInBackground tests this one and isNetworkAvailable tests
     * connectivityUrl, so each fills the URLs lazily if still empty.
     */
    private String summaryUrl = "";
    private String connectivityUrl = "";
    /**
     * Set only once loadPreferences reaches an activity, so onCreate, onCreateView and
     * setUserVisibleHint load preferences at most once; it stays false while getActivity() is
     * null, so the next of those calls tries again.
     */
    private boolean prefsLoaded = false;
    private View rootView;
    /**
     * Static, so one host reference is shared by every instance; it is set from onAttach,
     * loadPreferences and refreshMainActivity, and checked for null before network, toast and
     * cache work.
     */
    private static MainActivity mainActivity;
    Button refreshButton;
    private AutoResizeTextView lastUpdatedLabel;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    private ImageView avgImage;

    // bagdad rates
    AutoResizeTextView bagdadBuyView;
    AutoResizeTextView bagdadSellView;
    // north rates
    AutoResizeTextView northBuyView;
    AutoResizeTextView northSellView;
    // south rates
    AutoResizeTextView southBuyView;
    AutoResizeTextView southSellView;


    // average rates
    AutoResizeTextView avgBuyView;
    AutoResizeTextView avgSellView;

    /**
     * Shows the rounded buy average, the same value as avgBuyView.
     */
    AutoResizeTextView avgView;

    /**
     * Raw server values, not divided by 10, kept for the calculator extras; each stays 0.0 until
     * updateRateViews reads its region.
     */
    double bagdadSell;
    double bagdadBuy;
    double northSell;
    double northBuy;
    double southSell;
    double southBuy;
    /**
     * Time of the last successful server load, restored from the LAST_UPDATED preference; while it
     * is null the label counts zero seconds.
     */
    private Date lastUpdated;
    /**
     * Uses the default locale and one pattern both to save and to parse LAST_UPDATED, so a stored
     * string parses back only under that same pattern.
     */
    SimpleDateFormat dateFormat;
    /**
     * Both Handlers are created in onCreateView without an explicit looper, so they bind to the
     * main thread's looper and their runnables can touch views.
     */
    private Handler clockHandler;
    private Handler handler;


    // rounds the value to the nearest multiple of 2.5
    private double roundToHalfStep(double v) {
        // Zero is returned unchanged. The remainder picks the nearer multiple, with ties going up:
        // 1463.7 % 2.5 = 1.2, below 1.25, so 1462.5 is returned; 1464 leaves 1.5, so 1.0 is added
        // to give 1465. A negative value leaves a negative remainder, which always takes the
        // subtract branch and moves toward zero, e.g. -3.7 gives -2.5.
        if (v != 0) {
            double comma = v % 2.5;
            if (comma >= 1.25) v += (2.5 - comma);
            else v -= comma;
        }
        return v;
    }

    /**
     * Accepts an optional minus, digits and an optional fraction with digits after the point, e.g.
     * "1465" and "-3.5"; rejects "", ".5", "+1" and exponent forms such as "1e3".
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Does nothing while the fragment has no activity. Otherwise it caches the host, installs a
     * process-wide default uncaught-exception handler, opens the IRAQ_DOLLAR_PREFS preferences
     * with one editor reused by every later write, resets MARKET_IS_VISIBLE and restores
     * lastUpdated.
     */
    private void loadPreferences() {
        if (getActivity() != null) {
            mainActivity = (MainActivity) getActivity();

            // register this page to use an exception crash report
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter("marketFragment"));

            // read preferences
            preferences = getActivity().getSharedPreferences("IRAQ_DOLLAR_PREFS", Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();

            // Starts false here; setUserVisibleHint sets it true when the tab is shown.
            preferencesEditor.putBoolean("MARKET_IS_VISIBLE",false);
            preferencesEditor.apply();
            String mLastUpdatedDateString = preferences.getString("LAST_UPDATED", "");
            // An empty or differently formatted string throws ParseException, which is ignored,
            // leaving lastUpdated as it was (null on a first run).
            try {
                lastUpdated = dateFormat.parse(mLastUpdatedDateString);
            } catch (ParseException p) {

            }
            prefsLoaded = true;
        }
    }

    /**
     * Fills mainActivity from getActivity() only when the static field is still null, then asks
     * the host to load an ad; it does nothing when neither is available.
     */
    private void refreshMainActivity() {
        if (mainActivity == null) {
            if (getActivity() != null) {
                mainActivity = (MainActivity) getActivity();
            }
        }
        if (mainActivity != null) {
            mainActivity.loadAd();
        }
    }

    /**
     * Only the scheme depends on the API level: below 23 both URLs use http, otherwise https.
     */
    private void initUrls() {
        // check if sdk version is below 23
        if (Build.VERSION.SDK_INT < 23) {
            summaryUrl = "http://exchange-data.example/clientarea/summary.php";
            connectivityUrl = "http://google.com";
        } else {
            summaryUrl = "https://exchange-data.example/clientarea/summary.php";
            connectivityUrl = "https://google.com";
        }
    }

    /**
     * Needs refreshButton bound by onCreateView and a non-null mainActivity as the context for
     * loading the rotate animation.
     */
    public void startRefreshAnimation() {
        Animation rotation = AnimationUtils.loadAnimation(mainActivity, R.anim.rotate);
        refreshButton.startAnimation(rotation);
    }

    public void stopRefreshAnimation() {
        refreshButton.clearAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // All view fields are bound here, before refreshRates runs below, because updateRateViews
        // and the refresh animation write to them.
        rootView = inflater.inflate(R.layout.market_layout, container, false);
        refreshButton = rootView.findViewById(R.id.refreshBt);
        ImageButton calculatorButton = rootView.findViewById(R.id.calculator_bt);
        lastUpdatedLabel = rootView.findViewById(R.id.lastupdated_label);
        bagdadSellView = rootView.findViewById(R.id.b_sell_value);
        bagdadBuyView = rootView.findViewById(R.id.b_buy_value);
        southSellView = rootView.findViewById(R.id.s_sell_value);
        southBuyView = rootView.findViewById(R.id.s_buy_value);
        northSellView = rootView.findViewById(R.id.n_sell_value);
        northBuyView = rootView.findViewById(R.id.n_buy_value);
        avgBuyView = rootView.findViewById(R.id.market_avg_buy_tv);
        avgSellView = rootView.findViewById(R.id.market_avg_sell_tv);
        avgView = rootView.findViewById(R.id.mrket_avg_tv);
        avgImage = rootView.findViewById(R.id.avg_img);


        // load preferences if they are not loaded
        if (!prefsLoaded) {
            loadPreferences();
        }

        // try to load cached rates and make an asynchronous call
        refreshRates();

        // use an automatic task to update last updated date every second
        clockHandler = new Handler();
        // Re-posts itself each second until onDestroyView clears the handler's queue.
        clockHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLastUpdatedLabel();
                clockHandler.postDelayed(this, 1000);
            }
        }, 1000);

        // use an automatic task to refresh currency rates every 5 minutes
        handler = new Handler();
        // The first run fires 300000 ms (five minutes) after the view is created and then repeats
        // at that interval; the immediate refreshRates call above covers the start.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshRates();
                handler.postDelayed(this, 60 * 1000 * 5);
            }
        }, 60 * 1000 * 5);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshRates();
            }
        });
        calculatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the raw regional rates, not the divided values shown on screen; each is
                // 0.0 if no rates have been applied yet.
                Intent in = new Intent(getActivity(), MarketCalculatorActivity.class);
                Bundle b = new Bundle();
                b.putDouble("rateSellBagdad", bagdadSell);
                b.putDouble("rateBuyBagdad", bagdadBuy);
                b.putDouble("rateSellNorth", northSell);
                b.putDouble("rateBuyNorth", northBuy);
                b.putDouble("rateSellSouth", southSell);
                b.putDouble("rateBuySouth", southBuy);

                in.putExtras(b);
                startActivity(in);
            }
        });


        return rootView;

    }

    /**
     * Passing null as the token removes every pending post on each handler, so the self-re-posting
     * runnables stop for good.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the view's clock and refresh end with it; the next view starts its own
        clockHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Maps the server's short field names to the names read elsewhere: sell, buy, psell and pbuy
     * keep theirs, while sd, bd, sp and bp become sell_diff, buy_diff, sell_percent and
     * buy_percent; unknown keys are skipped. A value failing isNumeric is stored as 0.0, which
     * updateRateViews leaves out of the averages. A null object yields an empty map, and a
     * JSONException ends the loop, returning the fields read so far.
     */
    public HashMap<String, Double> parseRateFields(JSONObject json) {
        HashMap<String, Double> rateValues = new HashMap<>();
        if (json != null) {
            try {
                // get the iterator of keys
                Iterator<String> keysIterator = json.keys();
                while (keysIterator.hasNext()) {
                    // get next field key
                    String key = keysIterator.next();
                    // switch between these keys
                    switch (key) {
                        case "sell":
                            // getString turns a JSON number into its text, so both 1465 and "1465"
                            // pass the check, and getDouble then parses either form.
                            rateValues.put("sell", isNumeric(json.getString(key)) ? json.getDouble(key) : 0.0);
                            break;
                        case "buy":
                            rateValues.put("buy", isNumeric(json.getString(key)) ? json.getDouble(key) : 0.0);
                            break;
                        case "psell":
                            rateValues.put("psell", isNumeric(json.getString(key)) ? json.getDouble(key) : 0.0);
                            break;
                        case "pbuy":
                            rateValues.put("pbuy", isNumeric(json.getString(key)) ? json.getDouble(key) : 0.0);
                            break;
                        case "sd":
                            rateValues.put("sell_diff", isNumeric(json.getString(key)) ? json.getDouble(key) : 0.0);
                            break;
                        case "bd":
                            rateValues.put("buy_diff", isNumeric(json.getString(key)) ? json.getDouble(key) : 0.0);
                            break;
                        case "sp":
                            rateValues.put("sell_percent", isNumeric(json.getString(key)) ? json.getDouble(key) : 0.0);
                            break;
                        case "bp":
                            rateValues.put("buy_percent", isNumeric(json.getString(key)) ? json.getDouble(key) : 0.0);
                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                // currency definition object was corrupt
            }
        }
        return rateValues;
    }

    /**
     * Runs one load: onPreExecute and onPostExecute on the main thread, doInBackground on a pool
     * thread. The result encodes the outcome: null for no host or no server data, an empty map
     * when the JSON held no known region, a single "no connexion" entry when the connectivity
     * check failed, and otherwise the region maps.
     */
    private class MarketLoadTask extends AsyncTask<String, Void, HashMap<String, HashMap<String, Double>>> {

        @Override
        protected void onPreExecute() {
            // start refresh animation
            startRefreshAnimation();
        }

        @Override
        protected HashMap<String, HashMap<String, Double>> doInBackground(String... codes) {
            // define rates hashmap
            HashMap<String, HashMap<String, Double>> ratesHashMap = new HashMap<>();
            // set highest priority to this thread
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // check if there is internet connection
            if (isNetworkAvailable()) {
                // check if urls are initialized
                if (summaryUrl.length() == 0) {
                    initUrls();
                }
                // check if activity (context) is available
                if (mainActivity != null) {
                    // create new rate cache instance to fetch json object
                    RateCache rateCache = new RateCache(mainActivity, "MARKET");
                    // fetch market rates
                    JSONObject jsonObject = rateCache.fetchJsonObject(summaryUrl);
                    // check if result is not null
                    if (jsonObject != null) {
                        // parse json into a list
                        ratesHashMap = parseMarketRegions(jsonObject);
                    } else {
                        // no data from server
                        ratesHashMap = null;
                    }

                } else {
                    // With no host there is no context for the cache, so the task reports it the
                    // same way as a server failure, as null.
                    ratesHashMap = null;
                }

            } else {
                // The inner map always holds one entry, so onPostExecute takes its toast branch
                // for this marker; the marker name must match the key tested there.
                HashMap<String, Double> rate = new HashMap<>();
                rate.put("key", 0.0);
                ratesHashMap.put("no connexion", rate);
            }
            return ratesHashMap;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(HashMap<String, HashMap<String, Double>> result) {
            // stop refresh animation
            stopRefreshAnimation();
            if (result != null) {
                if (result.size() > 0) {
                    // parseMarketRegions only produces bagdad, north and south keys, so a parsed
                    // reply cannot look like this offline marker.
                    if (result.size() == 1 && result.containsKey("no connexion")) {
                        HashMap<String, Double> cache = result.get("no connexion");
                        if (cache.size() > 0) {
                            // show no internet connexion toast
                            if (mainActivity != null) {
                                Toast.makeText(mainActivity, "عذرا لا يوجد إتصال بالأنترنات.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            return;
                        }
                    } else {
                        // update rates
                        updateRateViews(result);
                        // update last updated time
                        saveLastUpdated(new Date());
                        // Success returns early, skipping the cache reload at the end; the offline
                        // and server-error paths fall through to show cached rates.
                        return;
                    }
                } else {
                    // An empty map, meaning no known region in the reply, leaves the screen as it
                    // is, with no toast and no cache reload.
                    return;
                }
            } else {
                // show server error toast
                if (mainActivity != null) {
                    Toast.makeText(mainActivity, "عذرا، توجد مشكلة في تحديث البيانات، نرجو إعادة المحاولة لاحقا أو الاتصال بنا عبر صفحة الفيسبوك أو الإيميل.", Toast.LENGTH_SHORT).show();
                }
            }
            // Reached after the offline or server-error toast; it redraws from the stored JSON,
            // which refreshRates also drew before the task started.
            loadCachedRates();
        }
    }

    /**
     * dateFormat is created here rather than in onCreate, so it exists before loadPreferences
     * parses LAST_UPDATED.
     */
    public MarketFragment() {
        dateFormat = new SimpleDateFormat("dd MMM,yyyy HH:mm");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast assumes the host is a MainActivity; any other activity throws
        // ClassCastException here.
        mainActivity = (MainActivity) activity;
    }

    /**
     * Records the success time in memory and, once loadPreferences has made the editor, in
     * LAST_UPDATED with dateFormat's pattern; apply writes to disk asynchronously. The label is
     * redrawn at once so it drops to zero seconds.
     */
    public void saveLastUpdated(Date d) {
        lastUpdated = d;
        String dateString = dateFormat.format(d);
        // persist date using shared preferences
        if (preferencesEditor != null) {
            preferencesEditor.putString("LAST_UPDATED", dateString);
            preferencesEditor.apply();
        }
        updateLastUpdatedLabel();
    }

    /**
     * Each non-null region map must hold sell, buy, psell and pbuy, because their values unbox to
     * double and a missing entry throws NullPointerException. Each region's views show its value
     * divided by 10 with three decimals, e.g. 1465 becomes 146.500. Zero values are left out of
     * both the sums and the counts, so a region without a price does not pull the average down.
     */
    public void updateRateViews(HashMap<String, HashMap<String, Double>> rates) {

        HashMap<String, Double> bagdad = rates.get("bagdad");
        HashMap<String, Double> north = rates.get("north");
        HashMap<String, Double> south = rates.get("south");

        if (rates == null || rates.isEmpty()) return;
        // use average sum

        double buySum = 0.0;
        double sellSum = 0.0;
        double previousBuySum = 0.0;
        double previousSellSum = 0.0;
        int nbBuySum = 0;
        int nbSellSum = 0;
        int nbPreviousBuySum = 0;
        int nbPreviousSellSum = 0;
        double buyAverage = 0.0;
        double sellAverage = 0.0;
        double previousBuyAverage = 0.0;
        double previousSellAverage = 0.0;

        if(bagdad != null) {
            // bagdad rates
            bagdadSell = bagdad.get("sell");
            bagdadBuy = bagdad.get("buy");
            // 0.0 is how parseRateFields marks a non-numeric field, so it is excluded from the
            // count as well as from the sum.
            if (bagdadBuy != 0.0) {
                buySum += bagdadBuy;
                nbBuySum++;
            }
            if (bagdadSell != 0.0) {
                sellSum += bagdadSell;
                nbSellSum++;
            }
            // find previous rates average
            double bagdadPreviousSell = bagdad.get("psell");
            // psell and pbuy feed the previous averages, and the previous buy average decides the
            // trend arrow.
            double bagdadPreviousBuy = bagdad.get("pbuy");
            if (bagdadPreviousBuy != 0.0) {
                previousBuySum += bagdadPreviousBuy;
                nbPreviousBuySum++;
            }
            if (bagdadPreviousSell != 0.0) {
                previousSellSum += bagdadPreviousSell;
                nbPreviousSellSum++;
            }

            bagdadSellView.setText(String.format("%1$.3f", (bagdad.get("sell") / 10)));
            bagdadBuyView.setText(String.format("%1$.3f", (bagdad.get("buy") / 10)));

        }

        // Same steps as bagdad: keep the raw values, add the non-zero ones to the sums and counts,
        // and show each value divided by 10.
        if(north != null) {
            // north rates
            northSell = north.get("sell");
            northBuy = north.get("buy");
            if (northBuy != 0.0) {
                buySum += northBuy;
                nbBuySum++;
            }
            if (northSell != 0.0) {
                sellSum += northSell;
                nbSellSum++;
            }
            // find previous rates average
            double northPreviousSell = north.get("psell");
            double northPreviousBuy = north.get("pbuy");
            if (northPreviousBuy != 0.0) {
                previousBuySum += northPreviousBuy;
                nbPreviousBuySum++;
            }
            if (northPreviousSell != 0.0) {
                previousSellSum += northPreviousSell;
                nbPreviousSellSum++;
            }

            northSellView.setText(String.format("%1$.3f", (north.get("sell") / 10)));
            northBuyView.setText(String.format("%1$.3f", (north.get("buy") / 10)));
        }
        // Same steps again for south, the last region added before the averages.
        if(south != null) {
            // south rates
            southSell = south.get("sell");
            southBuy = south.get("buy");
            if (southBuy != 0.0) {
                buySum += southBuy;
                nbBuySum++;
            }
            if (southSell != 0.0) {
                sellSum += southSell;
                nbSellSum++;
            }
            // find previous rates average
            double southPreviousSell = south.get("psell");
            double southPreviousBuy = south.get("pbuy");
            if (southPreviousBuy != 0.0) {
                previousBuySum += southPreviousBuy;
                nbPreviousBuySum++;
            }
            if (southPreviousSell != 0.0) {
                previousSellSum += southPreviousSell;
                nbPreviousSellSum++;
            }

            southSellView.setText(String.format("%1$.3f", (south.get("sell") / 10)));
            southBuyView.setText(String.format("%1$.3f", (south.get("buy") / 10)));
        }

        // Each average is the mean of the non-zero regional values, rounded to the nearest 2.5,
        // then divided by 10. Example: buys of 1460 and 1470 with south at 0 give 2930 / 2 = 1465,
        // which stays 1465 and displays as 146.500; buys of 1461 and 1466 give 1463.5, remainder
        // 1.0, so 1462.5, displayed as 146.250.
        sellAverage = roundToHalfStep(sellSum / nbSellSum) / 10;
        buyAverage = roundToHalfStep(buySum / nbBuySum) / 10;
        previousSellAverage = roundToHalfStep(previousSellSum / nbPreviousSellSum);
        previousBuyAverage = roundToHalfStep(previousBuySum / nbPreviousBuySum) / 10;
        // set average view
        avgSellView.setText(String.format("%1$.3f", sellAverage));
        avgBuyView.setText(String.format("%1$.3f", buyAverage));
        avgView.setText(String.format("%1$.3f", buyAverage));

        // Compares the current and previous buy averages after the same rounding, so two averages
        // that round to the same multiple of 2.5 show as unchanged; sell averages play no part.
        if ((buyAverage -  previousBuyAverage) > 0) {
            avgImage.setImageResource(R.drawable.increase);
        } else if ((buyAverage -  previousBuyAverage) < 0) {
            avgImage.setImageResource(R.drawable.decrease);
        } else {
            avgImage.setImageResource(R.drawable.unchanged);
        }

    }

    /**
     * Does blocking network I/O, so it must run off the main thread, as it does in doInBackground.
     * It returns true only when a host is present, the system reports an active connected network,
     * and a request to connectivityUrl answers HTTP 200; any IOException, including the 3-second
     * connect timeout, gives false.
     */
    public boolean isNetworkAvailable() {
        if (connectivityUrl.length() == 0) {
            initUrls();
        }

        boolean isNetwork = false;
        if (mainActivity != null) {
            ConnectivityManager cm = (ConnectivityManager) mainActivity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    URL url = new URL(connectivityUrl);
                    HttpURLConnection urlc = (HttpURLConnection) url
                            .openConnection();
                    urlc.setConnectTimeout(3000);
                    urlc.connect();
                    if (urlc.getResponseCode() == 200) {
                        isNetwork = true;

                    }
                    urlc.disconnect();
                } catch (IOException e) {
                    isNetwork = false;
                }
            }
        }
        return isNetwork;
    }

    /**
     * Reads the top-level keys b, n and s as the bagdad, north and south regions, each through
     * parseRateFields; other keys, and region values that are not JSON objects, are skipped. A
     * reply with none of them gives an empty map, and a JSONException stops the loop, keeping the
     * regions already read.
     */
    public HashMap<String, HashMap<String, Double>> parseMarketRegions(JSONObject response) {
        // define rates hashmap
        HashMap<String, HashMap<String, Double>> ratesHashMap = new HashMap<>();

        if (response != null) {
            try {
                // get the iterator of keys
                Iterator<String> keysIterator = response.keys();
                String regionName;
                JSONObject regionJson;
                while (keysIterator.hasNext()) {
                    // get next field key
                    String key = keysIterator.next();
                    // switch between these keys
                    switch (key) {
                        case "b":
                            if (response.get(key) instanceof JSONObject) {
                                regionName = "bagdad";
                                regionJson = response.getJSONObject(key);
                                // pass this json to parser to parse rate objects
                                ratesHashMap.put(regionName, parseRateFields(regionJson));
                            }
                            break;
                        case "n":
                            if (response.get(key) instanceof JSONObject) {
                                regionName = "north";
                                regionJson = response.getJSONObject(key);
                                // pass this json to parser to parse rate objects
                                ratesHashMap.put(regionName, parseRateFields(regionJson));
                            }
                            break;
                        case "s":
                            if (response.get(key) instanceof JSONObject) {
                                regionName = "south";
                                regionJson = response.getJSONObject(key);
                                // pass this json to parser to parse rate objects
                                ratesHashMap.put(regionName, parseRateFields(regionJson));
                            }
                            break;
                        default:
                            break;

                    }
                }
            } catch (final JSONException e) {
                // json cast exception
            }
        }
        return ratesHashMap;
    }

    /**
     * Redraws the views from the JSON string stored under the MARKET preference key, the same name
     * this RateCache is given. It does nothing without a host or preferences, or when
     * readJsonObject returns null, and it never touches lastUpdated.
     */
    public void loadCachedRates() {
        // check if main activity is available
        if (mainActivity != null) {
            // create new rate cache instance to fetch json object
            RateCache rateCache = new RateCache(mainActivity, "MARKET");
            if (preferences != null) {
                String cachedJsonString = preferences.getString("MARKET", "");
                JSONObject cachedObject = rateCache.readJsonObject(cachedJsonString);
                if (cachedObject != null) {
                    HashMap<String, HashMap<String, Double>> rates = parseMarketRegions(cachedObject);
                    if (rates != null) {
                        // update market rates
                        updateRateViews(rates);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // URLs and preferences are prepared before any view exists, so the first refreshRates call
        // in onCreateView finds them set.
        initUrls();

        if (!prefsLoaded) {
            loadPreferences();
        }
    }

    /**
     * Runs every second from clockHandler and after each save. The age in whole seconds picks the
     * wording: two hours or more (hours > 1, from 7200 s) shows the saved time formatted in
     * Arabic; under a minute shows seconds; anything else shows whole minutes, so 75 minutes (4500
     * s, hours = 1) still shows as minutes. With no lastUpdated the age is 0.
     */
    public void updateLastUpdatedLabel() {
        if (lastUpdatedLabel != null) {
            Date currentTime = new Date();

            long seconds = 0;
            if (lastUpdated != null) {
                long diffInSeconds = (currentTime.getTime() - lastUpdated.getTime());
                seconds = TimeUnit.MILLISECONDS.toSeconds(diffInSeconds);
            }
            long hours = seconds / 3600;
            long minutes = seconds / 60;
            if (hours > 1) {
                // Shown in the Arabic locale; the shared formatter that saves and parses stays as it is.
                String mLastUpdated = new SimpleDateFormat("dd MMM,yyyy HH:mm", new Locale("ar")).format(lastUpdated);
                lastUpdatedLabel.setText("آخر تحديث منذ:   " + mLastUpdated);
            } else {
                if (minutes < 1) {
                    // update label with seconds
                    if (seconds > 10) {
                        // Counts above 10 take the singular noun, 0 and 2 to 10 the plural, and 1
                        // its own phrase, following Arabic number agreement; the minute branches
                        // below use the same split.
                        lastUpdatedLabel.setText("آخر تحديث منذ:   " + seconds + " ثانية");
                    } else if (seconds == 1) {
                        lastUpdatedLabel.setText("آخر تحديث منذ ثانية");
                    } else {
                        lastUpdatedLabel.setText("آخر تحديث منذ:   " + seconds + " ثواني");
                    }
                } else if (minutes > 10) {
                    lastUpdatedLabel.setText("آخر تحديث منذ:   " + minutes + " دقيقة");
                } else if (minutes == 1) {
                    lastUpdatedLabel.setText("آخر تحديث منذ دقيقة");
                } else {
                    lastUpdatedLabel.setText("آخر تحديث منذ:   " + minutes + " دقائق");
                }
            }
        }
    }

    /**
     * Draws the cached rates first so the screen fills at once, then starts a load on the
     * thread-pool executor, which lets it run alongside other AsyncTasks instead of queueing
     * behind them on the serial default.
     */
    public void refreshRates() {
        loadCachedRates();
        new MarketLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Loads preferences itself if no earlier call has. Showing the tab asks the host for an ad and
     * writes MARKET_IS_VISIBLE as true, and hiding it writes false; without an editor nothing is
     * written.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!prefsLoaded) {
            loadPreferences();
        }

        if (isVisibleToUser) {
            // refresh main activity
            refreshMainActivity();
            // the fragment market tab is rendered in this moment
            if (preferencesEditor != null) {
                preferencesEditor.putBoolean("MARKET_IS_VISIBLE",true);
                preferencesEditor.apply();
            }
        } else {
            // the fragment market tab is closed in this moment
            if (preferencesEditor != null) {
                preferencesEditor.putBoolean("MARKET_IS_VISIBLE",false);
                preferencesEditor.apply();
            }
        }
    }

}

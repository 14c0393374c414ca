/*
 * Shows news rows, first from the NEWS string stored in shared preferences and then from a network
 * fetch. The fetch runs at view creation, on the refresh button and every five minutes while the
 * view exists, and a label is redrawn each second to say how long ago the last successful fetch
 * was. initPrefs runs on the first callback that has an activity: it installs a CrashReporter,
 * opens the preferences and marks the page hidden. setUserVisibleHint later flips NEWS_IS_VISIBLE
 * and refreshes the account label. fetchNews redraws the cache, then NewsFetchTask checks
 * connectivity, downloads through RateCache and, on success, swaps the adapter and stores the
 * update time.
 */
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains functions for fetching latest data and displaying any available cached entry
 * If cached entries are available it updates the ListView
 */

public class NewsFragment extends Fragment {
    // variables
    private Button refreshButton;
    /**
     * Empty until chooseNewsUrl runs from onCreate, or lazily from isOnline.
     */
    private String newsUrl = "";
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Default-locale pattern used both to store NEWS_LAST_UPDATED and to parse it back, so the two
     * must stay the same; it keeps minutes only, so a restored time loses its seconds.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM,yyyy HH:mm");
    private String connectivityUrl = "";
    private ListView newsListView; // list of news items
    private AutoResizeTextView expirationDateLabel; // label for showing when is the expiration Date
    private AutoResizeTextView lastUpdatedLabel; // label showing the time since the last update
    /**
     * Set only when initPrefs found an activity, so each later lifecycle callback retries until
     * one does.
     */
    private boolean initialized = false;
    private Date lastUpdated; // timestamp of the latest update
    private MainActivity mainActivity;
    /**
     * Drives the once-a-second label refresh, while handler drives the five-minute fetch; both are
     * created per view and cleared in onDestroyView.
     */
    private Handler lastUpdatedHandler;
    private Handler handler;

    private void initPrefs() {
        // fetch preferences
        if (getActivity() != null) {
            mainActivity = (MainActivity) getActivity();
            // install the crash reporter
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter("newsFragment"));

            preferences = getActivity().getSharedPreferences("IRAQ_DOLLAR_PREFS",
                    Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
            // Starts hidden; setUserVisibleHint flips the flag to true when the page is shown.
            preferencesEditor.putBoolean("NEWS_IS_VISIBLE", false);
            preferencesEditor.apply();
            initialized = true;
        }
    }

    /**
     * Called each time the page becomes visible, so an ad load is requested on every visit.
     */
    private void updateMainActivity() {
        if (mainActivity == null && getActivity() != null) {
            mainActivity = (MainActivity) getActivity();
        }
        if (mainActivity != null)
            mainActivity.loadAd();
    }

    private void chooseNewsUrl() {
        // Below API 23 both addresses use plain http, from 23 on https; isOnline and NewsFetchTask
        // read the pair set here.
        if (Build.VERSION.SDK_INT < 23) {
            newsUrl = "http://rates.example/clientarea/api_news.php";
            connectivityUrl = "http://google.com";
        } else {
            newsUrl = "https://rates.example/clientarea/api_news.php";
            connectivityUrl = "https://google.com";
        }
    }


    /**
     * Needs refreshButton from onCreateView and an attached MainActivity for the animation
     * resources, so NewsFetchTask may only start after the view exists.
     */
    public void startRefreshAnimation() {
        Animation rotateAnimation = AnimationUtils.loadAnimation(mainActivity,
                R.anim.rotate);
        refreshButton.startAnimation(rotateAnimation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.news_layout, container,
                false);

        refreshButton = (Button) view.findViewById(R.id.refreshBt);
        expirationDateLabel = (AutoResizeTextView) view.findViewById(R.id.exp_date_label);
        lastUpdatedLabel = (AutoResizeTextView) view.findViewById(R.id.lastupdated_label);

        newsListView = (ListView) view.findViewById(R.id.newsListview);

        // Retried in case no earlier callback had an activity.
        if (!initialized) {
            initPrefs();
        }

        // fetch required preferences
        if (preferences != null) {
            String currentExpirationDate = preferences.getString("BORSA_EXPIRATION_DATE", "");
            String currentLogin = preferences.getString("BORSA_LOGIN", "");
            String currentLastUpdated = preferences.getString("NEWS_LAST_UPDATED", "");
            // A missing login or date leaves that part blank rather than hiding the label.
            String expirationDateString = "حسابك " + currentLogin + " مفعل حتي يوم " + currentExpirationDate;
            expirationDateLabel.setText(expirationDateString);
            // parse lastUpdated Date
            try {
                // An empty or malformed stored value throws and is ignored, leaving lastUpdated as
                // it was (null on first run), so the label then counts from zero.
                this.lastUpdated = dateFormat.parse(currentLastUpdated);
            } catch (ParseException e) {
            }
        }
        // load cached news at start and try to fetch latest news into cache
        loadCachedNews();
        // Shows the cache at once, then starts a network refresh; fetchNews reloads the cache
        // again before starting its task.
        fetchNews();

        // update the lastUpdated daemon
        lastUpdatedHandler = new Handler();
        // define the code block to be executed
        lastUpdatedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // update the latestUpdate label so that it shows the correct time lapsed
                updateLastUpdatedLabel();
                // Reposts itself, so the label refreshes once per second until onDestroyView
                // removes it.
                lastUpdatedHandler.postDelayed(this, 1000);
            }
        }, 1000);
        // configure the periodic news fetch
        handler = new Handler();
        // define the code block to be executed
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchNews();
                // 5 * 60 * 1000 = 300000 ms; the first timed fetch comes five minutes after the
                // one started above.
                handler.postDelayed(this, 5 * 60 * 1000);
            }
        }, 5 * 60 * 1000);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchNews();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the view's clock and periodic fetch end with it; the next view starts its own
        lastUpdatedHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Returns an empty list for a null or empty array, and null if any element is not an object or
     * lacks title, description or date. For example, three items whose third has no date give
     * null, not two rows. Callers treat null as a failed fetch.
     */
    public ArrayList<HashMap<String, String>> parseNews(JSONArray listItems) {
        ArrayList<HashMap<String, String>> listArray = new ArrayList<HashMap<String, String>>();
        if (listItems != null && listItems.length() > 0) {

            try {
                for (int i = 0; i < listItems.length(); i++) {
                    JSONObject c = listItems.getJSONObject(i);
                    // Storing each json item in variable
                    HashMap<String, String> map = new HashMap<String, String>();
                    String title = c.getString("title");
                    String description = c.getString("description");
                    String date = c.getString("date");
                    map.put("title", title);
                    map.put("description", description);
                    map.put("date", date);
                    listArray.add(map);
                }
            } catch (JSONException e) {
                listArray = null;
            }
        }
        return listArray;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    /**
     * Persists the time only once initPrefs has run, but always updates the field and the label.
     */
    public void setLastUpdated(Date date) {
        this.lastUpdated = date;
        String strDate = dateFormat.format(date);
        if (preferencesEditor != null) {
            preferencesEditor.putString("NEWS_LAST_UPDATED", strDate);
            preferencesEditor.apply();
        }
        updateLastUpdatedLabel();
    }


    /**
     * Does network I/O on the calling thread, so it is called from doInBackground. It is true only
     * when an active network is connected and a request to connectivityUrl answers 200. The
     * connect timeout is 3 s; a connection IOException, or having no activity, gives false.
     */
    public boolean isOnline() {
        if (connectivityUrl.length() == 0) {
            chooseNewsUrl();
        }
        if (mainActivity != null) {
            ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                try {
                    URL url = new URL(connectivityUrl);
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    urlc.setConnectTimeout(3000);
                    urlc.connect();
                    boolean reachable = urlc.getResponseCode() == 200;
                    urlc.disconnect();
                    return reachable;
                } catch (IOException e) {
                }
            }
        }
        return false;
    }


    // fetch news from the cache repository
    public void loadCachedNews() {
        // first read the cached data from cache and display it
        if (mainActivity != null) {
            // Replaces the adapter only when the stored NEWS string parses into a non-empty list,
            // so a missing or bad cache leaves the current list on screen.
            RateCache newsCache = new RateCache(mainActivity, "NEWS");
            if (preferences != null) {
                String cachedResponse = preferences.getString("NEWS", "");
                JSONArray newsJson = newsCache.readJsonArray(cachedResponse);
                if (newsJson != null) {
                    ArrayList<HashMap<String, String>> listArray = parseNews(newsJson);
                    if (listArray != null && listArray.size() > 0) {
                        newsListView.setAdapter(new NewsAdapter(this, listArray));
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // setting the news source depending on the build version

        chooseNewsUrl();
        if (!initialized)
            initPrefs();
    }

    public void stopRefreshAnimation() {
        refreshButton.clearAnimation();
    }

    /**
     * Works in whole seconds since lastUpdated, or 0 when it is null, which also keeps the date
     * branch from formatting a null time.
     */
    public void updateLastUpdatedLabel() {
        if (this.lastUpdatedLabel != null) {
            Date now = new Date();
            long seconds = 0;
            if (lastUpdated != null) {
                // evaluate the lapse between now and last update
                long diffInMs = now.getTime() - lastUpdated.getTime();
                //retrieve an integer value in seconds
                seconds = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
            }
            //test if hours exceeded, then show a date
            long hours = seconds / 3600;
            // Needs at least 7200 s: for example, 5400 s gives hours 1 and falls through to the
            // minutes form with 90.
            if (hours > 1) {
                String dateStr = new SimpleDateFormat("dd MMM,yyyy HH:mm", new Locale("ar")).format(this.lastUpdated);
                this.lastUpdatedLabel.setText("آخر تحديث منذ:   " + dateStr);
                return;
            }
            // else just display the lapse in minutes/seconds
            long minutes = seconds / 60;
            //if < 1 minutes, show seconds
            if (minutes < 1) {
                //show seconds
                if (seconds > 10) {
                    // Under a minute, more than 10 seconds (e.g. 45) uses this form, exactly 1
                    // uses the singular phrase, and 0 or 2 to 10 use the last form.
                    this.lastUpdatedLabel.setText("آخر تحديث منذ:   " + seconds + " ثانية");
                    return;
                } else if (seconds == 1) {
                    this.lastUpdatedLabel.setText("آخر تحديث منذ ثانية");
                    return;
                } else {
                    this.lastUpdatedLabel.setText("آخر تحديث منذ:   " + seconds + " ثواني");
                    return;
                }
            } else if (minutes > 10) {
                // More than 10 minutes, e.g. 660 s giving 11, uses this form; exactly 1 minute
                // uses the next phrase; 2 to 10 minutes, e.g. 600 s, use the last form.
                this.lastUpdatedLabel.setText("آخر تحديث منذ:   " + minutes + " دقيقة");
                return;
            } else if (minutes == 1) {
                this.lastUpdatedLabel.setText("آخر تحديث منذ دقيقة");
                return;
            } else {
                this.lastUpdatedLabel.setText("آخر تحديث منذ:   " + minutes + " دقائق");
                return;
            }
        }
    }


    /**
     * Each call starts a new task on the shared thread pool, so a button press during a timed
     * fetch runs both at once; the empty string argument is not read.
     */
    public void fetchNews() {
        //run the cached data first from cache
        loadCachedNews();

        // then run a new AsyncTask
        NewsFetchTask newsFetchTask = new NewsFetchTask();
        newsFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Called by the pager when the page is shown or hidden, and it may run before the view exists;
     * the result is stored in NEWS_IS_VISIBLE.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!initialized) {
            initPrefs();
        }

        if (isVisibleToUser) {
            updateMainActivity();
            // Opens the preferences for reading if initPrefs could not; the editor then stays
            // null, so the flag below is not written.
            if (preferences == null && getActivity() != null) {
                preferences = getActivity().getSharedPreferences("IRAQ_DOLLAR_PREFS",
                        Context.MODE_PRIVATE);
            }
            if (preferences != null) {
                String currentExpirationDate = preferences.getString("BORSA_EXPIRATION_DATE", "");
                String currentLogin = preferences.getString("BORSA_LOGIN", "");
                String expirationDateString = "حسابك " + currentLogin + " مفعل حتي يوم " + currentExpirationDate;
                expirationDateLabel.setText(expirationDateString);
            }
            if (preferencesEditor != null) {
                preferencesEditor.putBoolean("NEWS_IS_VISIBLE", true);
                preferencesEditor.apply();
            }
        } else {
            if (preferencesEditor != null) {
                preferencesEditor.putBoolean("NEWS_IS_VISIBLE", false);
                preferencesEditor.apply();
            }

        }
    }

    /**
     * The result encodes four outcomes for onPostExecute: a list of rows; an empty list when the
     * server gave nothing usable; one map whose "no connexion" key is "true" when offline; and
     * null when no activity was attached or parsing failed.
     */
    private class NewsFetchTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

        @Override
        protected void onPreExecute() {
            // display spinner
            startRefreshAnimation();
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
            // Raises the priority of the pool thread running this fetch.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            ArrayList<HashMap<String, String>> listArray = null;
            if (isOnline()) {
                listArray = new ArrayList<HashMap<String, String>>();
                if (mainActivity != null) {
                    RateCache newsCache = new RateCache(mainActivity, "NEWS");
                    // Download and any caching happen inside RateCache; a null array leaves the
                    // empty list in place.
                    JSONArray listItems = newsCache.fetchJsonArray(newsUrl);
                    if (listItems != null) {
                        listArray = parseNews(listItems);
                    }
                } else {
                    listArray = null;
                }
            } else {
                // not connections available, so rely on the cached data
                listArray = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("no connexion", "true");
                listArray.add(map);
            }
            return listArray;
        }


        @Override
        protected void onProgressUpdate(Void... unused) {
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> listItems) {
            //clear the spinner
            stopRefreshAnimation();
            // An empty list changes nothing: no toast and no timestamp.
            if (listItems != null) {
                if (listItems.size() != 0) {
                    // test if there is a connexion problem to display a clear warning
                    if (listItems.size() == 1 && "true".equalsIgnoreCase(listItems.get(0).get("no connexion"))) {
                        // no connexion, send a warning
                        if (mainActivity != null)
                            Toast.makeText(mainActivity, "عذرا لا يوجد إتصال بالأنترنات.", Toast.LENGTH_SHORT).show();
                        // fall back to the cached news
                        loadCachedNews();
                    }
                    // not a connection error: the listItems array is a fresh one, display it
                    if (listItems.size() <= 1 && "true".equalsIgnoreCase(listItems.get(0).get("no connexion"))) {
                        // connection error, keep the cached list
                    } else {
                        //call the display of the fetched listItems
                        if (newsListView != null) {
                            newsListView.setAdapter(new NewsAdapter(NewsFragment.this, listItems));
                        }
                        // Only a fresh non-empty result stamps the time, which persists it and
                        // redraws the label.
                        setLastUpdated(new Date());
                    }
                }
            } else {
                // A null result gives a problem toast, then the cached list is shown again.
                if (mainActivity != null)
                    Toast.makeText(mainActivity, "عذرا، توجد مشكلة في تحديث البيانات، نرجو إعادة المحاولة لاحقا أو الاتصال بنا عبر صفحة الفيسبوك أو الإيميل.", Toast.LENGTH_SHORT).show();
                loadCachedNews();
            }
        }
    }


}

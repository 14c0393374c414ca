/*
 * Keeps the server's record of this device's push token current. When the token refreshes,
 * onTokenRefresh reads the stored old token, stores the new one, and then sendTokenToServer queues
 * up to two requests. One is an update for the logged-in borsa user; the other is a push
 * registration that carries both tokens. The static URL fields start empty and initUrls fills them
 * on first use. Each request runs in a FetchUrlTask, which checks reachability with isOnline
 * before posting.
 */
package com.galviria.rates;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static String borsaUpdateUrl = "";
    private static String pushRegisterUrl = "";
    private static String connectivityCheckUrl = "";

    private String loginUser = "admin";
    private String loginPassword = "//6eJXUDsLZeIK5Y";


    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Both branches set the same two server URLs. Only the connectivity check URL differs: plain
     * HTTP below API level 23 and HTTPS from 23 on.
     */
    private void initUrls(){
        if(Build.VERSION.SDK_INT < 23){
            borsaUpdateUrl = "https://exchange-board.example/clientarea/set_borsa_android_user.php?update&";
            pushRegisterUrl = "https://exchange-board.example/clientarea/add_android_push_user.php?";
            connectivityCheckUrl = "http://google.com";
        }else{
            borsaUpdateUrl = "https://exchange-board.example/clientarea/set_borsa_android_user.php?update&";
            pushRegisterUrl = "https://exchange-board.example/clientarea/add_android_push_user.php?";
            connectivityCheckUrl = "https://google.com";
        }
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        String currentToken;

        // Static fields keep their values across service instances, so the URLs are set once per
        // process.
        if(pushRegisterUrl.length() == 0 || borsaUpdateUrl.length() == 0){
            initUrls();
        }

        // get stored (old) token from shared preference
        prefs = getSharedPreferences("IRAQ_DOLLAR_PREFS", MODE_PRIVATE);
        // Read before the put below; otherwise the value sent as the old token would equal the new
        // one.
        currentToken = prefs.getString("DEVICE_TOKEN", "");
        prefsEditor = prefs.edit();

        // storing refreshed (current) token in shared preference
        prefsEditor.putString("DEVICE_TOKEN", refreshedToken).apply();

        // sending the new and the old token to the server
        sendTokenToServer(refreshedToken, currentToken);
    }

    public void sendTokenToServer(String newDeviceToken, String oldDeviceToken) {
        // updating server records with new token in background
        if(newDeviceToken.length() != 0){
            String userLogin;
            String url;

            // updating borsa user
            if(prefs.getString("BORSA_SESSION", "").equalsIgnoreCase("active")) {
                userLogin = prefs.getString("BORSA_LOGIN", "");
                try {
                    userLogin = URLEncoder.encode(userLogin.trim(), "utf-8");
                    if (userLogin.length() != 0) {
                        url = borsaUpdateUrl + "username=" + userLogin + "&device_token=" + newDeviceToken;
                        new FetchUrlTask().execute(url);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // updating notification records
            String UUD = prefs.getString("UUID", "");
            // The push registration is sent whether or not a borsa session exists; a missing UUID
            // or stored old token goes out as an empty value.
            url = pushRegisterUrl + "login=" + loginUser + "&password=" + loginPassword + "&device_token=" + newDeviceToken + "&uuid=" + UUD + "&old_device_token="+oldDeviceToken;
            new FetchUrlTask().execute(url);
        }
    }


    /**
     * Returns true only when an active network is reported and the check URL answers HTTP 200. A
     * connect attempt over 3 seconds or any other IOException counts as offline. It performs
     * network I/O, so it is called from doInBackground.
     */
    public boolean isOnline(){
        if(connectivityCheckUrl.length() == 0){
            initUrls();
        }
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        boolean connected = false;

        // check for simple internet connectivity at first
        if( netInfo != null && netInfo.isConnected() ){
            try{
                URL url = new URL(connectivityCheckUrl);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(3000);
                urlc.connect();
                if (urlc.getResponseCode() == 200) {
                    connected = true;
                }
                urlc.disconnect();
            } catch (IOException e) {
                // check URL not reachable: treated as offline
            }
        }
        return connected;
    }

    /**
     * Sends a single URL in the background, with params[0] holding the full request and its query
     * string. When isOnline is false nothing is sent and the result is null.
     */
    private class FetchUrlTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            IraqiExc app = (IraqiExc) getApplication();
            String json = null;
            if(isOnline()){
                HttpClient client = new DefaultHttpClient();
                // The request is a POST with no body; every parameter travels in the query string.
                HttpPost httpGet = new HttpPost(params[0]);
                InputStream inputStream = null;
                HttpResponse response;
                try {
                    response = client.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    inputStream = entity.getContent();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If execute failed, inputStream is still null, so building the reader throws and
                // the catch-all leaves json null. The connection manager is shut down in both
                // cases.
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            inputStream, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    inputStream.close();
                    json = sb.toString();
                } catch (Exception e) {}
                client.getConnectionManager().shutdown();
            }
            return json;
        }

        @Override
        protected void onPostExecute(String json) {}

        @Override
        protected void onProgressUpdate(Void... values) {}
    }
}

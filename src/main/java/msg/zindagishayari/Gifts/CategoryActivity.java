/*
 * Shows a list of gift categories loaded from a fixed HTTP endpoint. onCreate wires the toolbar
 * and views, then getData starts a background task that fetches the body through OkHttp with a
 * disk cache. The result comes back on the main thread to handleResult, which switches between the
 * content and no-internet layouts and passes a body to showList. showList parses the JSON array
 * into four parallel lists held in fields and installs a new gifts_cat_adapter over them.
 * retry_click reruns the same load when the device reports a connection.
 */
package msg.zindagishayari.Gifts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import msg.zindagishayari.Gifts.adapter.gifts_cat_adapter;
import msg.zindagishayari.R;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends AppCompatActivity {
    RecyclerView giftIdeasList;
    JSONArray jsonArray = null;

    List<String> titles = new ArrayList<>();
    List<String> serialNumbers = new ArrayList<>();
    List<String> tableIds = new ArrayList<>();
    List<String> images = new ArrayList<>();


    LinearLayout contentLayout, noInternetLayout;
    ProgressBar progressBar;

    String url, jsonResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Gift Ideas");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // for back button in top
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        giftIdeasList = findViewById(R.id.recyclerView_giftideas);
        giftIdeasList.setLayoutManager(new LinearLayoutManager(this));

        // Set once here; doInBackground reads this field, so it must be set before getData runs.
        url = "http://gifts-api.example/android/gifts/giftideas.php?order=" + "globalpriority";
        progressBar = findViewById(R.id.progress);
        contentLayout = findViewById(R.id.lllayout);
        noInternetLayout = findViewById(R.id.llayout_nointernet);

        getData(giftIdeasList);


    }

    private void getData(final RecyclerView list) {

        // Declared locally so each call builds a fresh task, since an AsyncTask instance can run
        // only once.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            HttpURLConnection connection = null;
            private Exception exception;

            @Override
            protected String doInBackground(String... params) {

                Cache cache = null;
                try {
                    // 10 * 1024 * 1024 = 10,485,760 bytes of disk for cached responses in the app
                    // cache directory.
                    int cacheSize = 10 * 1024 * 1024; // 10 MiB
                    cache = new Cache(getApplicationContext().getCacheDir(), cacheSize);
                    OkHttpClient client = new OkHttpClient.Builder()
                            .cache(cache)
                            .build();
                    // noCache makes OkHttp confirm any cached copy with the server before using
                    // it, so each load reaches the network.
                    CacheControl cacheControl = new CacheControl.Builder()
                            .maxAge(1, TimeUnit.DAYS)
                            .noCache()
                            .build();
                    Request request = new Request.Builder()
                            .cacheControl(cacheControl)
                            .url(url)
                            .build();

                    // Blocking call, allowed here because doInBackground runs off the main thread.
                    Response response = client.newCall(request).execute();
                    // The body is returned whatever the HTTP status; a body that is not a JSON
                    // array ends in showList's catch.
                    return response.body().string();

                } catch (UnknownHostException e) {
                    Log.d("TAG", "Unknown Host ex " + e.getMessage());
                } catch (MalformedURLException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    // Closed after each load: a new cache opens on the same directory next time.
                    if (cache != null) {
                        try {
                            cache.close();
                        } catch (IOException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                // Reached after any caught exception; null tells handleResult the load failed.
                return null;
            }


            @Override
            protected void onPostExecute(String result) {

                // Runs on the main thread, where views may be changed.
                handleResult(result);
            }

            @Override
            protected void onPreExecute() {

                // Before the fetch starts, hide the retry view and the list and show the spinner.
                noInternetLayout.setVisibility(View.GONE);
                giftIdeasList.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

            }

            protected void handleResult(String result) {

                // Undoes onPreExecute for every outcome, before the result is checked.
                giftIdeasList.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                // Null means the fetch failed. An empty body matches neither branch, so the
                // spinner is hidden, both layouts keep their state and any list from an earlier
                // load stays.
                if (result == null) {
                    // Skips the view changes when the activity is already closing.
                    if (!isFinishing()) {
                        contentLayout.setVisibility(View.GONE);
                        noInternetLayout.setVisibility(View.VISIBLE);
                    }
                } else if (result != null && result.length() > 0) {

                    noInternetLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    // Stored in a field because showList reads it from there, not from a
                    // parameter.
                    jsonResponse = result;
                    showList(list);
                }
            }
        }
        GetDataJSON getData = new GetDataJSON();
        getData.execute();
    }

    private void showList(RecyclerView list) {

        try {
            jsonArray = new JSONArray(jsonResponse);
            Log.d("TAG", "JSON array created");
            // Cleared first so a reload replaces the rows rather than appending to them.
            serialNumbers.clear();
            titles.clear();
            tableIds.clear();
            images.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                // A missing key makes getString throw, sending the whole load to the catch below
                // with the lists left partly filled.
                JSONObject object = jsonArray.getJSONObject(i);

                serialNumbers.add(object.getString("sno"));
                titles.add(object.getString("title"));
                tableIds.add(object.getString("tableid"));
                images.add(object.getString("img"));

            }
            // A new adapter is built on each load and given the same list objects this activity
            // keeps.
            gifts_cat_adapter ladapter = new gifts_cat_adapter(getApplicationContext(), serialNumbers, titles, tableIds, images);

            giftIdeasList.setAdapter(ladapter);
            Log.d("TAG", "Before ladapter");

        } catch (JSONException e) {
            e.printStackTrace();
            // Any other body shows the retry view, as a failed load does.
            contentLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * True only when an active network exists and reports connected; it checks the device's link,
     * not whether the server answers.
     */
    public boolean isInternetOn() {

        // get Connectivity Manager object to check connection
        ConnectivityManager connec = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connec
                .getActiveNetworkInfo() != null
                && connec.getActiveNetworkInfo()
                .isConnected()) {

            return true;
        } else {

            return false;
        }

    }

    public void retry_click(View view) {
        // Guards against a click arriving before onCreate has found the list.
        if (giftIdeasList == null) {
            return;
        } else if (isInternetOn()) {
            getData(giftIdeasList);
        } else {
            // With no network there is only a toast, and the retry view stays up.
            Toast.makeText(getApplicationContext(), "Internet Not Available", Toast.LENGTH_SHORT).show();
        }

    }
}

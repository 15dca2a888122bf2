/*
 * Downloads a JSON array for the table named in the launching intent and shows it as a list of
 * cards through gifts_adapter. onCreate reads the title and table extras, sets up the toolbar and
 * views, builds the request URL and calls getData. getData runs a background task that fetches the
 * body with OkHttp. Back on the main thread, the task stores the body in jsonData and calls
 * showList, which parses it into four parallel lists and installs a new adapter. A failed load or
 * an unparsable body swaps the content layout for the no-internet layout, and retry_click starts a
 * new load once a network is connected.
 */
package msg.zindagishayari.Gifts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import msg.zindagishayari.Gifts.adapter.gifts_adapter;
import msg.zindagishayari.R;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftsActivity extends AppCompatActivity {
    /**
     * jsonData holds the last response body; onPostExecute writes it just before showList parses
     * it.
     */
    String title, table, giftsUrl, jsonData;
    RecyclerView giftsRecyclerView;
    JSONArray jsonArray = null;
    /**
     * These are four parallel lists: index i of each describes row i, so they must stay the same
     * length for the adapter's per-position lookups.
     */
    List<String> titles = new ArrayList<String>();
    List<String> snos = new ArrayList<String>();
    List<String> images = new ArrayList<String>();
    List<String> tableIds = new ArrayList<String>();
    LinearLayout noInternetLayout, contentLayout;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gifts);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        table = intent.getStringExtra("table");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        giftsRecyclerView = findViewById(R.id.recyclerView_giftideas);
        giftsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The table extra is appended as is. If the extra is missing, string concatenation puts
        // the text null in the query.
        giftsUrl = "http://giftsbackend.example/android/gifts/gifts.php?table=" + table;
        progressBar = findViewById(R.id.progress);
        contentLayout = findViewById(R.id.lllayout);
        noInternetLayout = findViewById(R.id.llayout_nointernet);
        getData(giftsRecyclerView);
    }
    @SuppressLint("StaticFieldLeak")
    private void getData(final RecyclerView rv) {
        // onPreExecute and onPostExecute run on the main thread and may touch the views.
        // doInBackground runs on a worker thread and only returns the body or null.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            private Exception exception;
            HttpURLConnection connection = null;
            @Override
            protected void onPreExecute() {
                // Clears any earlier no-internet state and hides the list while the spinner shows,
                // so a retry looks like a fresh load.
                noInternetLayout.setVisibility(View.GONE);
                giftsRecyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            protected String doInBackground(String... params) {
                String responseBody = null;
                Cache cache = null;
                try {
                    int cacheSize = 10 * 1024 * 1024; // 10 MiB
                    cache = new Cache(getApplicationContext().getCacheDir(), cacheSize);
                    OkHttpClient client = new OkHttpClient.Builder()
                            .cache(cache)
                            .build();
                    // noCache makes OkHttp validate any stored response with the server before
                    // using it, rather than returning it straight from disk.
                    CacheControl cacheControl = new CacheControl.Builder()
                            .maxAge(1, TimeUnit.DAYS)
                            .noCache()
                            .build();
                    Request request = new Request.Builder()
                            .cacheControl(cacheControl)
                            .url(giftsUrl)
                            .build();
                    // execute is synchronous, which is allowed here because doInBackground runs
                    // off the main thread.
                    okhttp3.Response response = client.newCall(request).execute();
                    // The status code is not checked. An error page body comes back as text and is
                    // rejected later, when showList fails to parse it as a JSON array.
                    responseBody = response.body().string();
                } catch (UnknownHostException e1) {
                    Log.d("TAG", "Unknown Host ex "+e1.getMessage());
                    // The finally block still runs after this return and closes the cache. The
                    // IOException branches below also leave responseBody null, so these network
                    // failures reach onPostExecute as null.
                    return null;
                }catch(MalformedURLException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }catch(IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                } finally{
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
                return responseBody;
            }
            @Override
            protected void onPostExecute(String result) {
                // These two lines run on every outcome, before the result decides which layout
                // shows.
                giftsRecyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (result == null) {
                    // Skips the layout change if the activity is already closing.
                    if (!isFinishing()) {
                        contentLayout.setVisibility(View.GONE);
                        noInternetLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An empty body changes neither layout: the no-internet layout stays hidden
                    // from onPreExecute, and the content layout keeps its last visibility.
                    if (result != null && result.length() > 0) {
                        noInternetLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                        jsonData = result;
                        showList(rv);
                    }
                }
            }
        }
        GetDataJSON getd = new GetDataJSON();
        getd.execute();
    }
    /**
     * Each array element must have string fields "sno", "title", "tableid" and "img". A missing
     * field throws JSONException: the old adapter is kept and the retry view shows in its place.
     */
    private void showList(RecyclerView rv) {
        try {
            jsonArray = new JSONArray(jsonData);
            Log.d("TAG", "JSON array created");
            snos.clear();
            titles.clear();
            tableIds.clear();
            images.clear();
            // For example, [{"sno":"1","title":"Birthday","tableid":"bday","img":"b.png"}] adds
            // one entry to each list and so produces one row. An empty array [] gives an adapter
            // with no rows.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                snos.add(jsonObject.getString("sno"));
                titles.add(jsonObject.getString("title"));
                tableIds.add(jsonObject.getString("tableid"));
                images.add(jsonObject.getString("img"));
            }
            gifts_adapter ladapter = new gifts_adapter(getApplicationContext(), snos, titles, tableIds, images);
            // setAdapter replaces whatever adapter a previous load installed.
            giftsRecyclerView.setAdapter(ladapter);
            Log.d("TAG", "Before ladapter");
        } catch (JSONException e) {
            e.printStackTrace();
            // Any other body shows the retry view, as a failed load does.
            contentLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Returns true only when there is an active network that reports itself connected. A network
     * that is still connecting counts as offline.
     */
    public boolean isInternetOn() {
        ConnectivityManager connec = (ConnectivityManager) (getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
        return (activeNetwork != null) && (activeNetwork.isConnected());
    }
    /**
     * Returns quietly if onCreate has not set the list yet. Otherwise it starts a new getData only
     * when isInternetOn is true, and just shows a toast when it is not.
     */
    public void retry_click(View v){
        if (giftsRecyclerView == null)
            return;
        if(isInternetOn()){
            getData(giftsRecyclerView);
        }else {
            Toast.makeText(getApplicationContext(), "Internet Not Available", Toast.LENGTH_SHORT).show();
        }
    }
}

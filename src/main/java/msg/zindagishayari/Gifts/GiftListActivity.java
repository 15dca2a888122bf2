/*
 * Lists the gifts of one category, named by the title and table extras of the launching intent, in
 * an order kept in the MyPrefs shared preferences. onCreate reads the extras and the saved order,
 * wires the views and calls getData. getData's background task fetches the list through OkHttp and
 * hands the body, on the main thread, to handleResult and then to showList. showList fills four
 * parallel lists and installs a gift_list_adapter. The sort menu opens showSortDialog, which saves
 * the chosen order, updates the sorting field and reloads, and retry_click reloads with that same
 * field.
 */
package msg.zindagishayari.Gifts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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

import msg.zindagishayari.Gifts.adapter.gift_list_adapter;
import msg.zindagishayari.R;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftListActivity extends AppCompatActivity {

    JSONArray jsonArray = null;

    List<String> titles = new ArrayList<>();
    List<String> serialNumbers = new ArrayList<>();
    List<String> urls = new ArrayList<>();
    List<String> imageIds = new ArrayList<>();

    RecyclerView giftList;

    LinearLayout contentLayout, noInternetLayout;
    ProgressBar progressBar;

    String jsonResponse;

    /**
     * sorting is the order sent with each load, table names the category in every request URL, and
     * title only labels the toolbar.
     */
    String sorting, table, title;
    SharedPreferences preferences;
    /**
     * One editor is kept for the activity's life and reused by every sort choice.
     */
    SharedPreferences.Editor preferencesEditor;
    /**
     * Holds the last toast shown by showToast, so the next one can cancel it.
     */
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_list);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        table = intent.getStringExtra("table");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // for back button in top
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        giftList = findViewById(R.id.recyclerView_giftideas);
        giftList.setLayoutManager(new LinearLayoutManager(this));
        preferences = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // With nothing saved yet, the first load asks for popularity order.
        sorting = preferences.getString("sorting", "popularity");

        progressBar = findViewById(R.id.progress);
        contentLayout = findViewById(R.id.lllayout);
        noInternetLayout = findViewById(R.id.llayout_nointernet);

        getData(giftList, sorting);


    }

    /**
     * orderby is final so the local task class can read it; table is read from the field when the
     * task runs.
     */
    private void getData(final RecyclerView list, final String orderby) {

        // A fresh task is built per call, since an AsyncTask instance can run only once.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            HttpURLConnection connection = null;
            private Exception exception;

            @Override
            protected String doInBackground(String... params) {

                Cache cache = null;
                try {
                    // Built inside the task from the current table and orderby; for example, table
                    // books with orderby latest gives giftlist.php?table=books&sorting=latest.
                    String url = "http://gifts-api.example/android/gifts/giftlist.php?table=" + table + "&sorting=" + orderby;
                    // 10 * 1024 * 1024 = 10,485,760 bytes of disk for cached responses.
                    int cacheSize = 10 * 1024 * 1024; // 10 MiB
                    cache = new Cache(getApplicationContext().getCacheDir(), cacheSize);
                    OkHttpClient client = new OkHttpClient.Builder()
                            .cache(cache)
                            .build();
                    // noCache makes OkHttp confirm any cached copy with the server before using
                    // it.
                    CacheControl cacheControl = new CacheControl.Builder()
                            .maxAge(1, TimeUnit.DAYS)
                            .noCache()
                            .build();
                    Request request = new Request.Builder()
                            .cacheControl(cacheControl)
                            .url(url)
                            .build();

                    Response response = client.newCall(request).execute();
                    // Returned whatever the HTTP status; a body that is not a JSON array lands in
                    // showList's catch.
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

                handleResult(result);
            }

            @Override
            protected void onPreExecute() {

                // Runs before each fetch, including reloads after a sort change: it hides the
                // retry view and the list and shows the spinner.
                noInternetLayout.setVisibility(View.GONE);
                giftList.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

            }

            protected void handleResult(String result) {

                giftList.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                // Null shows the retry view unless the activity is closing. An empty body matches
                // neither branch, so the list shows again with any rows from the last load.
                if (result == null) {
                    if (!isFinishing()) {
                        contentLayout.setVisibility(View.GONE);
                        noInternetLayout.setVisibility(View.VISIBLE);
                    }
                } else if (result != null && result.length() > 0) {

                    noInternetLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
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
            // Cleared first so a reload after sorting replaces the rows instead of appending to
            // them.
            serialNumbers.clear();
            titles.clear();
            urls.clear();
            imageIds.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                // A missing key makes getString throw, sending the load to the catch with the
                // lists left partly filled.
                serialNumbers.add(object.getString("sno"));
                titles.add(object.getString("title"));
                urls.add(object.getString("url"));
                imageIds.add(object.getString("imgid"));

            }
            // Besides the four parallel lists it reads by position, the adapter also gets the
            // table and this activity.
            gift_list_adapter ladapter = new gift_list_adapter(getApplicationContext(), serialNumbers, titles, urls, imageIds, table, this);

            giftList.setAdapter(ladapter);
            Log.d("TAG", "Before ladapter");

        } catch (JSONException e) {
            e.printStackTrace();
            // Any other body shows the retry view, as a failed load does.
            contentLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * True only when an active network exists and reports connected; whether the server can be
     * reached is not tested.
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
        // Guards against a click that arrives before onCreate has found the list.
        if (giftList == null) {
            return;
        } else if (isInternetOn()) {
            // Uses the sorting field, so a retry keeps the order last chosen in the dialog.
            getData(giftList, sorting);
        } else {
            Toast.makeText(getApplicationContext(), "Internet Not Available", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sortmenu, menu);
        // Returning true makes the sort menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the sort item is handled here; every other item goes to the superclass.
        if (id == R.id.action_sort) {
            showSortDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void showSortDialog() {
        final CharSequence[] options = {"Popularity", "Latest", "Oldest"};
        // Index of the pre-checked option. It stays 0 (Popularity) when the saved value is
        // missing, since the default here is empty, or when the value is not recognised.
        int selected = 0;

        String order = preferences.getString("sorting", "");
        if (order.equals("popularity"))
            selected = 0;
        else if (order.equals("latest"))
            selected = 1;
        else if (order.equals("oldest"))
            selected = 2;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Sort Videos By:");
        alertDialogBuilder.setSingleChoiceItems(options, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // == compares references, and it matches because each array element and the
                // literal it is compared with are the same interned string constant.
                if (options[which] == "Popularity") {
                    preferencesEditor.putString("sorting", "popularity");
                    // commit writes the choice to storage synchronously before the toast shows.
                    preferencesEditor.commit();
                    showToast("Sorting by Popularity");

                } else if (options[which] == "Latest") {
                    preferencesEditor.putString("sorting", "latest");
                    preferencesEditor.commit();
                    showToast("Sorting by Latest Gifts");

                } else if (options[which] == "Oldest") {
                    preferencesEditor.putString("sorting", "oldest");
                    preferencesEditor.commit();
                    showToast("Sorting by Oldest Gifts");

                }
                // The dialog closes after one tap; choosing the option already checked still
                // reloads.
                dialog.dismiss();
                // Lowercasing the label gives the server value, e.g. "Latest" becomes "latest",
                // the same string saved to preferences; a retry reloads with it too.
                getData(giftList, sorting = options[which].toString().toLowerCase());
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }

    void showToast(String msg) {
        // Cancelling the previous toast lets rapid sort choices replace each other instead of
        // queueing.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}

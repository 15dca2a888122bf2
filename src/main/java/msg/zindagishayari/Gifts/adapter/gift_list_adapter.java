/*
 * Binds gift items to cards showing a title, serial number, link text and an image that Picasso
 * loads from an image id. Tapping a card sends a background GET that records a view for that
 * serial number and table, then opens the link text in a browser when it is an http or https URL.
 * The report icon opens a single-choice dialog. Pressing OK posts the chosen reason, the card's
 * texts, the table, the app name and device details as a multipart form from another background
 * task. Click handlers read the row's values back from its TextViews rather than from the lists.
 */
package msg.zindagishayari.Gifts.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import msg.zindagishayari.R;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class gift_list_adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Built once per adapter from the Build constants as four lines of text (SDK number, board,
     * brand and model) and sent as the udetails field of each flag.
     */
    String deviceInfo = "VERSION.SDK.NUMBER : " + Build.VERSION.SDK_INT +"\n"+ "BOARD : " + Build.BOARD +"\n"+ "BRAND : " + Build.BRAND +"\n"+ "MODEL : " + Build.MODEL;
    /**
     * title, urlid, img and sno are parallel lists indexed by row position. getItemCount uses the
     * size of title, so the other three must be at least as long.
     */
    private List<String> title;
    private List<String> urlid;
    private List<String> img;
    private List<String> sno;
    /**
     * One table name serves every row; it goes with each flag report and view update.
     */
    private String table;
    /**
     * Used for toasts, resources and starting the browser. The dialog uses activity instead, since
     * an AlertDialog needs an Activity's window.
     */
    Context context;
    /**
     * Holds the text of the reason last sent from the flag dialog.
     */
    String flagOption;
    /**
     * Holds the index of the reason currently checked in the flag dialog. It lives in a field
     * because the choice listener and the OK listener run separately.
     */
    public int checkedOption;
    private Activity activity;

    /**
     * Keeps the caller's list objects as given rather than copying them.
     */
    public gift_list_adapter(Context context, List<String> sno, List<String> title, List<String> urlid, List<String> images, String table, Activity activity) {
        this.context = context;
        this.sno = sno;
        this.title = title;
        this.urlid = urlid;
        this.img = images;
        this.table = table;
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_giftlist2, parent, false);
        return new View_Holder_Other(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates View_Holder_Other.
        View_Holder_Other viewHolder = (View_Holder_Other) holder;
        viewHolder.titleView.setText(title.get(position));
        viewHolder.snoView.setText(sno.get(position));
        viewHolder.urlIdView.setText(urlid.get(position));
        // The image id is placed between a fixed host path and a size suffix: id X gives a URL
        // ending in /images/I/X._SS160_.jpg.
        String imageUrl = "https://images-na.ssl-images-amazon.com/images/I/"+img.get(position)+"._SS160_.jpg";
        // The loading drawable shows until the download finishes.
        Picasso.get().load(imageUrl).placeholder(R.drawable.loading).into(viewHolder.imageView);
    }

    @Override
    public int getItemCount() {
        // A null title list gives an empty list of cards instead of a crash.
        return (null != title ? title.size() : 0);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Activity.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null);
    }

    /**
     * Accepts only http or https, in any letter case. A mailto link, a relative path or plain text
     * with no scheme yields a null or other scheme and returns false.
     */
    private static boolean isWebLink(Uri uri) {
        String scheme = uri.getScheme();
        return scheme != null
                && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }


    /**
     * Shows the four-reason dialog for one card. Only OK sends a report; Cancel just closes the
     * dialog. The parameters are final so the listeners can capture them.
     */
    void showFlagDialog(final String title, final String sno, final String table, final String url) {
        final CharSequence[] options = {"Gift Item Not Available", "Price Changed", "Item Not Appropriate", "Other Reasons"};
        // the dialog opens with the first option checked
        checkedOption = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
        builder.setTitle("Flag Item");
        builder
                .setSingleChoiceItems(options, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // item is an index into options, so options[checkedOption] on OK
                                // stays in range.
                                checkedOption = item;
                            }
                        })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If OK is pressed without touching the list, checkedOption is still 0,
                        // which matches the pre-checked first option.
                        flagOption = options[checkedOption].toString();
                        // The report uses the texts captured when the dialog opened, not values
                        // re-read from the card.
                        sendflag(title, sno, table, url, flagOption);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create().show();
    }

    @SuppressLint("StaticFieldLeak")
    private void sendflag(String title, String sno, String table, String url, String option) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            private Exception exception;
            HttpURLConnection connection = null;

            @Override
            protected void onPreExecute() {
                // The thanks toast shows before the request starts, so it appears whether or not
                // the upload succeeds.
                Toast.makeText(context.getApplicationContext(), "Thanks For Your Feedback. Our team will check it ASAP", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected String doInBackground(String... params) {
                String responseBody = null;
                try {
                    OkHttpClient client = new OkHttpClient();

                    // For example, choosing Price Changed sends that card's title, sno, table and
                    // url, the option text Price Changed, the app_name string and deviceInfo as
                    // seven form fields.
                    RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("title", title)
                            .addFormDataPart("sno", sno)
                            .addFormDataPart("table", table)
                            .addFormDataPart("url", url)
                            .addFormDataPart("option", option)
                            .addFormDataPart("appname", context.getString(R.string.app_name))
                            .addFormDataPart("udetails", deviceInfo)
                            .build();

                    // post(body) is applied after method, so it replaces the empty body and the
                    // request goes out as a POST carrying the multipart form.
                    Request request = new Request.Builder()
                            .url("http://giftsbackend.example/android/gifts/giftflag.php")
                            .method("POST", RequestBody.create(null, new byte[0]))
                            .post(body)
                            .build();

                    okhttp3.Response response = client.newCall(request).execute();
                    // The response body is only logged. A failure is logged too, and the user sees
                    // nothing beyond the earlier toast.
                    responseBody = response.body().string();
                    Log.d("TAG", "This is response " + responseBody);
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
                }
                return responseBody;
            }

            @Override
            protected void onPostExecute(String result) {
            }

        }
        GetDataJSON getd = new GetDataJSON();
        getd.execute();
    }

    /**
     * Argument order matters: UpdateViews reads params[0] as the serial number and params[1] as
     * the table.
     */
    private void updatesharedview(String sno, String table) {
        UpdateViews updateViews = new UpdateViews(context);
        updateViews.execute(sno, table);

    }

    @SuppressLint("StaticFieldLeak")
    class UpdateViews extends AsyncTask<String, Void, String> {
        private Context mContext;
        private Exception exception;
        HttpURLConnection connection = null;

        public UpdateViews(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(String[] params) {
            String responseBody = null;
            try {
                String serialNumber = params[0];
                String tablename = params[1];
                // For example, sno 7 and table toys give giftupdateviews.php?table=toys&sno=7.
                // Both values are inserted as is.
                String url = "http://giftsbackend.example/android/gifts/giftupdateviews.php?table=" + tablename + "&sno=" + serialNumber;
                Log.d("URL", "Update URL is " + url);

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();

                okhttp3.Response response = client.newCall(request).execute();
                // Nothing in this class reads the returned body; the call matters only for
                // reaching the server.
                responseBody = response.body().string();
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
            }

            return responseBody;
        }
    }


    /**
     * Listeners are set once, when the holder is created, but they read the TextViews at click
     * time. After recycling, they therefore act on whichever row is bound now.
     */
    class View_Holder_Other extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView urlIdView;
        TextView snoView;
        ImageView imageView, reportButton;

        View_Holder_Other(View v) {
            super(v);
            titleView = v.findViewById(R.id.txtTitle);
            urlIdView = v.findViewById(R.id.txturlid);
            snoView = v.findViewById(R.id.txtsno);
            imageView = v.findViewById(R.id.list_image);
            reportButton = v.findViewById(R.id.btnreport);
            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String ptitle = titleView.getText().toString();
                    String psno = snoView.getText().toString();
                    String purl = urlIdView.getText().toString();
                    // table is the adapter-wide table, not a per-row value.
                    showFlagDialog(ptitle, psno, table, purl);

                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                Toast.makeText(context.getApplicationContext(), "Opening Link", Toast.LENGTH_SHORT).show();
                // The view is recorded before the scheme check, so a tap counts even when the link
                // text is not a web URL and nothing opens.
                updatesharedview(snoView.getText().toString(), table);
                String surl = urlIdView.getText().toString();
                Uri link = Uri.parse(surl);
                if (!isWebLink(link)) {
                    return;
                }
                Intent tbrowse = new Intent(Intent.ACTION_VIEW);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
                // CATEGORY_BROWSABLE limits the targets to activities that accept links from a
                // browser.
                tbrowse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                tbrowse.addCategory(Intent.CATEGORY_BROWSABLE);
                tbrowse.setData(link);
                context.startActivity(tbrowse);

                }
            });
        }

        @Override
        public void onClick(View v) {

        }
    }
}

package msg.zindagishayari;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import msg.zindagishayari.Adapter.otheradapter;
import msg.zindagishayari.Gifts.GiftListActivity;
import msg.zindagishayari.Gifts.GiftsActivity;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the gifts section, through the real activities and adapters, against a server of
 * the test's own that the JVM's http proxy setting points the app's URLs at.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftsJobsTest {
    static final String CATEGORIES = "[{\"sno\":\"1\",\"title\":\"For Him\",\"tableid\":\"him\",\"img\":\"him.png\"},"
            + "{\"sno\":\"2\",\"title\":\"For Her\",\"tableid\":\"her\",\"img\":\"her.png\"}]";
    static final String GIFTS = "[{\"sno\":\"7\",\"title\":\"Watch\",\"url\":\"http://shop.example/watch\",\"imgid\":\"w1\"},"
            + "{\"sno\":\"9\",\"title\":\"Pen\",\"url\":\"market://details?id=pen\",\"imgid\":\"p1\"}]";

    final MockWebServer server = new MockWebServer();
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                gate.await();
                requests.add(request);
                for (Map.Entry<String, String> e : bodies.entrySet())
                    if (target(request).contains(e.getKey())) return new MockResponse().setBody(e.getValue());
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Robolectric.setupContentProvider(PicassoProvider.class);
        bodies.put("giftideas.php", CATEGORIES);
        bodies.put("gifts.php", CATEGORIES.replace("For ", "Sub "));
        bodies.put("giftlist.php", GIFTS);
        bodies.put("giftupdateviews.php", "1");
        bodies.put("giftflag.php", "ok");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The absolute URL that the app asked the proxy for. */
    static String target(RecordedRequest request) {
        return request.getRequestLine().split(" ")[1];
    }

    RecordedRequest request(String part) throws InterruptedException {
        waitFor(() -> requests.stream().anyMatch(r -> target(r).contains(part)));
        return requests.stream().filter(r -> target(r).contains(part)).findFirst().get();
    }

    void assertAsked(String url) throws InterruptedException {
        assertEquals(url, target(request(url)));
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView_giftideas);
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        return titles;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T openWithRows(Intent intent, int rows) throws Exception {
        T activity = open(intent);
        waitFor(() -> list(activity).getChildCount() == rows);
        return activity;
    }

    static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static Intent tapRow(Activity activity, int row) {
        list(activity).getChildAt(row).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String toolbarTitle(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    /** How many files directly in the app's cache directory this process holds open. */
    static long openCacheFiles() throws Exception {
        Path cacheDir = RuntimeEnvironment.getApplication().getCacheDir().getCanonicalFile().toPath();
        long open = 0;
        for (File fd : new File("/proc/self/fd").listFiles())
            if (cacheDir.equals(fd.getCanonicalFile().toPath().getParent())) open++;
        return open;
    }

    Intent giftListIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), GiftListActivity.class)
                .putExtra("title", "Watches").putExtra("table", "watches");
    }

    @Test
    public void launcherShowsCategoriesFromTheBackend() throws Exception {
        gate = new CountDownLatch(1);
        Activity activity = open(launchIntent());
        assertEquals("Gift Ideas", toolbarTitle(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        gate.countDown();
        waitFor(() -> list(activity).getChildCount() == 2);
        assertEquals(Arrays.asList("For Him", "For Her"), titles(list(activity)));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertAsked("http://gifts-api.example/android/gifts/giftideas.php?order=globalpriority");
        assertAsked("http://giftsbackend.example/img/gifts/him.png");
        assertEquals(0, openCacheFiles());
    }

    @Test
    public void categoryRowOpensItsSubCategories() throws Exception {
        Intent intent = tapRow(openWithRows(launchIntent(), 2), 1);
        assertEquals(GiftsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("For Her", intent.getStringExtra("title"));
        assertEquals("her", intent.getStringExtra("table"));
        requests.clear();
        GiftsActivity gifts = openWithRows(intent, 2);
        assertEquals("For Her", toolbarTitle(gifts));
        assertEquals(Arrays.asList("Sub Him", "Sub Her"), titles(list(gifts)));
        assertAsked("http://giftsbackend.example/android/gifts/gifts.php?table=her");
        Toolbar toolbar = gifts.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        assertTrue(gifts.isFinishing());
    }

    @Test
    public void subCategoryRowOpensItsGiftList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiftsActivity.class)
                .putExtra("title", "For Him").putExtra("table", "him");
        intent = tapRow(openWithRows(intent, 2), 0);
        assertEquals(GiftListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Sub Him", intent.getStringExtra("title"));
        GiftListActivity list = openWithRows(intent, 2);
        assertEquals("Sub Him", toolbarTitle(list));
        assertEquals(Arrays.asList("Watch", "Pen"), titles(list(list)));
        assertAsked("http://gifts-api.example/android/gifts/giftlist.php?table=him&sorting=popularity");
        assertEquals(0, openCacheFiles());
    }

    @Test
    public void sortChoiceIsSavedAndReloads() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .edit().putString("sorting", "oldest").commit();
        GiftListActivity activity = openWithRows(giftListIntent(), 2);
        assertAsked("http://gifts-api.example/android/gifts/giftlist.php?table=watches&sorting=oldest");
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getCheckedItemPosition());
        requests.clear();
        shadowOf(choices).performItemClick(1);
        assertEquals("latest", activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("sorting", null));
        assertEquals("Sorting by Latest Gifts", ShadowToast.getTextOfLatestToast());
        assertAsked("http://gifts-api.example/android/gifts/giftlist.php?table=watches&sorting=latest");
        requests.clear();
        activity.retry_click(null);
        assertAsked("http://gifts-api.example/android/gifts/giftlist.php?table=watches&sorting=latest");
    }

    @Test
    public void giftRowCountsTheViewAndOpensOnlyWebLinks() throws Exception {
        GiftListActivity activity = openWithRows(giftListIntent(), 2);
        Intent browse = tapRow(activity, 0);
        assertEquals("Opening Link", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://shop.example/watch", browse.getDataString());
        assertTrue(browse.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertAsked("http://giftsbackend.example/android/gifts/giftupdateviews.php?table=watches&sno=7");
        assertNull(tapRow(activity, 1));
        assertAsked("http://giftsbackend.example/android/gifts/giftupdateviews.php?table=watches&sno=9");
    }

    @Test
    public void flagPostsTheChosenReasonAndCancelSendsNothing() throws Exception {
        GiftListActivity activity = openWithRows(giftListIntent(), 2);
        View report = list(activity).getChildAt(1).findViewById(R.id.btnreport);
        report.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        report.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Flag Item", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        shadowOf(dialog.getListView()).performItemClick(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Thanks For Your Feedback. Our team will check it ASAP", ShadowToast.getTextOfLatestToast());
        RecordedRequest flag = request("http://giftsbackend.example/android/gifts/giftflag.php");
        assertEquals("POST", flag.getMethod());
        Map<String, String> form = new HashMap<>();
        Matcher part = Pattern.compile("name=\"(\\w+)\"\r\n.*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(flag.getBody().readUtf8());
        while (part.find()) form.put(part.group(1), part.group(2));
        assertEquals("Pen", form.get("title"));
        assertEquals("9", form.get("sno"));
        assertEquals("watches", form.get("table"));
        assertEquals("market://details?id=pen", form.get("url"));
        assertEquals("Item Not Appropriate", form.get("option"));
        assertEquals("Gift Ideas", form.get("appname"));
        assertTrue(form.get("udetails").startsWith("VERSION.SDK.NUMBER : "));
        assertEquals(1, requests.stream().filter(r -> target(r).contains("giftflag.php")).count());
    }

    @Test
    public void failedLoadShowsNoInternetAndRetryReloads() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Activity activity = open(launchIntent());
        View noInternet = activity.findViewById(R.id.llayout_nointernet);
        waitFor(() -> noInternet.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.lllayout).getVisibility());
        View retry = ((android.view.ViewGroup) noInternet).getChildAt(1);

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        retry.performClick();
        assertEquals("Internet Not Available", ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idle();
        assertTrue(requests.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        retry.performClick();
        waitFor(() -> list(activity).getChildCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lllayout).getVisibility());
        assertEquals(View.GONE, noInternet.getVisibility());
    }

    @Test
    public void unexpectedBodyShowsTheRetryView() throws Exception {
        bodies.put("gifts.php", "[{\"sno\":\"1\",\"title\":\"A\",\"tableid\":\"a\",\"img\":\"a.png\"},{\"sno\":\"2\"}]");
        Activity activity = open(new Intent(RuntimeEnvironment.getApplication(), GiftsActivity.class)
                .putExtra("title", "For Him").putExtra("table", "him"));
        View noInternet = activity.findViewById(R.id.llayout_nointernet);
        waitFor(() -> noInternet.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.lllayout).getVisibility());
    }

    @Test
    public void otherAppsAdapterShowsOneCardPerTitle() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(context));
        list.setAdapter(new otheradapter(context, Arrays.asList("1", "2"), Arrays.asList("Quotes", "Jokes"),
                Arrays.asList("com.a.quotes", "com.a.jokes"), Arrays.asList("http://giftsbackend.example/img/gifts/q.png", "http://giftsbackend.example/img/gifts/j.png"),
                Arrays.asList("Daily quotes", "Daily jokes")));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("Jokes", ((TextView) second.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Daily jokes", ((TextView) second.findViewById(R.id.txtdescription)).getText().toString());
        assertEquals("com.a.jokes", ((TextView) second.findViewById(R.id.txtpackage)).getText().toString());
        assertNotNull(((android.widget.ImageView) second.findViewById(R.id.list_image)).getDrawable());
    }
}

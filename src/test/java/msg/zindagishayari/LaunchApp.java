package msg.zindagishayari;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part for ./start, not a test (the test run leaves it out): starts the activity named
 * by the manifest's launch intent as Android would, runs the main looper until the first screen
 * has loaded, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Activity activity = GiftsJobsTest.open(GiftsJobsTest.launchIntent());
        GiftsJobsTest.waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        shadowOf(getMainLooper()).idle();
        System.out.println("== " + GiftsJobsTest.toolbarTitle(activity));
        if (activity.findViewById(R.id.llayout_nointernet).getVisibility() == View.VISIBLE)
            System.out.println("(no internet: the backend could not be reached)");
        for (String title : GiftsJobsTest.titles(GiftsJobsTest.list(activity)))
            System.out.println("- " + title);
    }
}

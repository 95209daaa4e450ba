/*
 * Drives the app in Robolectric from the manifest's launcher activity through the first-start
 * screens, and writes a PNG of each screen as it goes. The steps must run in this order: consent
 * dialog, instructions, title picker, start page, then the start page scrolled to its end. Each
 * step waits on a condition through idleUntil, which advances the main looper's clock and sleeps
 * in real time in turns, so that background threads can finish and post their results back.
 * idleWhileCoversLoad uses the same loop with a 3 s step and stops once the number of cover images
 * that have a drawable is the same on two checks in a row. picker returns the dialog fragment
 * tagged "user_title" only while it is resumed.
 */
package se.synenia.media.reader.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import se.synenia.media.reader.R;

/**
 * The app's start, as README's start command (Start) runs it, with the content server stand-in
 * running; not part of the test suite. The manifest's launcher activity, a first start through the consent intro,
 * the instructions and the title picker to the loaded start page. Saves a screenshot of each screen in
 * target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-hdpi")
public class AppStart {
    /**
     * A path relative to the working directory; save creates the folder when it first writes.
     */
    private static final File SCREENSHOTS = new File("target/screenshots");

    @Test
    public void start() throws Exception {
        // The launcher comes from the package manager, so the run starts whatever activity the
        // manifest marks as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume. The cast is needed because
        // picker reads the support fragment manager.
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        // A first start asks for consent to what the app configuration's consent platform lists.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        save("0-consent", activity, ShadowAlertDialog.getLatestAlertDialog());
        // The next wait expects this click on the positive button to lead to the instructions
        // view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        idleUntil(() -> activity.findViewById(R.id.instructions_continue) != null);
        save("1-instructions", activity, null);

        activity.findViewById(R.id.instructions_continue).performClick();
        // The picker counts only once it is resumed and its list has laid out at least one row,
        // because row 0 is clicked next.
        idleUntil(() -> picker(activity) != null && picker(activity).getRecyclerView().getChildCount() > 0);
        save("2-title-picker", activity, picker(activity).getDialog());

        View title = picker(activity).getRecyclerView().getChildAt(0).findViewById(R.id.item_text);
        // Prints the chosen title so the run log shows which one the later screenshots belong to.
        System.out.println("Choosing " + ((TextView) title).getText());
        title.performClick();
        // The picker must be gone and at least one cover must show, so the start page has begun to
        // fill.
        idleUntil(() -> picker(activity) == null && coversShown(activity.getWindow().getDecorView()) > 0);
        idleWhileCoversLoad(activity);
        save("3-start-page", activity, null);

        ScrollView page = activity.findViewById(R.id.scrollView);
        // Lines up the bottom of the content with the bottom of the view. For example, content
        // 3000 px high in a 1200 px view scrolls to y 1800.
        page.scrollTo(0, page.getChildAt(0).getHeight() - page.getHeight());
        // What the view root does on a scroll when it draws; Robolectric's doesn't draw.
        ReflectionHelpers.callInstanceMethod(page.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Covers further down can appear only after the scroll notice, so the wait runs again
        // before the last screenshot.
        idleWhileCoversLoad(activity);
        save("4-start-page-end", activity, null);
    }

    /**
     * Returns null both when no fragment has the tag and when it exists but is not resumed. So the
     * check before the start page sees the picker as gone as soon as it leaves the resumed state.
     */
    private static Picker picker(FragmentActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("user_title");
        return f == null || !f.isResumed() ? null : new Picker((DialogFragment) f);
    }

    /**
     * requireView and requireDialog throw when the view or dialog is absent; the resumed check in
     * picker keeps callers from reaching them then.
     */
    private record Picker(DialogFragment fragment) {
        androidx.recyclerview.widget.RecyclerView getRecyclerView() {
            return fragment.requireView().findViewById(R.id.title_list);
        }

        Dialog getDialog() {
            return fragment.requireDialog();
        }
    }

    /**
     * Counts depth first. A view with the cover id counts 1 if its image has a drawable and 0 if
     * not, and its children are not visited. A group adds up its children's counts. The cast
     * assumes every cover_image view is an ImageView.
     */
    private static int coversShown(View view) {
        if (view.getId() == R.id.cover_image) return ((ImageView) view).getDrawable() != null ? 1 : 0;
        int count = 0;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) count += coversShown(group.getChildAt(i));
        }
        return count;
    }

    /** Idles until no more covers show up for 3 s. */
    private static void idleWhileCoversLoad(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda keep the last count. Starting at -1 makes the first
        // check fail, because a count is never below 0.
        int[] shown = {-1};
        idleUntil(() -> {
            int now = coversShown(activity.getWindow().getDecorView());
            // Stops when two checks 3 s apart agree. For example, counts of 4, then 6, then 6 stop
            // at the third check.
            if (now == shown[0]) return true;
            shown[0] = now;
            return false;
        }, Duration.ofSeconds(3));
    }

    /** Runs the main looper (and its clock) while the app's threads work, until the condition holds or 60 s pass. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        idleUntil(condition, Duration.ofMillis(100));
    }

    private static void idleUntil(BooleanSupplier condition, Duration step) throws InterruptedException {
        // The 60 s limit uses the wall clock, not the looper's clock, so slow background threads
        // use up the limit too.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            idle(step);
        }
    }

    private static void idle(Duration duration) throws InterruptedException {
        // Runs rounds of 50 ms: a 100 ms step gives two rounds and a 3 s step gives sixty.
        // Anything under 50 ms still gives one round, and zero gives none.
        for (long t = 0; t < duration.toMillis(); t += 50) {
            // Advancing the looper's clock runs delayed posts that are due. The sleep after it
            // gives real threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The activity's window, with the dialog's over it (dimmed) when there is one. */
    private static void save(String name, Activity activity, Dialog dialog) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Sized to the decor view as laid out under the configured qualifiers. Native graphics
        // mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            // A black layer at alpha 128 of 255 dims the activity before the dialog is drawn over
            // it.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            dialog.getWindow().getDecorView().draw(canvas);
        }
        SCREENSHOTS.mkdirs();
        File file = new File(SCREENSHOTS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + file.getAbsolutePath());
    }
}

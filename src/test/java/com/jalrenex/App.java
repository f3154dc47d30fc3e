/*
 * Simulates a user driving the app under Robolectric, with all state held in static fields shared
 * by every test in the JVM. start() resets that state and opens an activity as the only entry of a
 * private controller stack, and every gesture ends in settle(). settle() idles the main looper,
 * draws a few frames, and lets follow() push activities the app started or pop ones that finished,
 * until the looper and the request count stay quiet. watchQueue() hooks the app's Volley queue,
 * both to count requests in flight and to turn requests named through failNext() into timeouts.
 * View lookups turn id names into resource ids and search the showing dialog's window before the
 * activity.
 */
package com.jalrenex;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.jalrenex.controller.AppController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric as a finger would: starts the launcher activity, follows the
 * activities it starts, idles the main looper until network replies and timers settle, and finds
 * views by id name in the topmost window (a showing dialog first). Used by the tests and by Launcher.
 */
public class App {
    /**
     * Public so tests can read and edit the stub's store directly; only server() assigns it.
     */
    public static StubServer server;
    /**
     * Activity controllers, oldest first; the last one is current(). open pushes onto it, follow
     * pops finishing activities off it, and start empties it.
     */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Requests queued on the watched queue but not yet reported finished; settle treats any
     * nonzero value as busy.
     */
    private static final AtomicInteger inFlight = new AtomicInteger();
    /**
     * Compared by identity so the listener is installed once per queue instance, even though
     * watchQueue runs every settle round.
     */
    private static RequestQueue watched;
    /** Endpoints whose next request times out (see failNext). */
    private static final Set<String> failing = new HashSet<>();
    /**
     * Count of pictures made by pick; each one shifts the hue so successive pictures differ in
     * content.
     */
    private static int picks;
    /**
     * Reused by draw as long as the window keeps the same width and height.
     */
    private static Bitmap frame;
    /** Intents the app sent outside itself (dialer, share chooser, browser...). */
    public static final List<Intent> external = new ArrayList<>();

    /** Starts the web service replacement once per JVM and points WS at it before WS loads. */
    public static synchronized StubServer server() {
        // Synchronized and lazy, so one server serves the whole JVM; the port comes from the
        // ws.port system property and is 0 when that is unset.
        if (server == null) {
            try {
                server = StubServer.start(Integer.getInteger("ws.port", 0));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Set only after start succeeded, so ws.main always names a running server's base URL.
            System.setProperty("ws.main", server.baseUrl());
        }
        return server;
    }

    /** Starts the manifest's launcher activity, as the home screen would. */
    public static Activity launch(boolean settle) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent, settle);
    }

    /** Starts one activity of the app with the given intent as the only one of the stack. */
    public static Activity start(Intent intent, boolean settle) {
        // Every entry point resets the shared lists so intents, pending failures and activities
        // from an earlier test cannot leak into this one.
        server();
        stack.clear();
        external.clear();
        failing.clear();
        // Installed before open so requests made during the first activity's onCreate are already
        // counted.
        watchQueue();
        open(intent);
        if (settle) settle();
        return current();
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent intent) {
        try {
            ComponentName cn = intent.getComponent();
            // The class is loaded from the intent's explicit component; follow only routes intents
            // whose component is in this package here.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
            // With FLAG_ACTIVITY_CLEAR_TASK every controller is destroyed, as when the task is
            // cleared; otherwise only the top one is paused and stopped, so follow can restart and
            // resume it when the new one finishes.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> c : stack) c.pause().stop().destroy();
                stack.clear();
            } else if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null only when the stack is empty; most helpers call it unchecked and so need start() to
     * have run.
     */
    public static Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Idles the main looper until no request is in flight and nothing is due, following activity changes. */
    public static void settle() {
        // Stops after 20 s of wall time or after 25 quiet rounds in a row. Each round advances the
        // main looper's clock by 100 ms, so 25 quiet rounds let at least 2.5 s of looper time pass
        // after the last activity, and timers shorter than that fire.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0, frames = 0;
        while (System.currentTimeMillis() < end && quiet < 25) {
            // Checked every round because the app's controller may hand out a new queue after an
            // activity change.
            watchQueue();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Frames move what slides, such as the drawer; a few suffice, and more would keep endless animations going.
            if (!stack.isEmpty() && frames++ < 10) draw();
            // follow runs before the idle test, so a started or finished activity resets the quiet
            // count.
            boolean moved = follow();
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && inFlight.get() == 0 && !moved;
            quiet = idle ? quiet + 1 : 0;
            try {
                // Real sleeps give network threads time to deliver replies: short while idle,
                // longer while busy. An interrupt ends settling at once.
                Thread.sleep(idle ? 5 : 20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void watchQueue() {
        RequestQueue q = AppController.getInstance().getRequestQueue();
        if (q != watched) {
            watched = q;
            // Requests of a previous queue will never report to this listener, so the count
            // restarts at zero.
            inFlight.set(0);
            q.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
                // The endpoint is the URL text after the last '/', so ".../offerlist" matches
                // "offerlist". remove succeeds once, so each failNext call fails exactly one
                // request.
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && failing.remove(request.getUrl().substring(request.getUrl().lastIndexOf('/') + 1))) {
                    // The error listener is taken before cancel so the request's own reply is
                    // dropped. The timeout is posted to the main looper so it reaches the app
                    // during settle, as a real delivery would.
                    Response.ErrorListener listener = request.getErrorListener();
                    request.cancel();
                    new Handler(Looper.getMainLooper()).post(() -> listener.onErrorResponse(new TimeoutError()));
                }
                // Clamped at zero so a finish for a request queued before this listener was
                // installed cannot push the count negative.
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.updateAndGet(n -> Math.max(0, n - 1));
            });
        }
    }

    /** The app's next request to that endpoint (e.g. "offerlist") fails as on a network timeout, before it is sent. */
    public static void failNext(String endpoint) {
        // Kept in a set, so naming the same endpoint twice before a request still fails only one
        // request.
        failing.add(endpoint);
    }

    private static boolean follow() {
        boolean moved = false;
        Intent next;
        // Drains every activity start since the last call. Explicit intents into this package are
        // opened on the stack, and all others (implicit ones, other packages) are only recorded in
        // external.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                open(next);
            } else {
                external.add(next);
            }
            moved = true;
        }
        // Then pops finishing activities, destroying each and restarting and resuming the one
        // below, as Back would. Because it loops, a chain of finishes unwinds several levels. The
        // stack can end empty, and current() is then null.
        while (!stack.isEmpty() && current().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            moved = true;
        }
        return moved;
    }

    /** The newest dialog still showing, or null. */
    private static Dialog dialog() {
        // The shown list also keeps dismissed dialogs, so it is walked newest first and the first
        // one still showing wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** The showing dialog's window, else the activity's. */
    public static View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    public static View view(String idName) {
        // Names resolve against the com.jalrenex package; an unknown name gives 0. The root is
        // searched first, then the activity, so views under an open dialog are still found.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "com.jalrenex");
        View v = id == 0 ? null : root().findViewById(id);
        if (v == null && id != 0) v = current().findViewById(id);
        // describe adds activity, fragment and visible texts to make the failure self-explaining.
        if (v == null) throw new AssertionError("no view " + idName + " on " + describe());
        return v;
    }

    /** The view with that id inside the row or page at that position of a list, grid or pager, brought on screen. */
    public static View view(String listName, int position, String idName) {
        View list = view(listName), row = null;
        // Pages are jumped to without animation and settled so the page exists. Child order does
        // not follow adapter position, so each child is matched by the position stored in its
        // layout params.
        if (list instanceof ViewPager) {
            ((ViewPager) list).setCurrentItem(position, false);
            settle();
            for (int i = 0; i < ((ViewPager) list).getChildCount(); i++) {
                if (pagePosition(((ViewPager) list).getChildAt(i)) == position) row = ((ViewPager) list).getChildAt(i);
            }
        } else if (list instanceof AdapterView) {
            AdapterView<?> l = (AdapterView<?>) list;
            // Scrolls only when the row is off screen. The child index is then relative to the
            // first visible row: first visible 3 and position 5 give child 2.
            if (position < l.getFirstVisiblePosition() || position > l.getLastVisiblePosition()) {
                l.setSelection(position);
                settle();
            }
            row = l.getChildAt(position - l.getFirstVisiblePosition());
        } else if (list instanceof RecyclerView) {
            row = holder((RecyclerView) list, position).itemView;
        }
        // A row that was not found skips the lookup and ends in the AssertionError below.
        View v = row == null ? null : row.findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "com.jalrenex"));
        if (v == null) throw new AssertionError("no view " + idName + " at " + listName + ":" + position + " on " + describe());
        return v;
    }

    private static int pagePosition(View page) {
        try {
            // ViewPager.LayoutParams.position is not public, so it is read by reflection.
            java.lang.reflect.Field f = ViewPager.LayoutParams.class.getDeclaredField("position");
            f.setAccessible(true);
            return f.getInt(page.getLayoutParams());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static RecyclerView.ViewHolder holder(RecyclerView r, int position) {
        // Forces a measure and a 1000 by 10000 layout so the recycler attaches holders.
        // findViewHolderForAdapterPosition only returns attached holders, so a position outside
        // that area yields null.
        r.measure(0, 0);
        r.layout(0, 0, 1000, 10000);
        return r.findViewHolderForAdapterPosition(position);
    }

    public static void tap(String idName) {
        tap(view(idName));
    }

    public static void tap(View v) {
        // Every gesture ends in settle so the caller sees the state after requests and navigation
        // have finished.
        if (!v.performClick()) v.callOnClick();
        settle();
    }

    public static void type(String idName, String text) {
        type(view(idName), text);
    }

    public static void type(View v, String text) {
        ((EditText) v).setText(text);
        settle();
    }

    /** Taps the toolbar's navigation button, which has no id: it opens or closes the drawer. */
    public static void drawer() {
        Toolbar toolbar = current().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            // The navigation button has no id, so it is recognised by showing the same drawable
            // object as the toolbar's navigation icon.
            if (v instanceof ImageButton && ((ImageButton) v).getDrawable() == toolbar.getNavigationIcon()) {
                tap(v);
                return;
            }
        }
        throw new AssertionError("no navigation button on " + describe());
    }

    /**
     * Answers the app's last camera or gallery request with a generated picture, as those apps would:
     * the camera writes it where it was told to, the gallery hands over a file. Returns the picture.
     */
    public static byte[] pick() throws Exception {
        Intent ask = null;
        // All recorded intents are scanned and the last camera or gallery request wins.
        for (Intent i : external) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()) || Intent.ACTION_GET_CONTENT.equals(i.getAction())) ask = i;
        }
        if (ask == null) throw new AssertionError("no camera or gallery request on " + describe());
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Color.getHSBColor keeps only the fraction of the hue, so the steps wrap: the 1st pick
        // has hue 0, the 2nd 0.29, and the 5th 1.16, read as 0.16.
        g.setColor(java.awt.Color.getHSBColor(picks++ * 0.29f, 0.6f, 0.9f));
        g.fillRect(0, 0, 320, 240);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Intent data = null;
        // The camera answer writes the bytes to the EXTRA_OUTPUT URI and returns no data intent;
        // the gallery answer puts the picture in a temp file and returns that file's URI as data.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(ask.getAction())) {
            try (OutputStream out = current().getContentResolver().openOutputStream(ask.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(png.toByteArray());
            }
        } else {
            File f = File.createTempFile("picked", ".png");
            Files.write(f.toPath(), png.toByteArray());
            data = new Intent().setData(Uri.fromFile(f));
        }
        // Threads started while the result is handled are each joined for up to 5 s, so background
        // work on the picture ends before settle looks for quiet.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        shadowOf(current()).receiveResult(ask, Activity.RESULT_OK, data);
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(5000);
        settle();
        return png.toByteArray();
    }

    public static void item(String idName, int position) {
        View v = view(idName);
        // Each widget gets its own selection path. Expandable lists take flat positions with a
        // null view, other adapter views get a freshly built row, and recycler rows get a click on
        // their clickable part.
        if (v instanceof AbsSpinner) {
            ((AbsSpinner) v).setSelection(position);
        } else if (v instanceof ViewPager) {
            ((ViewPager) v).setCurrentItem(position);
        } else if (v instanceof ExpandableListView) {
            ExpandableListView l = (ExpandableListView) v;
            l.performItemClick(null, position, l.getItemIdAtPosition(position));
        } else if (v instanceof AdapterView) {
            AdapterView<?> l = (AdapterView<?>) v;
            l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getItemIdAtPosition(position));
        } else if (v instanceof RecyclerView) {
            clickable(holder((RecyclerView) v, position).itemView).performClick();
        }
        settle();
    }

    /** The row itself, or the first view inside it that handles clicks. */
    private static View clickable(View v) {
        // Depth first; the first view with a click listener wins. If none has one, the row itself
        // is returned and its click does nothing.
        if (v.hasOnClickListeners() || !(v instanceof ViewGroup)) return v;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = clickable(((ViewGroup) v).getChildAt(i));
            if (c.hasOnClickListeners()) return c;
        }
        return v;
    }

    public static void menu(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "com.jalrenex");
        // A bare RoboMenuItem carrying the resolved id goes straight to onMenuItemSelected, so no
        // inflated menu is needed.
        MenuItem item = new RoboMenuItem(id);
        current().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    public static void back() {
        Dialog d = dialog();
        // A showing dialog takes Back before the activity, as on a device.
        if (d != null) d.onBackPressed();
        else current().onBackPressed();
        settle();
    }

    /** The texts shown in the topmost window. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(root(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Views that are hidden, or that have a hidden ancestor, are skipped. An empty EditText
        // reports its hint. Texts are trimmed, blanks dropped, and the order is a depth-first walk
        // of the tree.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = v instanceof EditText && ((EditText) v).getText().length() == 0 ? ((EditText) v).getHint() : ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    public static Fragment topFragment() {
        Activity a = current();
        if (!(a instanceof FragmentActivity)) return null;
        List<Fragment> fs = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
        // The newest visible fragment in the manager's list counts as the top one; a
        // non-FragmentActivity gives null.
        for (int i = fs.size() - 1; i >= 0; i--) if (fs.get(i).isVisible()) return fs.get(i);
        return null;
    }

    public static String describe() {
        Fragment f = topFragment();
        return current().getClass().getSimpleName() + (f == null ? "" : " / " + f.getClass().getSimpleName())
                + " " + texts();
    }

    /** Draws the topmost window as a frame on the device would, which moves what slides (the drawer); null before its first layout. */
    private static Bitmap draw() {
        View v = root();
        // Width 0 means the window has not been laid out yet, so nothing is drawn.
        if (v.getWidth() == 0) return null;
        if (frame == null || frame.getWidth() != v.getWidth() || frame.getHeight() != v.getHeight())
            frame = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(frame));
        return frame;
    }

    /** Writes a PNG of the topmost window to target/screens/<name>.png. */
    public static void screen(String name) throws IOException {
        // Writes no file when the window has not been laid out.
        Bitmap b = draw();
        if (b == null) return;
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

package com.jalrenex;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.jalrenex.controller.AppController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric as a finger would: starts the launcher activity, follows the
 * activities it starts, idles the main looper until network replies and timers settle, and finds
 * views by id name in the topmost window (a showing dialog first). Used by the tests and by Launcher.
 */
public class App {
    public static StubServer server;
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final AtomicInteger inFlight = new AtomicInteger();
    private static RequestQueue watched;
    /** Intents the app sent outside itself (dialer, share chooser, browser...). */
    public static final List<Intent> external = new ArrayList<>();

    /** Starts the web service replacement once per JVM and points WS at it before WS loads. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(Integer.getInteger("ws.port", 0));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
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
        server();
        stack.clear();
        external.clear();
        watchQueue();
        open(intent);
        if (settle) settle();
        return current();
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent intent) {
        try {
            ComponentName cn = intent.getComponent();
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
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

    public static Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Idles the main looper until no request is in flight and nothing is due, following activity changes. */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 25) {
            watchQueue();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            boolean moved = follow();
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && inFlight.get() == 0 && !moved;
            quiet = idle ? quiet + 1 : 0;
            try {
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
            inFlight.set(0);
            q.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.updateAndGet(n -> Math.max(0, n - 1));
            });
        }
    }

    private static boolean follow() {
        boolean moved = false;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                open(next);
            } else {
                external.add(next);
            }
            moved = true;
        }
        while (!stack.isEmpty() && current().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            moved = true;
        }
        return moved;
    }

    /** The newest dialog still showing, or null. */
    private static Dialog dialog() {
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
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "com.jalrenex");
        View v = id == 0 ? null : root().findViewById(id);
        if (v == null && id != 0) v = current().findViewById(id);
        if (v == null) throw new AssertionError("no view " + idName + " on " + describe());
        return v;
    }

    public static void tap(String idName) {
        View v = view(idName);
        if (!v.performClick()) v.callOnClick();
        settle();
    }

    public static void type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        settle();
    }

    public static void item(String idName, int position) {
        View v = view(idName);
        if (v instanceof android.support.v4.view.ViewPager) {
            ((android.support.v4.view.ViewPager) v).setCurrentItem(position);
        } else if (v instanceof ExpandableListView) {
            ExpandableListView l = (ExpandableListView) v;
            l.performItemClick(null, position, l.getItemIdAtPosition(position));
        } else if (v instanceof AdapterView) {
            AdapterView<?> l = (AdapterView<?>) v;
            l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getItemIdAtPosition(position));
        } else if (v instanceof android.support.v7.widget.RecyclerView) {
            android.support.v7.widget.RecyclerView r = (android.support.v7.widget.RecyclerView) v;
            r.measure(0, 0);
            r.layout(0, 0, 1000, 10000);
            clickable(r.findViewHolderForAdapterPosition(position).itemView).performClick();
        }
        settle();
    }

    /** The row itself, or the first view inside it that handles clicks. */
    private static View clickable(View v) {
        if (v.hasOnClickListeners() || !(v instanceof ViewGroup)) return v;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = clickable(((ViewGroup) v).getChildAt(i));
            if (c.hasOnClickListeners()) return c;
        }
        return v;
    }

    public static void menu(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "com.jalrenex");
        MenuItem item = new RoboMenuItem(id);
        current().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    public static void back() {
        Dialog d = dialog();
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
        for (int i = fs.size() - 1; i >= 0; i--) if (fs.get(i).isVisible()) return fs.get(i);
        return null;
    }

    public static String describe() {
        Fragment f = topFragment();
        return current().getClass().getSimpleName() + (f == null ? "" : " / " + f.getClass().getSimpleName())
                + " " + texts();
    }

    /** Writes a PNG of the topmost window to target/screens/<name>.png. */
    public static void screen(String name) throws IOException {
        View v = root();
        if (v.getWidth() == 0) return;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

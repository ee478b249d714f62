package solrovan.com.tab2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.AppServer;

/**
 * The phone's part, which Robolectric leaves to its user: the app's server replacement on
 * loopback (reached through the JVM proxy settings), Wi-Fi on with its sticky connectivity
 * broadcast, and an activity stack that launches what the app starts, finishes what it finishes
 * and hands results back, as Android would. Tests and the start command drive the app through it.
 */
public class Host {
    public final AppServer server;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Activity> created = new ArrayList<>(); // every activity of this process, tabs too

    /** Real tabs: Robolectric's own TabActivity/TabHost fakes never start the tab intents. */
    @Implements(android.app.ActivityGroup.class)
    public static class RealActivityGroup extends org.robolectric.shadows.ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(android.widget.TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    public Host() throws java.io.IOException {
        resetProcess();
        dalvik.system.CloseGuard.setEnabled(false); // the app leaves its cursors open: no warning a cursor
        server = AppServer.start(new File("stubs/server"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        setWifi(true);
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, android.os.Bundle state) {
                created.add(activity);
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** A new process: the app's static state back to its initial values (Robolectric keeps it between tests). */
    private static void resetProcess() {
        for (java.lang.reflect.Field field : MyApplication.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.getName().equals("url")) continue;
            field.setAccessible(true);
            Class<?> type = field.getType();
            try {
                field.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0)
                        : type == org.json.JSONObject.class ? new org.json.JSONObject()
                        : field.getName().equals("users") ? new org.json.JSONArray() : null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi on or the phone offline, then the system's sticky connectivity broadcast. */
    public void setWifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on);
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null); // null clears every type's info: set Wi-Fi's after
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The launcher's tap on the app's icon. */
    public Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        start(intent, -1);
        pump();
        return front();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The activity in front, or the tab in front when that is a TabActivity. */
    public Activity screen() {
        Activity front = front();
        if (front instanceof TabActivity) {
            Activity tab = ((TabActivity) front).getCurrentActivity();
            return tab != null ? tab : front;
        }
        return front;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(final Class<T> type) {
        until(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return type.isInstance(screen());
            }
        }, type.getSimpleName() + " in front");
        return (T) screen();
    }

    /** Runs the main looper and the host's part until cond holds (the app's threads run meanwhile). */
    public void until(BooleanSupplier cond, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            pump();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + text());
            }
            sleep(25);
        }
    }

    /** Lets the app run for the given time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            sleep(25);
        }
        pump();
    }

    public void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            List<IntentForResult> started = new ArrayList<>();
            IntentForResult next;
            while ((next = shadowOf(app()).getNextStartedActivityForResult()) != null) {
                started.add(0, next); // handed out newest first: start them in the app's order
            }
            for (IntentForResult intent : started) {
                changed |= start(intent.intent, intent.requestCode);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    close(i);
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    private boolean start(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            return false; // another app's screen (home, browser, video player): only recorded
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isFinishing()) below.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        stack.add(controller);
        requestCodes.add(requestCode);
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            if (below != null && !below.get().isFinishing()) below.stop();
        }
        return true;
    }

    private void close(int i) {
        ActivityController<? extends Activity> controller = stack.remove(i);
        int requestCode = requestCodes.remove(i);
        Activity activity = controller.get();
        boolean wasFront = i == stack.size();
        controller.pause().stop().destroy();
        if (wasFront && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode >= 0) {
                shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            if (!below.get().isFinishing()) below.restart().resume();
        }
    }

    /** The texts that the screen in front shows, one view a line (a dialog's too). */
    public String text() {
        StringBuilder out = new StringBuilder();
        Activity screen = screen();
        if (screen != null) {
            out.append("[").append(screen.getClass().getSimpleName()).append("]\n");
            collect(screen.getWindow().getDecorView(), out);
        }
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog] ").append(shadowOf(dialog).getTitle()).append(": ")
                    .append(shadowOf(dialog).getMessage()).append('\n');
        }
        return out.toString();
    }

    /** The text of one view of a screen. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether some thread is running code of that class (or its inner classes). */
    public static boolean busy(Class<?> type) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(type.getName())) return true;
            }
        }
        return false;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append(shown.toString().trim()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    public void stop() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already torn down by the app
            }
        }
        stack.clear();
        // the process ends: its activities' timers with it (Robolectric keeps the JVM's threads)
        for (Activity activity : created) {
            for (java.lang.reflect.Field field : activity.getClass().getDeclaredFields()) {
                if (field.getType() != java.util.Timer.class) continue;
                field.setAccessible(true);
                try {
                    java.util.Timer timer = (java.util.Timer) field.get(activity);
                    if (timer != null) timer.cancel();
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        server.stop();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

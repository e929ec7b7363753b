/*
 * The host's part of Android's system side for a run in Robolectric: Robolectric records what the
 * app starts but starts nothing itself. Device starts the activities and services the app asks
 * for, keeps the back stack, hands results back, answers permission requests as a user tapping
 * "Allow", and reports the screen (activity, visible texts with their ids, dialogs, toasts, PNG).
 * It holds no app logic.
 */
package com.bravirio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravirio.de.contacts.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

class Device {

    /** One entry of the back stack: the activity, who started it and with which request code. */
    static class Record {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Record caller;
        final int requestCode;
        boolean stopped;

        Record(ActivityController<? extends Activity> controller, Intent intent, Record caller, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Record> stack = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    final PrintStream out;
    final File screens;
    private ShadowActivity.PermissionsRequest answered;
    private int toastsSeen;
    /** The last intent another app would have answered (a file chooser, say), as the app sent it. */
    Intent outside;

    Device(PrintStream out, File screens) {
        this.out = out;
        this.screens = screens;
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /**
     * Runs the main looper, the app's background tasks and what they start until nothing is left
     * to do or maxMillis of real time have passed. Each round also lets 100 ms of the app's clock
     * pass, so delayed posts come due.
     */
    void settle(long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean drawn = drawFrame();
            boolean changed = drawn | startServices() | startActivities() | finishActivities() | answerPermissions();
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || coroutinesAtWork();
            quiet = changed || busy ? 0 : quiet + 1;
            if (busy || drawn) {
                // A display draws at most one frame each 16 ms.
                Thread.sleep(busy ? 20 : 16);
            }
        }
    }

    /** A Kotlin coroutine of the app at work on the IO or Default dispatcher (its idle workers park). */
    private static boolean coroutinesAtWork() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("DefaultDispatcher-worker") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the top window once, as the display would each frame (Robolectric draws nothing by
     * itself), so scrolls and animations that run in draw() move on; true while a view asked for the
     * frame.
     */
    private boolean drawFrame() {
        Activity top = top();
        if (top == null || top.getWindow() == null) return false;
        View decor = top.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return false;
        boolean wanted = decor.isDirty();
        // The frame's pixels are native memory, which the JVM's collector does not count: freed here.
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(frame));
        frame.recycle();
        return wanted;
    }

    /** Tells the app's network callbacks that the (loopback) network is there, as a phone would. */
    void networkUp() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
    }

    /** Starts the activity an intent names or resolves to, as the launcher or another app would. */
    void send(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    private boolean startActivities() throws Exception {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            changed = true;
            // The recorded intent stays as it is: Robolectric finds the request code by it.
            Intent intent = new Intent(next.intent);
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                    out.println("  -> outside the app: " + intent);
                    outside = next.intent;
                    continue;
                }
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                intent.setComponent(component);
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    close(stack.remove(stack.size() - 1));
                }
            }
            Record caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (caller != null && !caller.activity().isFinishing()) {
                caller.controller.pause();
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            Record record = new Record(Robolectric.buildActivity(cls, intent), next.intent, caller, next.requestCode);
            stack.add(record);
            record.controller.setup();
            if (caller != null && !caller.activity().isFinishing()) {
                caller.controller.stop();
                caller.stopped = true;
            }
        }
        return changed;
    }

    /** Removes finished activities, hands their result to the caller and resumes the new top. */
    private boolean finishActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Record record = stack.get(i);
            if (!record.activity().isFinishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            close(record);
            ShadowActivity finished = shadowOf(record.activity());
            Record caller = record.caller;
            if (caller != null && record.requestCode >= 0 && stack.contains(caller)) {
                if (caller.stopped && caller == lastOrNull()) {
                    caller.controller.restart();
                    caller.stopped = false;
                }
                shadowOf(caller.activity()).receiveResult(record.intent, finished.getResultCode(), finished.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                Record top = stack.get(stack.size() - 1);
                if (!top.activity().isFinishing()) {
                    if (top.stopped) {
                        top.controller.restart();
                        top.stopped = false;
                    }
                    top.controller.resume().visible();
                }
            }
            i = Math.min(i, stack.size());
        }
        return changed;
    }

    private Record lastOrNull() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void close(Record record) {
        ActivityController<? extends Activity> c = record.controller;
        try {
            if (!record.stopped) {
                c.pause().stop();
            }
            c.destroy();
        } catch (RuntimeException e) {
            out.println("  ! " + record.activity().getClass().getSimpleName() + " on close: " + e);
        }
    }

    /** Creates started services, hands them their start commands, and lets bound clients reach them. */
    private boolean startServices() throws Exception {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            try {
                if (c == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                    c = Robolectric.buildService(cls, intent).create();
                    services.put(name, c);
                    IBinder binder = c.get().onBind(intent);
                    if (binder != null) {
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                                new Intent().setComponent(intent.getComponent()), intent.getComponent(), binder);
                    }
                }
                c.withIntent(intent).startCommand(0, 1);
            } catch (Throwable e) {
                out.println("  ! service " + name + ": " + e);
                services.remove(name);
            }
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
                changed = true;
            }
        }
        return changed;
    }

    /** A user who taps "Allow" on every permission request. */
    private boolean answerPermissions() {
        Activity top = top();
        if (top == null) {
            return false;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /**
     * Puts a contact into the phone's address book (the contacts provider), as its own contacts app
     * would: a raw contact with its name and a mobile number, or the owner's profile with a photo.
     */
    void addContact(String name, String number, boolean profile) throws Exception {
        Phone.addContact(name, number, profile);
    }

    /** The dialogs showing over the top activity (or over no activity), oldest first. */
    List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Activity owner = d.getOwnerActivity();
            if (d.isShowing() && (owner == null || owner == top())) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** Prints the screen after a step and saves it as target/screens/NN-name.png. */
    void report(int nr, String step) throws Exception {
        out.println("== " + nr + " " + step);
        Activity top = top();
        out.println("activity: " + (top == null ? "(none)" : top.getClass().getName()));
        if (top != null) {
            dump(top.getWindow().getDecorView(), "  ");
        }
        for (Dialog d : dialogs()) {
            out.println("dialog: " + d.getClass().getName());
            dump(d.getWindow().getDecorView(), "  ");
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(i)), "text");
            out.println("toast: " + text);
        }
        toastsSeen = toasts.size();
        if (top != null) {
            Bitmap screen = screenshot(top);
            File png = new File(screens, String.format("%02d-%s.png", nr, step.replaceAll("[^A-Za-z0-9]+", "_")));
            try (FileOutputStream file = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            out.println("screen: " + png);
        }
    }

    /** The activity's window with its dialogs centred on top, over a dimmed activity. */
    private Bitmap screenshot(Activity top) {
        View decor = top.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        for (Dialog d : dialogs()) {
            View window = d.getWindow().getDecorView();
            if (window.getWidth() == 0 || window.getHeight() == 0) {
                window.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            }
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        return screen;
    }

    private void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.println(indent + (id == null ? "-" : id) + " \"" + text.toString().replace('\n', ' ') + "\"");
            } else if (id != null && view.isClickable()) {
                out.println(indent + id + " (tap)");
            }
            // A field's error (an input the form refused) shows beside it.
            if (((TextView) view).getError() != null) {
                out.println(indent + "  error: \"" + ((TextView) view).getError() + "\"");
            }
        } else if (id != null && view.isClickable()) {
            out.println(indent + id + " (tap)");
        }
        if (view instanceof WebView && Shadow.extract(view) instanceof PostingWebView) {
            PostingWebView web = Shadow.extract(view);
            if (web.getPostedUrl() != null) {
                out.println(indent + "web: POST " + web.getPostedUrl() + " body \"" + web.getPostedBody() + "\" -> " + web.getAnswer());
            } else if (web.getLastLoadedUrl() != null) {
                out.println(indent + "web: GET " + web.getLastLoadedUrl());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent);
            }
        }
    }

    static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}

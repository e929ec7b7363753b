/*
 * The host's part of Android's system side for a run in Robolectric: Robolectric records what the
 * app starts but starts nothing itself. Device starts the activities and services the app asks
 * for, keeps the back stack, hands results back, answers permission requests as a user tapping
 * "Allow", sends the app to the background (the home button), answers a finger on a notification,
 * lets the phone's settings app answer an app's details screen, and reports the screen (activity,
 * visible texts with their ids, dialogs, toasts, the status bar's notifications, PNG).
 * It holds no app logic.
 */
package com.bravirio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravirio.de.contacts.Phone;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
    /** The ids of the app's widgets the user put on the home screen. */
    private final List<Integer> widgets = new ArrayList<>();
    private String widgetsShown = "";
    /** The last intent another app would have answered (a file chooser, say), as the app sent it. */
    Intent outside;
    /** The Facebook login the app started and a facebook step has not answered yet. */
    private ShadowActivity.IntentForResult facebookLogin;

    Device(PrintStream out, File screens) throws PackageManager.NameNotFoundException {
        this.out = out;
        this.screens = screens;
        // The phone's own settings app, which shows any installed app's details (package:<name>).
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        packages.addIntentFilterForActivity(details, filter);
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
            syncFocus();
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

    /**
     * Robolectric's activity answers getCurrentFocus from a field that only a test sets; a phone
     * answers with the view that holds the focus in the activity's window.
     */
    void syncFocus() {
        Activity top = top();
        if (top != null && top.getWindow() != null) {
            shadowOf(top).setCurrentFocus(top.getWindow().getDecorView().findFocus());
        }
    }

    /**
     * A Kotlin coroutine of the app at work on the IO or Default dispatcher (its idle workers park),
     * or an HTTP call that a suspended coroutine waits for on OkHttp's own threads.
     */
    private static boolean coroutinesAtWork() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if ((name.startsWith("DefaultDispatcher-worker") || name.startsWith("OkHttp http"))
                    && thread.getState() == Thread.State.RUNNABLE) {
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
        draw(decor, new Canvas(frame));
        frame.recycle();
        return wanted;
    }

    /**
     * Draws a window as its view root does on a phone, which first sets the frame's time: the views'
     * animations are drawn at that time (left at 0, a finished fade would be drawn at its start).
     */
    private static void draw(View window, Canvas canvas) {
        Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", AnimationUtils.currentAnimationTimeMillis());
        }
        window.draw(canvas);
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
            if (component != null && component.getClassName().equals(FacebookActivity.class.getName())) {
                holdFacebookLogin(next);
                continue;
            }
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                    out.println("  -> outside the app: " + intent);
                    printExtras(intent, "       ");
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
            // CLEAR_TOP: a screen of that class already in the stack goes, with all above it, for the new one.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).activity().getClass().getName().equals(component.getClassName())) {
                        while (stack.size() > i) {
                            close(stack.remove(stack.size() - 1));
                        }
                        break;
                    }
                }
            }
            Record caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            // A caller the home button stopped is in the background already.
            boolean callerShown = caller != null && !caller.activity().isFinishing() && !caller.stopped;
            if (callerShown) {
                caller.controller.pause();
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            Record record = new Record(Robolectric.buildActivity(cls, intent), next.intent, caller, next.requestCode);
            stack.add(record);
            record.controller.setup();
            if (callerShown) {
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

    /**
     * Facebook's login screen is not run here (it would sign in on Facebook's site): the login the app started
     * waits for a run's facebook step (answerFacebook).
     */
    private void holdFacebookLogin(ShadowActivity.IntentForResult login) {
        LoginClient.Request request = login.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        out.println("  -> Facebook login, permissions " + request.getPermissions());
        facebookLogin = login;
    }

    /**
     * A run's facebook step: "cancel" cancels the waiting Facebook login, as the back button on Facebook's
     * screen does; "<user id> [email]" signs that user in (StandIns.facebookLogin). The result goes to
     * the screen that started the login.
     */
    void answerFacebook(String arg) {
        if (facebookLogin == null) {
            throw new AssertionError("no Facebook login waiting");
        }
        String[] userEmail = arg.split("\\s+");
        ShadowActivity.IntentForResult login = facebookLogin;
        facebookLogin = null;
        if (userEmail[0].equals("cancel")) {
            shadowOf(top()).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        } else {
            Intent result = StandIns.facebookLogin(login.intent, userEmail[0], userEmail.length > 1 ? userEmail[1] : null);
            shadowOf(top()).receiveResult(login.intent, Activity.RESULT_OK, result);
        }
    }

    /** The home button: the top screen is paused and stopped; the app stays in the background. */
    void home() {
        Record top = lastOrNull();
        if (top != null && !top.stopped) {
            top.controller.pause().stop();
            top.stopped = true;
        }
    }

    /** The status bar's notifications, newest first. */
    List<StatusBarNotification> notifications() {
        List<StatusBarNotification> shown = new ArrayList<>(Arrays.asList(
                app.getSystemService(NotificationManager.class).getActiveNotifications()));
        shown.sort((a, b) -> Long.compare(b.getNotification().when, a.getNotification().when));
        return shown;
    }

    /**
     * A finger on a notification, as the system answers it: "tap" fires the newest one's content
     * intent (and removes it when it cancels itself on a tap); else the newest notification's
     * action whose title the text starts with is fired, the rest of the text going in as the
     * action's text input (an inline reply).
     */
    void touchNotification(String what) throws Exception {
        for (StatusBarNotification shown : notifications()) {
            Notification n = shown.getNotification();
            if (what.equals("tap")) {
                fire(n.contentIntent, null);
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    app.getSystemService(NotificationManager.class).cancel(shown.getTag(), shown.getId());
                }
                return;
            }
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                String title = String.valueOf(action.title);
                if (!what.equalsIgnoreCase(title) && !what.toLowerCase().startsWith(title.toLowerCase() + " ")) {
                    continue;
                }
                Intent fillIn = new Intent();
                RemoteInput[] inputs = action.getRemoteInputs();
                if (inputs != null) {
                    Bundle results = new Bundle();
                    for (RemoteInput input : inputs) {
                        results.putCharSequence(input.getResultKey(), what.substring(title.length()).trim());
                    }
                    RemoteInput.addResultsToIntent(inputs, fillIn, results);
                }
                fire(action.actionIntent, fillIn);
                return;
            }
        }
        throw new AssertionError("no notification with " + what);
    }

    /**
     * Sends a pending intent as the system does: its intent, filled in where it is mutable, starts
     * an activity or service, or goes as a broadcast (an explicit one to the receiver it names).
     */
    private void fire(PendingIntent pending, Intent fillIn) throws Exception {
        ShadowPendingIntent shadow = shadowOf(pending);
        Intent intent = new Intent(shadow.getSavedIntent());
        if (fillIn != null && (shadow.getFlags() & PendingIntent.FLAG_IMMUTABLE) == 0) {
            intent.fillIn(fillIn, 0);
        }
        if (shadow.isActivityIntent()) {
            send(intent);
        } else if (shadow.isServiceIntent()) {
            app.startService(intent);
        } else if (intent.getComponent() != null) {
            ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        } else {
            app.sendBroadcast(intent);
        }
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
        boolean home = top != null && lastOrNull().stopped;
        out.println("activity: " + (top == null ? "(none)" : home ? "(home screen; in the background: "
                + top.getClass().getName() + ")" : top.getClass().getName()));
        if (top != null && !home) {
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
        // The home screen's widgets show when they first appear and each time their texts change.
        StringBuilder widgetTexts = new StringBuilder();
        for (View widget : widgetViews()) {
            texts(widget, widgetTexts);
        }
        if (!widgetTexts.toString().equals(widgetsShown)) {
            for (View widget : widgetViews()) {
                out.println("home-screen widget:");
                dump(widget, "  ");
            }
            widgetsShown = widgetTexts.toString();
        }
        for (StatusBarNotification shown : notifications()) {
            Bundle extras = shown.getNotification().extras;
            out.println("notification " + shown.getId() + ": \"" + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" \"" + extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
            for (Parcelable m : messages == null ? new Parcelable[0] : messages) {
                Bundle message = (Bundle) m;
                Person person = message.getParcelable("sender_person");
                Object sender = person != null ? person.getName() : message.getCharSequence("sender");
                out.println("  " + sender + ": \"" + message.getCharSequence("text") + "\"");
            }
            Notification.Action[] actions = shown.getNotification().actions;
            for (Notification.Action action : actions == null ? new Notification.Action[0] : actions) {
                out.println("  action " + action.title + (action.getRemoteInputs() != null ? " (text input)" : ""));
            }
        }
        if (top != null && !home) {
            Bitmap screen = screenshot(top);
            File png = new File(screens, String.format("%02d-%s.png", nr, step.replaceAll("[^A-Za-z0-9]+", "_")));
            try (FileOutputStream file = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, file);
            } finally {
                screen.recycle();
            }
            out.println("screen: " + png);
        }
    }

    /** The activity's window with its dialogs centred on top, over a dimmed activity. */
    private Bitmap screenshot(Activity top) {
        View decor = top.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        draw(decor, canvas);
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
            draw(window, canvas);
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
        // A chat bubble's background (an agent's first, following or plain bubble, a failed one).
        if ("chatItemBubble".equals(id) && view.getBackground() != null) {
            int background = shadowOf(view.getBackground()).getCreatedFromResId();
            out.println(indent + id + " background " + (background == 0 ? "(set in code)"
                    : view.getResources().getResourceEntryName(background)));
        }
        if (view instanceof WebView && Shadow.extract(view) instanceof PostingWebView) {
            PostingWebView web = Shadow.extract(view);
            if (web.getPostedUrl() != null) {
                out.println(indent + "web: POST " + web.getPostedUrl() + " body \"" + web.getPostedBody() + "\" -> " + web.getAnswer());
            } else if (web.getLastLoadedUrl() != null) {
                out.println(indent + "web: GET " + web.getLastLoadedUrl());
            } else if (web.getLastLoadData() != null) {
                out.println(indent + "web: page " + web.getLastLoadData().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent);
            }
        }
    }

    /** What an intent to another app carries, one extra a line; an intent inside it (a chooser's) in turn. */
    private void printExtras(Intent intent, String indent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            String text = value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
            if (value instanceof Uri) {
                // An attached file: its size, as the receiving app would read it.
                try (InputStream in = app.getContentResolver().openInputStream((Uri) value)) {
                    text += " (" + in.readAllBytes().length + " bytes)";
                } catch (Exception e) {
                    text += " (" + e + ")";
                }
            }
            out.println(indent + key + ": " + text.replace("\n", "\n" + indent + "  "));
            if (value instanceof Intent) {
                printExtras((Intent) value, indent + "  ");
            }
        }
    }

    /**
     * Puts the app's home-screen widget of that provider on the home screen, with the initial
     * layout its appwidget-provider xml names, as a user would from the launcher's widget list.
     */
    void addWidget(String provider) throws Exception {
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(
                new ComponentName(app.getPackageName(), provider), PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlResourceParser.START_TAG) {
            // to the appwidget-provider element
        }
        int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        xml.close();
        @SuppressWarnings("unchecked")
        Class<? extends AppWidgetProvider> cls = (Class<? extends AppWidgetProvider>) Class.forName(provider);
        widgets.add(shadowOf(AppWidgetManager.getInstance(app)).createWidget(cls, layout));
    }

    private static void texts(View view, StringBuilder into) {
        if (view instanceof TextView) {
            into.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** The views of the widgets on the home screen, as they show now. */
    List<View> widgetViews() {
        List<View> views = new ArrayList<>();
        for (int id : widgets) {
            views.add(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id));
        }
        return views;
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

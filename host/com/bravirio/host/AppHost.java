/*
 * The start command's entry point: runs the app in Robolectric, its host here. It starts the
 * stand-ins (StandIns), taps the launcher icon, then plays the steps file given as -Dhost.steps,
 * one user action a line, and reports the screen after each step (Device.report) in
 * target/screens/transcript.txt and a PNG beside it, with the help desk's answers to the SDK's writes.
 * Run by run.sh (mvn test -Dtest=AppHost); the name ends in no *Test, so a plain `mvn test` skips it.
 *
 * Steps (# starts a comment):
 *   tap <id name or visible text>     type <id name> <text>     back
 *                                     (tap: a finger's down and up at the view's centre)
 *   enter <id name>                   (the keyboard's action key in that field: search, done, go...)
 *   menu <text>   (an options menu item or a dialog button)     wait
 *   pause <ms>                        (real time passes, e.g. while a call connects)
 *   intent <action> [data uri] [name=value ...]   (e.g. intent android.intent.action.VIEW bravirio://credit;
 *                                     a string extra: intent bravirio.intent.action.MAKE_CALL PHONE_NUMBER=+4930123)
 *   open <activity class name>        (starts that screen, as adb's am start -n does)
 *   launch                            (a tap on the launcher icon again)
 *   held <email>                      (prints what the API stand-in holds for that account)
 *   stored <key>                      (prints what the app stored under that key of its preferences,
 *                                      and the API and member-page hosts it calls now)
 *   select <id name> <text>           (picks the entry showing that text in a drop-down or list)
 *   account <email> <password> <number>   (the operator creates that account in the API stand-in)
 *   lock <email>                      (the operator locks that account in the API stand-in)
 *   sms <number> <id name>...         (reads the last SMS the API stand-in sent to that number and
 *                                      types it, one character a view when several are named)
 *   contact <name> <number>           (a contact already in the phone's address book)
 *   profile <name>                    (the phone owner's own contact card, with a photo)
 *   called <email> <number> <seconds> (the API stand-in records a call of that account)
 *   helpdesk [GET] <path> [json]      (the help desk's agent side posts json to that path of the
 *                                      help-desk stand-in, or reads it and prints the texts of the
 *                                      answer; {chat} stands for the SDK's current chat, {name} in
 *                                      later steps for a field of the last answer)
 *   helpdesk open <SCREEN> [argument] (the app opens the help desk on that screen: ARTICLE with its
 *                                      url, ANSWERS with a search term, ASK, MESSAGES, CHAT, ...)
 *   helpdesk prefill name=... email=... subject=... message=...   (the app prefills the contact form)
 *   home                              (the home button: the app goes to the background)
 *   push <key=value ...>              (a push message with that data map reaches the app, as its push
 *                                      service hands it over; a value runs to the next key=)
 *   notification <tap | action title [text]>   (a finger on the newest notification, or on its
 *                                      action with that title, typing the text into its text input)
 *   widget <provider class name>      (the user puts the app's home-screen widget on the home screen;
 *                                      each report then shows it, and tap reaches its views)
 *   down helpdesk / up helpdesk       (the help desk's live chat goes out of service / comes back)
 *   facebook <user id> [email] | facebook cancel   (Facebook's login screen, which the app started,
 *                                      signs that user in, its Graph "me" giving that e-mail or none,
 *                                      or is cancelled)
 *   frames paced / frames instant     (the display's frames come as the app's clock passes, or, as
 *                                      Robolectric does by default, an animation's frames run at once:
 *                                      paced, an animation that starts itself again when it ends, like
 *                                      the chat's typing dots, gives the thread back)
 */
package com.bravirio.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bravirio.de.core.ServerConfig;
import com.bravirio.stubs.api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PostingWebView.class, GraphConnection.class})
public class AppHost {

    @Test
    public void run() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }
        PrintStream out = new PrintStream(new FileOutputStream(new File(screens, "transcript.txt")), true, "UTF-8");
        // A phone's runtime always has a default handler for uncaught exceptions; without one, a library
        // that hands on to it (Mixpanel's) ends the whole process when a background thread fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            out.println("! uncaught in " + thread.getName() + ": " + e);
            e.printStackTrace();
        });
        Device device = new Device(out, screens);
        out.println(StandIns.start());
        device.networkUp();

        List<String> steps = new ArrayList<>();
        String file = System.getProperty("host.steps", "");
        if (!file.isEmpty()) {
            steps = Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
        }

        launch(device);
        device.settle(10000);
        int nr = 0;
        device.report(nr, "launch");

        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            nr++;
            try {
                play(device, line);
                device.settle(line.equals("wait") ? 15000 : 5000);
            } catch (Exception | AssertionError e) {
                out.println("! step failed: " + e);
            }
            device.report(nr, line);
            // What the help desk answered to the SDK's writes (a message sent, an article rated).
            for (String call : StandIns.helpDesk.takeWrites()) {
                out.println("help desk: " + call);
            }
            for (String served : StandIns.chat.takeServed()) {
                out.println("help desk: " + served);
            }
        }
    }

    /** A tap on the icon: the launcher activity the manifest declares. */
    private static void launch(Device device) {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(device.app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ActivityInfo icon = device.app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        launcher.setClassName(icon.packageName, icon.name);
        device.send(launcher);
    }

    private static void play(Device device, String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": {
                // A finger on the view (touch); where no view in a window takes it, the tap lands
                // on the clickable view around it, and a row of a list goes to the list.
                View target = find(device, arg);
                // A finger on a text with a link hits the link.
                if (target instanceof TextView && ((TextView) target).getText() instanceof Spanned) {
                    Spanned text = (Spanned) ((TextView) target).getText();
                    ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
                    if (links.length > 0) {
                        links[0].onClick(target);
                        break;
                    }
                }
                if (touch(target)) {
                    break;
                }
                while (!target.isClickable() && target.getParent() instanceof View
                        && !(target.getParent() instanceof AdapterView)) {
                    target = (View) target.getParent();
                }
                if (!target.isClickable() && target.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                } else {
                    target.performClick();
                }
                break;
            }
            case "type": {
                String[] idText = arg.split("\\s+", 2);
                View view = find(device, idText[0]);
                // A field made of several views takes the text in the edit box inside it.
                while (!(view instanceof EditText) && view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    View box = null;
                    for (int i = 0; i < group.getChildCount() && box == null; i++) {
                        if (group.getChildAt(i) instanceof EditText || group.getChildAt(i) instanceof ViewGroup) {
                            box = group.getChildAt(i);
                        }
                    }
                    view = box;
                }
                // A finger in the field gives it the focus, then the text goes in.
                view.requestFocus();
                device.syncFocus();
                ((EditText) view).setText(idText.length > 1 ? idText[1] : "");
                break;
            }
            case "enter": {
                // The keyboard's action key: the field's editor action (its imeOptions, e.g. search).
                TextView field = (TextView) find(device, arg);
                field.requestFocus();
                field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                break;
            }
            case "back": {
                List<Dialog> dialogs = device.dialogs();
                if (!dialogs.isEmpty()) {
                    dialogs.get(dialogs.size() - 1).onBackPressed();
                } else {
                    device.top().onBackPressed();
                }
                break;
            }
            case "menu": {
                Activity top = device.top();
                Menu menu = shadowOf(top).getOptionsMenu();
                if (menu != null) {
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        if (item.isVisible() && arg.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                            top.onOptionsItemSelected(item);
                            return;
                        }
                    }
                }
                // A screen whose action bar is a Toolbar holds its items in the toolbar's menu.
                MenuItem item = toolbarItem(top.getWindow().getDecorView(), arg);
                if (item != null) {
                    top.onOptionsItemSelected(item);
                    return;
                }
                find(device, arg).performClick();
                break;
            }
            case "pick": {
                // The file chooser the app opened answers with a file of that name (and text).
                String[] nameText = arg.split("\\s+", 2);
                File file = new File(device.app.getCacheDir(), nameText[0]);
                Files.write(file.toPath(), (nameText.length > 1 ? nameText[1] : "").getBytes(StandardCharsets.UTF_8));
                shadowOf(device.top()).receiveResult(device.outside, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                break;
            }
            case "wait":
                break;
            case "pause": {
                // Real time passes while the app runs on, e.g. for a call to connect over the network.
                long end = System.currentTimeMillis() + Long.parseLong(arg);
                while (System.currentTimeMillis() < end) {
                    device.settle(end - System.currentTimeMillis());
                    Thread.sleep(50);
                }
                break;
            }
            case "select": {
                String[] idText = arg.split("\\s+", 2);
                AdapterView<?> list = (AdapterView<?>) find(device, idText[0]);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if (find(row, idText[1], false) != null) {
                        if (list instanceof android.widget.AbsSpinner) {
                            list.setSelection(i);
                        } else {
                            list.performItemClick(row, i, list.getItemIdAtPosition(i));
                        }
                        return;
                    }
                }
                throw new AssertionError("no entry " + idText[1] + " in " + idText[0]);
            }
            case "stored":
                // What the app keeps under that key of its preferences, and the hosts it calls now.
                device.out.println("  stored " + arg + ": " + PreferenceManager.getDefaultSharedPreferences(device.app).getAll().get(arg)
                        + " (apiHost " + ServerConfig.apiHost + ", myHost " + ServerConfig.myHost + ")");
                break;
            case "account": {
                String[] fields = arg.split("\\s+");
                device.out.println("  account " + ApiServer.current().addAccount(fields[0], fields[1], fields[2]));
                break;
            }
            case "launch":
                launch(device);
                break;
            case "held": {
                ApiServer server = ApiServer.current();
                device.out.println("  held " + server.account(server.accountIdOf(arg)));
                break;
            }
            case "lock":
                ApiServer.current().lockAccount(ApiServer.current().accountIdOf(arg), true);
                break;
            case "sms": {
                String[] numberIds = arg.split("\\s+");
                String text = ApiServer.current().lastMessageTo(numberIds[0]);
                device.out.println("  sms to " + numberIds[0] + ": " + text);
                for (int i = 1; i < numberIds.length; i++) {
                    String part = numberIds.length == 2 ? text : String.valueOf(text.charAt(i - 1));
                    play(device, "type " + numberIds[i] + " " + part);
                }
                break;
            }
            case "open":
                // Like `adb shell am start -n`: a screen by its class name, for one no button leads to.
                device.send(new Intent().setClassName(device.app.getPackageName(), arg));
                break;
            case "intent": {
                String[] actionData = arg.split("\\s+");
                Intent intent = new Intent(actionData[0]);
                for (int i = 1; i < actionData.length; i++) {
                    int eq = actionData[i].indexOf('=');
                    if (eq > 0 && !actionData[i].contains(":")) {
                        intent.putExtra(actionData[i].substring(0, eq), actionData[i].substring(eq + 1));
                    } else {
                        intent.setData(Uri.parse(actionData[i]));
                    }
                }
                device.send(intent);
                break;
            }
            case "widget":
                device.addWidget(arg);
                break;
            case "contact": {
                int cut = arg.lastIndexOf(' ');
                device.addContact(arg.substring(0, cut), arg.substring(cut + 1), false);
                break;
            }
            case "profile":
                device.addContact(arg, null, true);
                break;
            case "called": {
                String[] call = arg.split("\\s+");
                ApiServer server = ApiServer.current();
                server.addCall(server.accountIdOf(call[0]), call[1], Integer.parseInt(call[2]));
                break;
            }
            case "helpdesk": {
                if (arg.startsWith("open ") || arg.startsWith("prefill ")) {
                    helpDeskCall(device, fill(arg));
                    break;
                }
                boolean get = arg.startsWith("GET ");
                String[] pathJson = fill(get ? arg.substring(4).trim() : arg).split("\\s+", 2);
                java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                        System.getProperty("beacon.api.url") + pathJson[0]).openConnection();
                if (!get) {
                    http.setRequestMethod("POST");
                    http.setDoOutput(true);
                    http.setRequestProperty("Content-Type", "application/json");
                    http.getOutputStream().write((pathJson.length > 1 ? pathJson[1] : "{}").getBytes(StandardCharsets.UTF_8));
                }
                int status = http.getResponseCode();
                String body = status >= 400 || status == 204 ? "" : new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                device.out.println("  help desk " + pathJson[0] + ": " + status);
                http.disconnect();
                com.google.gson.JsonElement answer = body.isEmpty() ? null : com.google.gson.JsonParser.parseString(body);
                if (answer != null && answer.isJsonObject()) {
                    for (java.util.Map.Entry<String, com.google.gson.JsonElement> field : answer.getAsJsonObject().entrySet()) {
                        if (field.getValue().isJsonPrimitive()) {
                            answered.put(field.getKey(), field.getValue().getAsString());
                        }
                    }
                }
                if (get && answer != null) {
                    List<String> texts = new ArrayList<>();
                    texts(answer, texts);
                    device.out.println("    texts: " + texts);
                }
                break;
            }
            case "home":
                device.home();
                break;
            case "push": {
                // The app has no push service of its own: the help-desk SDK's push entry is the
                // one the service would hand a message's data to.
                java.util.Map<String, String> data = pairs(fill(arg));
                device.out.println("  push " + data + " handled: " + com.melvinia.beacon.a.handlePush(device.app, data));
                break;
            }
            case "notification":
                device.touchNotification(arg);
                break;
            case "facebook":
                device.answerFacebook(arg);
                break;
            case "frames":
                org.robolectric.shadows.ShadowChoreographer.setPaused(arg.equals("paced"));
                break;
            case "down":
            case "up":
                if (!arg.equals("helpdesk")) {
                    throw new IllegalArgumentException("no stand-in to take down: " + arg);
                }
                StandIns.chat.setDown(parts[0].equals("down"));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /**
     * A finger on the view: a down and an up event at its centre go to it and, while no view takes
     * the down, to the views around it in turn, short of a list; the click, or what a touch listener
     * makes of it, comes from the view's own touch handling. False when no view took the down, or
     * the view is in no window (a home-screen widget's).
     */
    private static boolean touch(View view) {
        if (!view.isAttachedToWindow()) {
            return false;
        }
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        while (true) {
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            boolean taken = view.dispatchTouchEvent(down);
            down.recycle();
            if (taken) {
                MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
                view.dispatchTouchEvent(up);
                up.recycle();
                return true;
            }
            if (!(view.getParent() instanceof View) || view.getParent() instanceof AdapterView) {
                return false;
            }
            // The same point in the parent's coordinates.
            View parent = (View) view.getParent();
            x += view.getLeft() - parent.getScrollX();
            y += view.getTop() - parent.getScrollY();
            view = parent;
        }
    }

    /** key=value pairs, a value running to the next key=. */
    private static java.util.Map<String, String> pairs(String text) {
        java.util.Map<String, String> data = new java.util.LinkedHashMap<>();
        java.util.regex.Matcher pair = java.util.regex.Pattern.compile("(\\S+?)=(.*?)(?=\\s+\\S+=|$)").matcher(text);
        while (pair.find()) {
            data.put(pair.group(1), pair.group(2));
        }
        return data;
    }

    /**
     * The app's part in the help-desk SDK's calls it makes nowhere itself: helpdesk open SCREEN
     * [argument] opens the help desk on that screen, helpdesk prefill name=... email=... subject=...
     * message=... gives the contact form's values.
     */
    private static void helpDeskCall(Device device, String arg) {
        String[] call = arg.split("\\s+", 3);
        if (call[0].equals("open")) {
            com.melvinia.beacon.a.navigate(device.app, com.melvinia.beacon.model.BeaconScreens.valueOf(call[1]),
                    call.length > 2 ? List.of(call[2]) : List.of());
            return;
        }
        java.util.Map<String, String> form = pairs(arg.substring("prefill ".length()));
        com.melvinia.beacon.a.prefill(new com.melvinia.beacon.model.PreFilledForm(form.getOrDefault("name", ""),
                form.getOrDefault("subject", ""), form.getOrDefault("message", ""), form.getOrDefault("email", ""),
                java.util.Map.of(), List.of()));
    }

    /** Fields of the help desk's last answers, for {name} in later steps. */
    private static final java.util.Map<String, String> answered = new java.util.HashMap<>();

    /** The step with {chat} (the SDK's current chat) and {name} (a field of a help-desk answer) put in. */
    private static String fill(String step) {
        if (step.contains("{chat}")) {
            step = step.replace("{chat}", String.valueOf(((com.melvinia.beacon.chat.local.ChatCache) com.melvinia.beacon.core.base.KoinApplicationHolder
                    .Companion.getKoin().getKoin().get(kotlin.jvm.JvmClassMappingKt.getKotlinClass(
                            com.melvinia.beacon.chat.local.ChatCache.class), null, null)).getPendingId()));
        }
        for (java.util.Map.Entry<String, String> field : answered.entrySet()) {
            step = step.replace("{" + field.getKey() + "}", field.getValue());
        }
        return step;
    }

    /** The "body", "text" and "name" (a file's) strings anywhere in a JSON answer, in order. */
    private static void texts(com.google.gson.JsonElement json, List<String> texts) {
        if (json.isJsonArray()) {
            for (com.google.gson.JsonElement e : json.getAsJsonArray()) {
                texts(e, texts);
            }
        } else if (json.isJsonObject()) {
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> field : json.getAsJsonObject().entrySet()) {
                if ((field.getKey().equals("body") || field.getKey().equals("text") || field.getKey().equals("name"))
                        && field.getValue().isJsonPrimitive()) {
                    texts.add(field.getValue().getAsString());
                } else {
                    texts(field.getValue(), texts);
                }
            }
        }
    }

    /** The visible item with that title in a toolbar under view, or null. */
    private static MenuItem toolbarItem(View view, String title) {
        if (view instanceof Toolbar) {
            Menu menu = ((Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible() && title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                    return menu.getItem(i);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MenuItem found = toolbarItem(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view with that id name, else with that text (or, while empty, hint); dialogs before the activity. */
    private static View find(Device device, String key) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = device.dialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (device.top() != null) {
            roots.add(device.top().getWindow().getDecorView());
        }
        roots.addAll(device.widgetViews());
        for (View root : roots) {
            View byId = find(root, key, true);
            if (byId != null) {
                return byId;
            }
        }
        for (View root : roots) {
            View byText = find(root, key, false);
            if (byText != null) {
                return byText;
            }
        }
        throw new AssertionError("no view shown with id or text: " + key);
    }

    private static View find(View view, String key, boolean byId) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (byId ? key.equals(Device.idName(view))
                : view instanceof TextView && (key.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())
                        || ((TextView) view).getText().length() == 0 && key.equalsIgnoreCase(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key, byId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

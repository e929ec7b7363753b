/*
 * The start command's entry point: runs the app in Robolectric, its host here. It starts the
 * stand-ins (StandIns), taps the launcher icon, then plays the steps file given as -Dhost.steps,
 * one user action a line, and reports the screen after each step (Device.report) in
 * target/screens/transcript.txt and a PNG beside it.
 * Run by run.sh (mvn test -Dtest=AppHost); the name ends in no *Test, so a plain `mvn test` skips it.
 *
 * Steps (# starts a comment):
 *   tap <id name or visible text>     type <id name> <text>     back
 *   menu <text>   (an options menu item or a dialog button)     wait
 *   intent <action> [data uri]        (e.g. intent android.intent.action.VIEW bravirio://credit)
 *   contact <name> <number>           (a contact already in the phone's address book)
 *   profile <name>                    (the phone owner's own contact card, with a photo)
 *   called <email> <number> <seconds> (the API stand-in records a call of that account)
 */
package com.bravirio.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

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
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void run() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }
        PrintStream out = new PrintStream(new FileOutputStream(new File(screens, "transcript.txt")), true, "UTF-8");
        Device device = new Device(out, screens);
        out.println(StandIns.start());
        device.networkUp();

        List<String> steps = new ArrayList<>();
        String file = System.getProperty("host.steps", "");
        if (!file.isEmpty()) {
            steps = Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
        }

        // A tap on the icon: the launcher activity the manifest declares.
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(device.app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ActivityInfo icon = device.app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        launcher.setClassName(icon.packageName, icon.name);
        device.send(launcher);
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
        }
    }

    private static void play(Device device, String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": {
                // The tap lands on the view or, like a finger, on the clickable view around it;
                // a row of a list goes to the list.
                View target = find(device, arg);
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
                ((EditText) view).setText(idText.length > 1 ? idText[1] : "");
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
                // An action bar set from a toolbar holds its items in the toolbar's menu.
                androidx.appcompat.widget.Toolbar toolbar = top.getWindow() == null ? null
                        : toolbar(top.getWindow().getDecorView());
                for (Menu menu : new Menu[]{shadowOf(top).getOptionsMenu(), toolbar == null ? null : toolbar.getMenu()}) {
                    if (menu != null) {
                        for (int i = 0; i < menu.size(); i++) {
                            MenuItem item = menu.getItem(i);
                            if (item.isVisible() && arg.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                                top.onOptionsItemSelected(item);
                                return;
                            }
                        }
                    }
                }
                find(device, arg).performClick();
                break;
            }
            case "wait":
                break;
            case "intent": {
                String[] actionData = arg.split("\\s+", 2);
                Intent intent = new Intent(actionData[0]);
                if (actionData.length > 1) {
                    intent.setData(Uri.parse(actionData[1]));
                }
                device.send(intent);
                break;
            }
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
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    private static androidx.appcompat.widget.Toolbar toolbar(View view) {
        if (view instanceof androidx.appcompat.widget.Toolbar) {
            return (androidx.appcompat.widget.Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                androidx.appcompat.widget.Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view with that id name, else with that text; dialogs before the activity. */
    private static View find(Device device, String key) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = device.dialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (device.top() != null) {
            roots.add(device.top().getWindow().getDecorView());
        }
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
                : view instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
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

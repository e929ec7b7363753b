/*
 * Static helpers that put a Robolectric test's app into a known state. They set country
 * preferences, write contacts and call-log rows through the application's ContentResolver, and
 * grant the permissions a screen asked for. They also start an ApiServer with its certificates
 * stored and register an account there through RegisterTask. Every helper works on the one
 * application that context() returns. registered() takes the server that server() returned and
 * waits on it with settleUntil, which callers also use to wait on screens; texts() reads visible
 * text back out of a view tree.
 */
package com.bravirio.de.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravirio.de.api.request.CreateAccountBuilder;
import com.bravirio.de.api.request.GetCertsRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.tasks2.RegisterTask;
import com.bravirio.de.utils.certificates.CertificateStore;
import com.bravirio.stubs.api.ApiServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Test set-up for the contacts, call history and SMS jobs: the phone's address book, the user's state. */
public final class Phone {

    private Phone() {
    }

    /**
     * The running test's Robolectric application; every helper reads and writes through it.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A country chosen at the start (Germany), with the dial codes the country step stores. */
    public static void countryChosen() {
        Context context = context();
        AppPreferences.setCountry2LetterCode(context, "DE");
        AppPreferences.setCountry3LetterCode(context, "DEU");
        AppPreferences.setCurrency(context, "EUR");
        AppPreferences.setCliPrefix(context, "49");
        AppPreferences.saveExitAndTrunkCodes(context, new String[]{"00"}, new String[]{"0"});
    }

    /** A contact in the phone's address book with one mobile number (and a photo for the profile). */
    public static void addContact(String name, String number, boolean profile) throws Exception {
        // The operations run as one batch in this order: the raw contact first, then its name,
        // then the optional number and photo rows.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The profile flag only picks the table. This insert must stay at index 0 because every
        // later row refers back to that index.
        ops.add(ContentProviderOperation.newInsert(profile ? ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI
                : ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).build());
        // The back reference to index 0 fills in the raw contact id that the first insert produces
        // when the batch runs, tying this row to the new contact.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        // A null number leaves a contact with only a display name.
        if (number != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }
        if (profile) {
            // Fills a 48 by 48 bitmap with one color and compresses it to PNG, where the quality
            // argument has no effect.
            Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(0xFF3F7FBF);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, png.toByteArray()).build());
        }
        context().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** A call in the phone's own call log. */
    public static void addCallLog(String number, int type, long date) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, 60);
        context().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** The user taps "Allow" on the permission request the screen made. */
    public static void allowAsked(Activity activity) {
        // Reads the last permission request Robolectric recorded for this activity, so this call
        // must come after the screen has made its request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permissions are granted to the application first, so permission checks made while
        // handling the result already pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, which equals PackageManager.PERMISSION_GRANTED; for two
        // requested permissions the screen receives {0, 0}.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /** Starts the API stand-in, points the app at it and fetches its pins. */
    public static ApiServer server() throws Exception {
        // Starts the server, then sets both configured hosts to its host:port before the
        // certificate request is sent.
        ApiServer.start();
        ApiServer server = ApiServer.current();
        ServerConfig.apiHost = server.hostPort();
        ServerConfig.myHost = server.hostPort();
        GetCertsRequest certs = new GetCertsRequest();
        certs.buildPath();
        CertificateStore.saveCertificates(certs.parseResponse(new RequestSender().sendRequest(context(), certs, false)), context());
        return server;
    }

    /** Registers the number 49 + cli through the app's RegisterTask; returns the stand-in's account id. */
    public static int registered(ApiServer server, String email, String cli) throws Exception {
        Context context = context();
        CreateAccountBuilder create = new CreateAccountBuilder();
        create.email = email;
        create.password = "secret1";
        create.device = "test";
        create.language = "en";
        // The stored phone number is 49 followed by cli, e.g. cli 1701234567 gives 491701234567,
        // while setCli below keeps cli without the 49.
        create.phoneNumber = "49" + cli;
        new RegisterTask(null, create, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // First wait: until the server knows an account for the e-mail; the probe returns null
        // until then.
        settleUntil(() -> server.accountIdOf(email));
        // Second wait: until the app has stored the same customer id. The probe returns true or
        // null, never false.
        settleUntil(() -> server.accountIdOf(email).equals(AppPreferences.getCustomerId()) ? true : null);
        AppPreferences.setRegistered(context, true);
        AppPreferences.setCli(context, cli);
        return server.accountIdOf(email);
    }

    /** Runs the main looper while the app's background tasks work, until the probe answers. */
    public static <T> T settleUntil(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Each round advances the main looper by 100 ms, running results the background tasks
            // posted to it, then asks the probe.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = probe.call();
            // Null and Boolean.FALSE both mean keep waiting, so a probe may answer with a boolean.
            // Any other value, true included, is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // Sleeping gives the background threads real time, since idling the looper only runs
            // main-thread work.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The texts of the shown text views with that id under root, in order. */
    public static ArrayList<String> texts(View root, int id) {
        ArrayList<String> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, ArrayList<String> found) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so text views under a
        // hidden parent are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with a matching id that are not TextViews add nothing, but their children are
        // still searched.
        if (view.getId() == id && view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}

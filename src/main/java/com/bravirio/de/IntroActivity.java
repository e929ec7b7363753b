/*
 * Builds a pager of three IntroPageFragment pages and two buttons. The pages get their texts from
 * a fragment lifecycle callback once each page's view exists. Registration runs as a
 * result-returning screen, and its result code decides whether the intro stays. The other button
 * loads countries on the thread pool and shows the chooser through a handler that holds the screen
 * only weakly. The codes handed back to the starting screen are FinishAction ordinals.
 */
package com.bravirio.de;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.FinishAction;
import com.bravirio.de.gui.dialogs.LocationChooserDialog;
import com.bravirio.de.gui.fragments.IntroPageFragment;
import com.bravirio.de.gui.fragments.activities.RegistrationNew;
import com.bravirio.de.gui.tasks.CountryLoader;
import com.bravirio.de.model.Country;
import com.bravirio.de.sip.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The intro for a new user, started by StartActivity for a result: three IntroPageFragment pages,
 * then registration (RegistrationNew) or use without registering (LocationChooserDialog, which
 * ends this screen with FINISH_INTRO itself). Back ends the app (FINISH_APP).
 */
public class IntroActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The request code that onActivityResult matches to tell a registration result from any other.
     */
    static final int REQUEST_REGISTRATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below can find the pager and
        // buttons.
        setContentView(R.layout.activity_intro);

        // A page's texts can be set only once its view exists.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
                // The callback is registered with recursive false, so it sees only fragments this
                // activity's manager holds directly; only IntroPageFragment instances get their
                // texts bound.
                if (f instanceof IntroPageFragment) {
                    ((IntroPageFragment) f).bindPageTexts();
                }
            }
        }, false);

        ViewPager pager = findViewById(R.id.vpIntro);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page in view is resumed; the
        // neighbours the pager keeps stay started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls this only when its manager does not already hold the
                // page for a position. The position travels in the arguments as "page_nr", which
                // are restored along with the fragment.
                Fragment page = new IntroPageFragment();
                Bundle args = new Bundle();
                args.putInt("page_nr", position);
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                // Three pages, so positions 0, 1 and 2 reach getItem.
                return 3;
            }
        });

        findViewById(R.id.btIntroRegister).setOnClickListener(this);
        findViewById(R.id.btIntroWithoutRegistration).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btIntroRegister:
                // The outcome comes back in onActivityResult under REQUEST_REGISTRATION.
                startActivityForResult(new Intent(this, RegistrationNew.class), REQUEST_REGISTRATION);
                break;
            case R.id.btIntroWithoutRegistration:
                // The country list comes back as message 4 (SPINNER_UPDATE).
                new CountryLoader(this, new CountryHandler(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from registration (1) returns to the intro; any other end of registration
        // (registered, account locked) ends the intro and StartActivity routes anew.
        if (requestCode == REQUEST_REGISTRATION && resultCode != 1) {
            // Any code but 1 ends the intro. That includes 0, which a registration screen that
            // finishes without setting a result returns.
            setResult(FinishAction.FINISH_INTRO.ordinal());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the screen, so StartActivity
        // receives FINISH_APP.
        setResult(FinishAction.FINISH_APP.ordinal());
        super.onBackPressed();
    }

    /**
     * A static class keeps no hidden reference to the activity. Through the weak reference, a
     * screen closed while the loader runs can be collected, and its message is then dropped.
     */
    static class CountryHandler extends Handler {
        final WeakReference<IntroActivity> ref;

        CountryHandler(IntroActivity activity) {
            this.ref = new WeakReference<>(activity);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            IntroActivity activity = ref.get();
            // Messages arriving after the screen is gone or finishing are ignored, as is any code
            // other than SPINNER_UPDATE.
            if (activity != null && !activity.isFinishing() && msg.what == EventCode.SPINNER_UPDATE.ordinal()) {
                // The loader is relied on to put an ArrayList<Country> in obj; the cast is
                // unchecked.
                new LocationChooserDialog(activity, (ArrayList<Country>) msg.obj).build().show();
            }
        }
    }
}

package com.bravirio.de.credit;

import static com.bravirio.de.credit.Registered.settleUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.bravirio.de.gui.Main;
import com.bravirio.de.sip.R;
import com.bravirio.stubs.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreditTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private int account;

    @Before
    public void register() throws Exception {
        server = Registered.server(context);
        account = Registered.account(context, server, "credit@example.com");
    }

    @After
    public void stop() {
        server.stop();
    }

    private Main creditTab() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.viewPager.setCurrentItem(3);
        return main;
    }

    /** Job 19: the credit tab shows the credit the server holds, and a tap on its icon reads it again. */
    @Test
    public void creditShownAndRefreshed() throws Exception {
        server.recordPayment(account, 5f);
        Main main = creditTab();
        TextView credit = main.findViewById(R.id.tvCredit);
        settleUntil(() -> credit.getText().toString().equals("€ 5.00") ? credit : null);

        server.recordPayment(account, 2.5f);
        main.findViewById(R.id.ivCredit).performClick();
        settleUntil(() -> credit.getText().toString().equals("€ 7.50") ? credit : null);
    }
}

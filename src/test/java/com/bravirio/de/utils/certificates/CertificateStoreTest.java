/*
 * Checks that the certificate pins CertificateStore saves are read back from preferences after its
 * in-memory cache is emptied.
 */
package com.bravirio.de.utils.certificates;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertificateStoreTest {

    /** The pins the transport checks survive a process restart through the preferences. */
    @Test
    public void savedPinsAreReadBackFromPreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CertificateStore.saveCertificates(new ArrayList<>(Arrays.asList("pin-a", "pin-b")), context);
        // The private static cache is emptied through reflection, so loadCertificates has to read
        // the stored pins, which must come back in their saved order.
        java.lang.reflect.Field cache = CertificateStore.class.getDeclaredField("cachedCertificates");
        cache.setAccessible(true);
        cache.set(null, new ArrayList<String>());
        assertEquals(Arrays.asList("pin-a", "pin-b"), CertificateStore.loadCertificates(context));
    }
}

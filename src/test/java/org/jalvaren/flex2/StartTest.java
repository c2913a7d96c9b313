/*
 * Drives MainActivity under Robolectric, starting each test from the device state that reset sets
 * up. Without a stored account, the activity only forwards to AccountActivity and starts no
 * service. With an account, it starts FlexService with "working" set and shows "connecting", then
 * lists the single own contact. When a FlexService built from that same intent is pointed at the
 * stub host, the subtitle changes to a floor, time and balance line.
 */
package org.jalvaren.flex2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        FlexTestSupport.reset();
    }

    @Test
    public void withoutAccountOpensAccountScreen() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Robolectric records started activities instead of launching them, so the next
            // recorded intent must be the account screen.
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
            assertNull(shadowOf(c.get().getApplication()).getNextStartedService());
        }
    }

    @Test
    public void withAccountShowsContactsAndStartsService() throws Exception {
        // key(0) is cached, so the 4096-bit key is made only once for all tests.
        FlexTestSupport.storeAccount(FlexTestSupport.key(0));
        try (FlexTestSupport.StubHost host = new FlexTestSupport.StubHost();
             ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            assertNull(shadowOf(a).getNextStartedActivity());
            Intent service = shadowOf(a.getApplication()).getNextStartedService();
            assertEquals(FlexService.class.getName(), service.getComponent().getClassName());
            assertTrue(service.getBooleanExtra("working", false));
            // Runs the posted main-thread work before the subtitle is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("connecting", a.getSupportActionBar().getSubtitle().toString());
            // the own contact shows in the list
            ListView list = a.findViewById(R.id.listViewContacts);
            FlexTestSupport.waitFor("own contact", 5000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
            // the service as Android runs it: once a top floor is known the subtitle shows it
            host.useIt();
            // Uses the same intent the activity started, so the service sees "working" as true;
            // flags 0, start id 1.
            ServiceController<FlexService> flex = Robolectric.buildService(FlexService.class, service).create().startCommand(0, 1);
            try {
                // A matching subtitle looks like "F12 10:20:30  $100/100.5", with two spaces
                // before the dollar sign.
                FlexTestSupport.waitFor("top floor shown", 10000, () -> a.getSupportActionBar().getSubtitle().toString()
                        .matches("F\\d+ \\d\\d:\\d\\d:\\d\\d  \\$[\\d.]+/[\\d.]+"));
            } finally {
                // Destroyed in finally so the service stops even when the wait times out.
                flex.destroy();
            }
        }
    }
}

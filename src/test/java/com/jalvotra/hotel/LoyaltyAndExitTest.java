/*
 * Two Robolectric tests drive the app through the Screens helpers as a user would. The first logs
 * into the loyalty program with a wrong and then a right password, opens card activation, returns
 * and logs out. The second checks that Back and the drawer's exit item ask before leaving. Each
 * screen change goes through follow, so every step relies on the click before it having started
 * exactly that activity, and waitForText idles the main looper until the server's answers appear.
 */
package com.jalvotra.hotel;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.jalvotra.hotel.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The loyalty program and card activation screen; leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyAndExitTest {

    @Test
    public void loyaltyMemberLogsInOpensCardActivationAndLogsOut() throws Exception {
        drawer(launchApp(), R.id.nav_loyalty);
        Activity loyalty = follow(LoyaltyProgramActivity.class);
        type(loyalty, R.id.txtloginusername, "sari@example.com");
        type(loyalty, R.id.txtloginpassword, "salah");
        waitForText(loyalty, "Login").performClick();
        waitForText(loyalty, "Email atau password salah");
        // The re-opened copy reuses this screen's intent. closeWhileLoading holds its login
        // request on the AsyncTask serial executor and destroys it mid-request, then fails if a
        // loading dialog outlives it. The original loyalty screen stays usable afterwards.
        Intent again = loyalty.getIntent();
        closeWhileLoading(() -> {
            ActivityController<LoyaltyProgramActivity> leaving = Robolectric.buildActivity(LoyaltyProgramActivity.class, again).setup();
            waitForText(leaving.get(), "Login").performClick();
            return leaving;
        });

        type(loyalty, R.id.txtloginpassword, "sari123");
        waitForText(loyalty, "Login").performClick();
        // A successful login finishes this screen and starts a fresh LoyaltyProgramActivity, which
        // now shows Logout, so follow must wait for the finish.
        waitFor("the login", loyalty::isFinishing);
        loyalty = follow(LoyaltyProgramActivity.class);
        waitForText(loyalty, "Logout");
        waitForText(loyalty, "Aktivasi Kartu").performClick();

        Activity card = follow(AktivasiKartuActivity.class);
        assertEquals("Aktivasi Kartu", ((AktivasiKartuActivity) card).getSupportActionBar().getTitle());
        waitForText(card, "Kembali ke Loyalty Program").performClick();
        loyalty = follow(LoyaltyProgramActivity.class);
        waitForText(loyalty, "Logout").performClick();

        // Logout also restarts the screen; the null check proves the new copy is in the logged-out
        // state.
        loyalty = follow(LoyaltyProgramActivity.class);
        waitForText(loyalty, "Login");
        assertNull(findText(loyalty.getWindow().getDecorView(), "Logout"));
    }

    @Test
    public void backAndTheDrawersExitAskBeforeLeaving() {
        MainActivity main = launchApp();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed(); // starts closing the drawer (its slide needs drawing) and asks nothing
        assertNull(ShadowDialog.getLatestDialog());
        // Closing without animation lets the next Back press reach the exit dialog instead of the
        // drawer.
        drawer.closeDrawer(GravityCompat.START, false);

        main.onBackPressed();
        tap(waitForText(main, "Tidak"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());
        // nextStarted consumes the queued intent, so null here means "Tidak" started nothing.
        assertNull(nextStarted());

        drawer(main, R.id.nav_exit);
        waitForText(main, "Anda yakin akan menutup aplikasi?");
        tap(waitForText(main, "Ya"));
        assertTrue(main.isFinishing());
        // "Ya" both finishes the activity and sends the user to the launcher home screen.
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}

/*
 * Checks the rules the booking screens enforce and how they report failures, each test starting
 * from the launched main screen. Stay dates are refused when check-out is not after check-in or
 * when check-in is before today, and the chosen number of nights carries over to a new check-in
 * date. An unreachable server, a refused card payment, rooms taken in the meantime and an
 * unaccepted key id each end in a dialog or failure view and no next screen. Card payments go
 * through a 3-D Secure step whose token is handed out per test and cleared after each.
 */
package com.jalvotra.hotel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import id.co.veritrans.android.api.VTDirect;
import id.co.veritrans.android.api.VTModel.VTToken;

import static com.jalvotra.hotel.BookingSteps.*;
import static com.jalvotra.hotel.Screens.*;
import static org.junit.Assert.*;

/** The rules the booking flow rests on: stay dates, guests, card payment failures, history labels, server refusals. */
@RunWith(RobolectricTestRunner.class)
public class BookingRulesTest {

    @After
    public void cardServiceUnpaidAgain() {
        // Clearing the token after each test keeps the 3-D Secure token set by the card failure
        // test from reaching the other tests.
        VTDirect.handOutToken(null);
    }

    @Test
    public void stayDatesCheckOutAfterCheckInFromTodayOnKeepingTheChosenNights() {
        MainActivity main = launchApp();
        Calendar wednesday = futureDay(Calendar.WEDNESDAY);
        // The same day for check-in and check-out is refused with a dialog.
        checkRooms(main, wednesday, wednesday);
        assertEquals("Tanggal check-out harus sesudah tanggal check-in", dialogMessage());

        // The home screen picks nights from a list rather than a second date; the third entry is
        // "3 Malam".
        Activity home = start(HomeActivity.class, new Intent(main, HomeActivity.class));
        home.findViewById(R.id.reltglcheckout).performClick();
        View threeNights = waitForText(home, "3 Malam");
        ((ListView) threeNights.getParent()).performItemClick(threeNights, 2, 2);
        // Choosing a new check-in keeps the three nights, so a Wednesday check-in gives check-out
        // three days later, with the default of one adult.
        home.findViewById(R.id.reltglcheckin).performClick();
        chooseDate(wednesday);
        assertEquals("3 Malam", text(home, R.id.jml_malam));
        click(home, "Cek Kamar");
        Intent check = nextStarted();
        assertEquals(date(wednesday), check.getStringExtra("VAR_TGLDATANG"));
        assertEquals(date(plus(wednesday, 3)), check.getStringExtra("VAR_TGLPERGI"));
        assertEquals("1", check.getStringExtra("VAR_PERSON"));

        // A check-in of yesterday is refused, and no room check starts.
        home.findViewById(R.id.reltglcheckin).performClick();
        chooseDate(plus(Calendar.getInstance(), -1));
        click(home, "Cek Kamar");
        assertEquals("Tgl Check In harus lebih besar dari Tgl Hari Ini", dialogMessage());
        assertNull(nextStarted());
    }

    @Test
    public void roomCheckGalleryAndHistoryShowWhyTheServerCannotBeReached() {
        MainActivity main = launchApp();
        // When the service URL points at a host that does not resolve, the dialog shows the
        // exception text itself.
        prefs(main).edit().putString("url_service", "https://unreachable.example/app/api/").commit();
        Calendar monday = futureDay(Calendar.MONDAY);
        checkRooms(main, monday, plus(monday, 1));
        assertEquals("java.net.UnknownHostException: unreachable.example", dialogMessage());
        for (int item : new int[] {R.id.nav_gallery, R.id.nav_history_pemesanan}) {
            // Clearing dialogs first keeps the room check's dialog from satisfying the wait for
            // the next screen's dialog.
            ShadowAlertDialog.reset();
            drawer(main, item);
            follow(item == R.id.nav_gallery ? GalleryActivity.class : HistoryPemesananActivity.class);
            waitFor("the failure's reason", () -> "java.net.UnknownHostException: unreachable.example".equals(dialogMessage()));
        }
    }

    @Test
    public void tenAdultsAreOfferedOnlyRoomTypesWithRoomsEnoughForThem() {
        MainActivity main = launchApp();
        // Nine taps on plus from the default of one give ten adults. Only two room types are then
        // listed, and Family Suite is not among them.
        for (int i = 0; i < 9; i++) main.findViewById(R.id.btnadultplus).performClick();
        Calendar monday = futureDay(Calendar.MONDAY);
        CekRoomActivity rooms = checkRooms(main, monday, plus(monday, 1));
        assertEquals(2, ((ListView) rooms.findViewById(R.id.list)).getAdapter().getCount());
        assertNull(findText(rooms.findViewById(R.id.list), "Family Suite"));
    }

    @Test
    public void cardPaymentThatDoesNotGoThroughLeavesTheBookingUnpaid() throws Exception {
        Activity pay = book(launchApp(), futureDay(Calendar.MONDAY), 1, "Superior Room", 1, R.id.radioKartuKredit, PembayaranCcActivity.class);
        String code = prefs(pay).getString("kode_booking", "");
        // The handed-out token carries a 3-D Secure redirect address, so paying opens the secure
        // dialog, which Close dismisses.
        VTDirect.handOutToken(new VTToken("", "https://api.sandbox.veritrans.co.id/v2/token/redirect/3dsecure"));
        payWithCard(pay);
        AlertDialog secure = ShadowAlertDialog.getLatestAlertDialog();
        click(pay, "Close");
        assertFalse(secure.isShowing());
        payWithCard(pay);
        // Ending the secure step on any other address closes the dialog and leaves the booking
        // "belum dibayar" on the server.
        secureStep("https://bank.example/cancelled");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("belum dibayar", api("getdetailbooking", "kodebooking", code).getJSONObject("msg").getString("status_booking"));

        payWithCard(pay);
        // Reaching the callback address goes on to the charge, which fails. The failure view
        // replaces the form, shows the error text and opens no screen.
        secureStep(CALLBACK);
        waitFor("the failure", () -> pay.findViewById(R.id.divfailure).getVisibility() == View.VISIBLE);
        assertEquals("Failed to Pay", ShadowToast.getTextOfLatestToast());
        assertEquals("token_id kosong", text(pay, R.id.labelerror));
        assertEquals(View.GONE, pay.findViewById(R.id.scrollViewPaymentCc).getVisibility());
        assertNull(nextStarted());
    }

    @Test
    public void historyIsEmptyBeforeBookingThenShowsAnUnpaidCardBookingAsWaiting() {
        MainActivity main = launchApp();
        drawer(main, R.id.nav_history_pemesanan);
        follow(HistoryPemesananActivity.class);
        // Before any booking, the history shows a "No Data Found" dialog.
        waitFor("the history", () -> "No Data Found".equals(dialogMessage()));

        // An unpaid BNI debit online booking is labelled "Waiting for Payment" in the list but
        // "Unpaid" in its detail, which has no payment information.
        Activity pay = book(main, futureDay(Calendar.MONDAY), 1, "Deluxe Room", 1, R.id.radioBniDebitOnline, PembayaranCcActivity.class);
        drawer(main, R.id.nav_history_pemesanan);
        Activity history = follow(HistoryPemesananActivity.class);
        View unpaid = row(history, R.id.listHistory, prefs(pay).getString("kode_booking", ""));
        assertEquals("Waiting for Payment", shown(unpaid, R.id.hisstatusbooking));
        ((ListView) history.findViewById(R.id.listHistory)).performItemClick(unpaid, 0, 0);
        Activity detail = follow(DetailPemesananActivity.class);
        waitForText(detail, "Bni Debit Online");
        assertEquals("Unpaid", text(detail, R.id.dtstatus));
        assertEquals(View.GONE, detail.findViewById(R.id.layoutinfopembayaran).getVisibility());
    }

    @Test
    public void serverRefusesRoomsTakenMeanwhileAndAWrongKeyid() throws Exception {
        MainActivity main = launchApp();
        Calendar monday = futureDay(Calendar.MONDAY);
        // Two Family Suite rooms are ordered, then another guest takes one for the same night, so
        // the bank transfer is refused. The message appears, the disconnect layout replaces the
        // account details and nothing enters the history.
        DataPemesanActivity form = order(checkRooms(main, monday, plus(monday, 1)), "Family Suite", 2);
        otherGuestBooks(monday, "FAM", 1);
        click(fillIn(form, "Rina", "rina@example.com", "0812", R.id.radioBankTransfer), "Bayar");
        Activity bank = follow(BankTransferActivity.class);
        loaded("the virtual account");
        assertEquals("Family Suite tidak tersedia untuk 2 kamar pada tanggal tersebut", dialogMessage());
        assertEquals(View.VISIBLE, bank.findViewById(R.id.layoutdisconnect).getVisibility());
        assertEquals(View.GONE, bank.findViewById(R.id.layoutbanktransfer).getVisibility());
        assertEquals("", prefs(bank).getString("booking_history", ""));

        // A keyid the server does not accept makes the room list show "keyid tidak valid".
        prefs(main).edit().putString("keyid", "hk-00000000").commit();
        click(main, "Rooms");
        follow(RoomActivity.class);
        waitFor("the refusal", () -> "keyid tidak valid".equals(dialogMessage()));
    }
}

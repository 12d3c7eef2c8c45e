/*
 * Drives the hotel app end to end under Robolectric, each test launching the main screen and
 * walking one path through the shown activities. Helpers from BookingSteps and Screens start
 * screens, follow the intent each screen fires, wait for text to appear and query the booking API,
 * so assertions can compare what a screen shows with what the server reports. Card payments depend
 * on the token VTDirect hands out, which is cleared after every test. Prices are checked as shown
 * strings, and the Deluxe Room's weekday and weekend rates are worked through stays, lists and
 * totals.
 */
package com.jalvotra.hotel;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import id.co.veritrans.android.api.VTDirect;

import static com.jalvotra.hotel.BookingSteps.*;
import static com.jalvotra.hotel.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** From the launcher through the booking, the payments and the booking history. */
@RunWith(RobolectricTestRunner.class)
public class BookingFlowTest {

    @After
    public void cardServiceUnpaidAgain() {
        // With no token handed out the card service refuses, which is the state the first card
        // attempt in cardPaymentWithThreeDSecureEndsOnTheInvoice expects, so no token set by
        // another test may remain.
        VTDirect.handOutToken(null);
    }

    @Test
    public void startLoadsConfigPromoAndRoomSlideshows() {
        MainActivity main = launchApp();
        // Launching stores the configured key id in the shared preferences under "keyid".
        assertEquals(KEYID, prefs(main).getString("keyid", ""));
        ViewPager promos = (ViewPager) main.findViewById(R.id.vppromo), rooms = (ViewPager) main.findViewById(R.id.vpproduct);
        // Both pagers get adapters only once their data has loaded, so the counts are read after
        // waiting: two promotions and three room slides.
        waitFor("both slideshows", () -> promos.getAdapter() != null && rooms.getAdapter() != null);
        assertEquals(2, promos.getAdapter().getCount());
        assertEquals(3, rooms.getAdapter().getCount());
        waitForText(main, "Diskon Akhir Pekan");
        // The slide's picture is the promoimg view in the same item as the "Deluxe Room" label,
        // and it has a drawable only after the image loads.
        ImageView picture = (ImageView) ((View) waitForText(main, "Deluxe Room").getParent()).findViewById(R.id.promoimg);
        waitFor("the room picture", () -> picture.getDrawable() != null);
    }

    @Test
    public void datesAndAdultsGoToTheRoomCheck() {
        MainActivity main = launchApp();
        // Check-in is a coming Monday and check-out two days later, a Wednesday, which the
        // day-name fields show in English.
        Calendar in = futureDay(Calendar.MONDAY), out = plus(in, 2);
        pickDate(main, R.id.mainrelci, in);
        pickDate(main, R.id.mainrelco, out);
        // citgl shows only the day of the month of the check-in date.
        assertEquals(String.valueOf(in.get(Calendar.DAY_OF_MONTH)), text(main, R.id.citgl));
        assertEquals("Monday", text(main, R.id.cihari));
        assertEquals("Wednesday", text(main, R.id.cohari));
        // Adults start at one, so two taps on plus send "3" as VAR_PERSON and show 3 on the room
        // check.
        main.findViewById(R.id.btnadultplus).performClick();
        main.findViewById(R.id.btnadultplus).performClick();
        click(main, "Cek Kamar");

        CekRoomActivity rooms = (CekRoomActivity) follow(CekRoomActivity.class);
        // Both dates reach the room check as strings in the format date() gives.
        assertEquals(date(in), rooms.getIntent().getStringExtra("VAR_TGLDATANG"));
        assertEquals(date(out), rooms.getIntent().getStringExtra("VAR_TGLPERGI"));
        assertEquals("3", rooms.getIntent().getStringExtra("VAR_PERSON"));
        assertEquals("3", text(rooms, R.id.txtPerson));
        loaded("the room list");
    }

    @Test
    public void ratesAndRoomsForTheStayOrFullyBooked() throws Exception {
        MainActivity main = launchApp();
        Calendar monday = futureDay(Calendar.MONDAY);
        CekRoomActivity rooms = checkRooms(main, monday, plus(monday, 1));
        // On a Monday night Deluxe shows the 650,000 list price, the 10% badge and 650,000 less
        // 10%, which is 585,000.
        View deluxe = row(rooms, R.id.list, "Deluxe Room");
        assertEquals("Rp. 650,000", shown(deluxe, R.id.hargabefore));
        assertEquals("-10%", shown(deluxe, R.id.diskon));
        assertEquals("Rp. 585,000", shown(deluxe, R.id.hargaafter));
        // A room type without a discount shows an empty badge text.
        assertEquals("", shown(row(rooms, R.id.list, "Superior Room"), R.id.diskon));
        // The Family Suite's room-count spinner offers exactly two entries.
        assertEquals(2, ((Spinner) row(rooms, R.id.list, "Family Suite").findViewById(R.id.spinnerJmlKamar)).getCount());
        // Ordering three Deluxe rooms saves the type code and the room count as strings in
        // preferences.
        order(rooms, "Deluxe Room", 3);
        assertEquals("DLX", prefs(main).getString("kode_jenis", ""));
        assertEquals("3", prefs(main).getString("jml_room", ""));

        // With another guest's booking set up for a Tuesday, the room check for that night answers
        // with a "Fully Booked" dialog instead of a list.
        Calendar full = futureDay(Calendar.TUESDAY);
        otherGuestBooks(full, null, 0);
        checkRooms(main, full, plus(full, 1));
        assertEquals("Fully Booked", dialogMessage());
    }

    @Test
    public void roomRestaurantMeetingAndAllRoomLists() {
        MainActivity main = launchApp();
        // The room list prices tonight's stay, so the expected Deluxe price follows today's
        // weekday: Friday and Saturday give 675,000 and every other day 585,000, always with the
        // same 10% badge.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        click(main, "Rooms");
        Activity rooms = follow(RoomActivity.class);
        View deluxe = row(rooms, R.id.listviewroom, "Deluxe Room");
        boolean weekend = today == Calendar.FRIDAY || today == Calendar.SATURDAY;
        assertEquals(weekend ? "Rp. 675,000" : "Rp. 585,000", shown(deluxe, R.id.textprice));
        assertEquals("SAVE \n 10%", shown(deluxe, R.id.textdiskon));
        // Room rows carry a visible book-now button, and its click starts the booking with the
        // room type code as VAR_KODE_JENIS.
        assertEquals(View.VISIBLE, deluxe.findViewById(R.id.btnbooknow).getVisibility());
        deluxe.findViewById(R.id.btnbooknow).performClick();
        assertEquals("DLX", nextStarted().getStringExtra("VAR_KODE_JENIS"));

        // Restaurant and meeting lists reuse RoomActivity. The lunch package shows its price but
        // hides the book-now button.
        click(main, "Restaurant");
        View lunch = row(follow(RoomActivity.class), R.id.listviewroom, "Paket Makan Siang Sunda");
        assertEquals("Rp. 80,750", shown(lunch, R.id.textprice));
        assertEquals(View.GONE, lunch.findViewById(R.id.btnbooknow).getVisibility());
        drawer(main, R.id.nav_meeting);
        assertEquals("Rp. 2,500,000", shown(row(follow(RoomActivity.class), R.id.listviewroom, "Ruang Rapat Anggrek"), R.id.textprice));
        ((View) waitForText(main, "Superior Room").getParent()).performClick();
        // Tapping the Superior Room slide on the main screen opens the list of all three room
        // types.
        Activity all = follow(RoomActivity.class);
        row(all, R.id.listviewroom, "Family Suite");
        ListView list = (ListView) all.findViewById(R.id.listviewroom);
        assertEquals(3, list.getAdapter().getCount());
        // a recycled row shows again the badge and the button its last row hid
        View reused = list.getAdapter().getView(2, row(all, R.id.listviewroom, "Superior Room"), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.textdiskon).getVisibility());
        // The lunch row, whose button was hidden, must show the button again when it is reused for
        // room position 0.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, lunch, list).findViewById(R.id.btnbooknow).getVisibility());
    }

    @Test
    public void roomImageOpensTheRoomTypeDetail() {
        // Tapping a room picture opens that room's detail, with its name, description, its 15%
        // discount and the picture once it has loaded.
        MainActivity main = launchApp();
        click(main, "Rooms");
        row(follow(RoomActivity.class), R.id.listviewroom, "Family Suite").findViewById(R.id.itemroomimg).performClick();
        Activity detail = follow(DetailKamarActivity.class);
        assertEquals("Family Suite", text(detail, R.id.detailkamarnama));
        assertEquals("Suite 45 m2 dengan ruang tamu, untuk empat orang.", text(detail, R.id.detailkamardesk));
        assertEquals("-15%", text(detail, R.id.detailkamardisc));
        ImageView picture = (ImageView) detail.findViewById(R.id.detailkamarimg);
        waitFor("the room picture", () -> picture.getDrawable() != null);
    }

    @Test
    public void guestFormChecksThenConfirmationWithTotals() {
        MainActivity main = launchApp();
        Calendar thursday = futureDay(Calendar.THURSDAY);
        // Two Deluxe rooms for three nights starting on a Thursday.
        DataPemesanActivity form = order(checkRooms(main, thursday, plus(thursday, 3)), "Deluxe Room", 2);
        // Submitting the empty form shows a toast and marks the empty name field. The address
        // "rina@example" is marked invalid, and no screen is started.
        form.findViewById(R.id.btndatalanjutkan).performClick();
        assertEquals("There is an error input in your data", ShadowToast.getTextOfLatestToast());
        assertEquals("Harus diisi", ((EditText) form.findViewById(R.id.editText_nama)).getError().toString());
        type(form, R.id.editText_email, "rina@example");
        assertEquals("Email tidak valid", ((EditText) form.findViewById(R.id.editText_email)).getError().toString());
        assertNull(nextStarted());

        KonfirmasiActivity confirm = fillIn(form, "Rina", "rina@example.com", "0812", R.id.radioBankTransfer);
        assertEquals(date(thursday) + " - " + date(plus(thursday, 3)), text(confirm, R.id.konfperiodetgl));
        assertEquals("2 Kamar", text(confirm, R.id.konfjmlroom));
        // The confirmation shows one line per night: Thursday at 585,000, then Friday and Saturday
        // at 675,000, each for two rooms. The subtotal is 2×585,000 + 2×675,000 + 2×675,000 =
        // 3,870,000, and with no discount the total is the same.
        LinearLayout nights = (LinearLayout) confirm.findViewById(R.id.konflistharga);
        assertEquals(3, nights.getChildCount());
        assertEquals(date(thursday) + "   2 x Rp. 585,000", ((TextView) nights.getChildAt(0)).getText().toString());
        assertEquals(date(plus(thursday, 2)) + "   2 x Rp. 675,000", ((TextView) nights.getChildAt(2)).getText().toString());
        assertEquals("Rp. 3,870,000", text(confirm, R.id.konfsubtotal));
        assertEquals("Rp. 0", text(confirm, R.id.konfdiskon));
        assertEquals("Rp. 3,870,000", text(confirm, R.id.konftotalbayar));
    }

    @Test
    public void cardPaymentWithThreeDSecureEndsOnTheInvoice() throws Exception {
        MainActivity main = launchApp();
        // One night from a Monday in one Superior Room, paid by credit card. The payment screen
        // shows 450,000 without the "Rp." prefix.
        Activity pay = book(main, futureDay(Calendar.MONDAY), 1, "Superior Room", 1, R.id.radioKartuKredit, PembayaranCcActivity.class);
        String code = prefs(pay).getString("kode_booking", "");
        assertEquals("450,000", text(pay, R.id.txttotalbayar));
        // With no token handed out, the first attempt fails with a toast and charges nothing.
        payWithCard(pay);
        assertEquals("Card payment service unavailable: the card was not charged", ShadowToast.getTextOfLatestToast());

        // Paying with a handed-out token ends on the invoice, and the server then reports the
        // booking as "sudah dibayar".
        InvoiceActivity invoice = payByCard(pay, "tok-" + code);
        assertEquals(code, text(invoice, R.id.invkodebooking));
        assertEquals("Rina Wulandari", text(invoice, R.id.invnamapemesan));
        assertEquals("Rp. 450,000", text(invoice, R.id.invtotalbayar));
        assertEquals("sudah dibayar", api("getdetailbooking", "kodebooking", code).getJSONObject("msg").getString("status_booking"));
    }

    @Test
    public void bankTransferShowsItsVirtualAccountCode() throws Exception {
        // A bank-transfer booking shows the virtual account code and expiry the server holds. The
        // expiry gets " WIB" and the other zones' offsets appended, and the Deluxe total is
        // 585,000.
        Activity bank = book(launchApp(), futureDay(Calendar.MONDAY), 1, "Deluxe Room", 1, R.id.radioBankTransfer, BankTransferActivity.class);
        String code = text(bank, R.id.invkodebooking);
        JSONObject booking = api("getdetailbooking", "kodebooking", code).getJSONObject("msg");
        assertEquals("banktransfer", booking.getString("metode_pembayaran"));
        assertEquals(booking.getString("va_code"), text(bank, R.id.bnkvacode));
        assertEquals(booking.getString("va_exp_date") + " WIB \n(WITA +1 Jam | WIT +2 Jam)", text(bank, R.id.bnkbataswaktu));
        assertEquals("Rp. 585,000", text(bank, R.id.bnktotalbayar));
        // After the turn, the history in preferences still holds this booking code once, as a
        // one-element JSON array, so the turn must not place a second order.
        turn(bank);
        loaded("a second order, had the turn sent one");
        assertEquals("[\"" + code + "\"]", prefs(bank).getString("booking_history", ""));
        // Building a fresh screen from the same intent and closing it while it loads must not make
        // the test fail.
        closeWhileLoading(() -> Robolectric.buildActivity(BankTransferActivity.class, bank.getIntent()).setup());
    }

    @Test
    public void bniVirtualAccountShowsItsCode() throws Exception {
        // The BNI virtual account works the same way, with its own payment method and the Superior
        // total of 450,000.
        Activity bni = book(launchApp(), futureDay(Calendar.MONDAY), 1, "Superior Room", 1, R.id.radioBniVa, BniVaActivity.class);
        String code = text(bni, R.id.invkodebooking);
        JSONObject booking = api("getdetailbooking", "kodebooking", code).getJSONObject("msg");
        assertEquals("bniva", booking.getString("metode_pembayaran"));
        assertEquals(booking.getString("va_code"), text(bni, R.id.bnkvacode));
        assertEquals("Rp. 450,000", text(bni, R.id.bnktotalbayar));
        turn(bni);
        loaded("a second order, had the turn sent one");
        assertEquals("[\"" + code + "\"]", prefs(bni).getString("booking_history", ""));
    }

    @Test
    public void backHomeAfterPayingShowsReservationPanelAndHotelMenu() {
        MainActivity main = launchApp();
        Calendar monday = futureDay(Calendar.MONDAY);
        InvoiceActivity invoice = payByCard(book(main, monday, 1, "Superior Room", 1, R.id.radioKartuKredit, PembayaranCcActivity.class), "tok-back-home");
        // Going home from the invoice opens the reservation panel with the stay just booked:
        // check-in formatted "EEEE, d MMM yyyy" in US English, and one night.
        click(invoice, "Kembali ke Beranda");
        Activity home = follow(HomeActivity.class);
        assertEquals(new SimpleDateFormat("EEEE, d MMM yyyy", Locale.US).format(monday.getTime()), text(home, R.id.tglcheckin));
        assertEquals("1 Malam", text(home, R.id.jml_malam));
        ViewPager info = (ViewPager) home.findViewById(R.id.vppromo);
        waitFor("the hotel menu's slideshow", () -> info.getAdapter() != null && info.getAdapter().getCount() > 0);
        // The room check started from there sends check-out one day after check-in.
        click(home, "Cek Kamar");
        assertEquals(date(plus(monday, 1)), nextStarted().getStringExtra("VAR_TGLPERGI"));

        // Pressing back on a BNI virtual account screen also lands on the home screen.
        Activity bni = book(main, monday, 1, "Superior Room", 1, R.id.radioBniVa, BniVaActivity.class);
        bni.onBackPressed();
        follow(HomeActivity.class);
    }

    @Test
    public void historyListsTheBookingsJustMadeAndOpensTheirDetail() throws Exception {
        MainActivity main = launchApp();
        Calendar monday = futureDay(Calendar.MONDAY);
        // Two bookings are made in this order: an unpaid bank-transfer Superior Room, then a
        // Deluxe Room paid by card.
        String waiting = text(book(main, monday, 1, "Superior Room", 1, R.id.radioBankTransfer, BankTransferActivity.class), R.id.invkodebooking);
        String va = api("getdetailbooking", "kodebooking", waiting).getJSONObject("msg").getString("va_code");
        String paid = text(payByCard(book(main, monday, 1, "Deluxe Room", 1, R.id.radioKartuKredit, PembayaranCcActivity.class), "tok-history"), R.id.invkodebooking);

        drawer(main, R.id.nav_history_pemesanan);
        Activity history = follow(HistoryPemesananActivity.class);
        ListView list = (ListView) history.findViewById(R.id.listHistory);
        View paidRow = row(history, R.id.listHistory, paid);
        // The later, paid booking is listed first with "Payment Complete", and the waiting one
        // shows "Waiting for Payment".
        assertEquals(0, list.getPositionForView(paidRow));
        assertEquals("Payment Complete", shown(paidRow, R.id.hisstatusbooking));
        View waitingRow = row(history, R.id.listHistory, waiting);
        assertEquals("Waiting for Payment", shown(waitingRow, R.id.hisstatusbooking));

        list.performItemClick(waitingRow, 1, 1);
        // peekNextStartedActivity leaves the intent queued, so follow can still open the detail.
        // The status extra carries "menunggu pembayaran", not the English list label.
        assertEquals("menunggu pembayaran", shadowOf(history).peekNextStartedActivity().getStringExtra("status"));
        Activity detail = follow(DetailPemesananActivity.class);
        // The waiting booking's detail shows its virtual account code, stay and total once "BPR
        // KS" has appeared.
        waitForText(detail, "BPR KS");
        assertEquals("Waiting for Payment", text(detail, R.id.dtstatus));
        assertEquals(va, text(detail, R.id.bnkvacode));
        assertEquals(date(monday) + " - " + date(plus(monday, 1)), text(detail, R.id.dtperiodetgl));
        assertEquals("Rp. 450,000", text(detail, R.id.dttotalbayar));
        closeWhileLoading(() -> Robolectric.buildActivity(DetailPemesananActivity.class, detail.getIntent()).setup());

        // The paid card booking's detail hides the payment information block.
        list.performItemClick(row(history, R.id.listHistory, paid), 0, 0);
        Activity paidDetail = follow(DetailPemesananActivity.class);
        waitForText(paidDetail, "Kartu Kredit");
        assertEquals("Payment Complete", text(paidDetail, R.id.dtstatus));
        assertEquals(View.GONE, paidDetail.findViewById(R.id.layoutinfopembayaran).getVisibility());
    }
}

package com.jalvotra.hotel;

import android.app.*;
import android.content.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.jalvotra.hotel.util.MyWebService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.*;

import id.co.veritrans.android.api.VTDirect;
import id.co.veritrans.android.api.VTModel.VTToken;

import static com.jalvotra.hotel.Screens.*;
import static org.robolectric.Shadows.shadowOf;

/** The booking path as a user walks it, shared by the booking flow and rule tests. */
class BookingSteps {
    /**
     * Sent as the "keyid" field of every api() request. GuestCommentTest posts the same literal by
     * hand, so change both together.
     */
    static final String KEYID = "hk-7f3a91c2";
    /**
     * payByCard appends the token to this and has the 3-D Secure page go there once the card check
     * has passed.
     */
    static final String CALLBACK = "https://api.sandbox.veritrans.co.id/v2/token/callback/";

    /** A day on the weekday, years ahead at random, so that runs do not use up each other's rooms. */
    static Calendar futureDay(int weekday) {
        Calendar day = Calendar.getInstance();
        // The day lands at least 400 and at most 20,399 days from today, and the loop then adds up
        // to 6 more to reach the weekday. The Random is unseeded, so each run lands on a different
        // day.
        day.add(Calendar.DATE, 400 + new Random().nextInt(20000));
        while (day.get(Calendar.DAY_OF_WEEK) != weekday) day.add(Calendar.DATE, 1);
        return day;
    }

    static Calendar plus(Calendar day, int days) {
        // Calendar.add changes the object in place, so the clone keeps the caller's day unchanged.
        Calendar later = (Calendar) day.clone();
        later.add(Calendar.DATE, days);
        return later;
    }

    static String date(Calendar day) {
        // Locale.US keeps the digits ASCII whatever the default locale is. The pattern gives, for
        // example, "05/03/2031", the same form HomeScreenTest expects in the intent extras.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(day.getTime());
    }

    /** Sets the date dialog on top and presses its OK button. */
    static void chooseDate(Calendar day) {
        // The looper is idled first so that the dialog opened by the touch exists before
        // getLatestDialog reads it. Without this, an older dialog could be returned.
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the month is passed on without
        // adjustment.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This idle runs the date listener, so the chosen day is on the screen before the caller
        // goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Touches a date panel of the home screen (R.id.mainrelci or R.id.mainrelco) and picks the day. */
    static void pickDate(MainActivity main, int panel, Calendar day) {
        // Only an ACTION_DOWN event is dispatched. No ACTION_UP or click follows it.
        main.findViewById(panel).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        chooseDate(day);
    }

    /** Waits until the screen's loading overlay is gone, that is until its request is answered. */
    static void loaded(String what) {
        waitFor(what, () -> !loading());
    }

    static void click(Activity screen, String label) {
        waitForText(screen, label).performClick();
        // Idling runs whatever the click posted before the caller inspects the screen.
        ShadowLooper.idleMainLooper();
    }

    /** The row of the screen's list that shows text, scrolling the list through until it is in sight. */
    static View row(Activity screen, int list, String text) {
        ListView rows = (ListView) screen.findViewById(list);
        // These are one-element arrays because the lambda can only capture effectively final
        // locals, yet it has to store the match and advance the scroll.
        View[] found = new View[1];
        int[] scroll = {0};
        waitFor("\"" + text + "\" in the list of " + screen.getClass().getSimpleName(), () -> {
            found[0] = findText(rows, text);
            // Each miss selects the next row, wrapping around by the modulo. The list is not
            // scrolled while it has no adapter yet.
            if (found[0] == null && rows.getAdapter() != null) rows.setSelection(scroll[0]++ % rows.getAdapter().getCount());
            return found[0] != null;
        });
        View view = found[0];
        while (view.getParent() != rows) view = (View) view.getParent();
        return view;
    }

    /** Home screen: picks the stay, presses "Cek Kamar" and waits for the room list or a message. */
    static CekRoomActivity checkRooms(MainActivity main, Calendar in, Calendar out) {
        pickDate(main, R.id.mainrelci, in);
        pickDate(main, R.id.mainrelco, out);
        click(main, "Cek Kamar");
        CekRoomActivity rooms = (CekRoomActivity) follow(CekRoomActivity.class);
        loaded("the room list");
        return rooms;
    }

    /** Room list: chooses the number of rooms in the row of the room type and presses "Pesan". */
    static DataPemesanActivity order(CekRoomActivity rooms, String type, int count) {
        View row = row(rooms, R.id.list, type);
        ((Spinner) row.findViewById(R.id.spinnerJmlKamar)).setSelection(count - 1);
        // Idling lets the spinner's selection listener run before "Pesan" reads the count.
        ShadowLooper.idleMainLooper();
        row.findViewById(R.id.btnpesan).performClick();
        DataPemesanActivity form = (DataPemesanActivity) follow(DataPemesanActivity.class);
        loaded("the price list");
        return form;
    }

    /** Guest form: fills it in, chooses the payment method, and goes on to the confirmation. */
    static KonfirmasiActivity fillIn(DataPemesanActivity form, String name, String email, String phone, int method) {
        type(form, R.id.editText_nama, name);
        type(form, R.id.editText_email, email);
        type(form, R.id.editText_notelp, phone);
        ((RadioButton) form.findViewById(method)).setChecked(true);
        form.findViewById(R.id.btndatalanjutkan).performClick();
        return (KonfirmasiActivity) follow(KonfirmasiActivity.class);
    }

    /** The whole path from the home screen to the payment screen of the method, which is started. */
    static Activity book(MainActivity main, Calendar in, int nights, String type, int count, int method,
                         Class<? extends Activity> payment) {
        // Check-out is check-in plus nights; with 2 nights from the 10th, check-out is the 12th.
        DataPemesanActivity form = order(checkRooms(main, in, plus(in, nights)), type, count);
        KonfirmasiActivity confirm = fillIn(form, "Rina Wulandari", "rina@example.com", "081234567890", method);
        click(confirm, "Bayar");
        Activity pay = follow(payment);
        loaded("the payment screen");
        return pay;
    }

    /** Card screen: enters a card and presses "Bayar"; the card service answers as VTDirect is set. */
    static void payWithCard(Activity pay) {
        type(pay, R.id.txtnokartu, "4811111111111114");
        type(pay, R.id.txtcvv, "123");
        click(pay, "Bayar");
    }

    /** The 3-D Secure page (in the dialog on top) goes on to the address then, and finishes loading. */
    static void secureStep(String then) {
        WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The current page is reported as fully loaded before the page is sent on to then.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        page.loadUrl(then);
        ShadowLooper.idleMainLooper();
    }

    /** Pays on the card screen: the card service hands out a token whose 3-D Secure page passes. */
    static InvoiceActivity payByCard(Activity pay, String token) {
        // The token and its redirect address are handed out before the card is entered, so the
        // card service answers with them.
        VTDirect.handOutToken(new VTToken(token, "https://api.sandbox.veritrans.co.id/v2/token/redirect/" + token));
        payWithCard(pay);
        secureStep(CALLBACK + token);
        // This passes once the card screen has started its next screen.
        waitFor("the payment", () -> shadowOf(pay).peekNextStartedActivity() != null);
        return (InvoiceActivity) follow(InvoiceActivity.class);
    }

    /** A request to the booking server, as the app makes it. */
    static JSONObject api(String endpoint, String... params) throws Exception {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("keyid", KEYID));
        // params alternate names and values, for example ("tgldatang", in, "tglpergi", out). An
        // odd count throws on the last name.
        for (int i = 0; i < params.length; i += 2) form.add(new BasicNameValuePair(params[i], params[i + 1]));
        return new JSONObject(MyWebService.callHttpRequestGeneral("https://booking.example/app/api/" + endpoint, "POST", form));
    }

    /** Another guest books, by bank transfer, count rooms of the type (all that are left of each type if
     *  type is null) for the night starting on day. */
    static void otherGuestBooks(Calendar day, String type, int count) throws Exception {
        String in = date(day), out = date(plus(day, 1));
        // "msg" holds one row per room type, each with its kode_jenis, stok and hargaafter.
        JSONArray rows = api("cekroomrate", "tgldatang", in, "tglpergi", out, "person", "1").getJSONArray("msg");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (type != null && !type.equals(row.getString("kode_jenis"))) continue;
            // With a null type, each type's whole stok is booked, leaving no room of any type for
            // that night.
            int rooms = type == null ? row.getInt("stok") : count;
            JSONObject order = new JSONObject().put("nama_pemesan", "Tamu Lain").put("email_pemesan", "lain@example.com")
                    .put("notelp_pemesan", "0811").put("tgl_checkin", in).put("tgl_checkout", out).put("kode_jenis",
                    row.getString("kode_jenis")).put("jml_room", rooms).put("grandtotal", row.getInt("hargaafter") * rooms);
            JSONObject reply = api("getvacode", "dataorder", order.toString(), "mode_transaksi", "development");
            // Any status other than "success" fails the test with the whole reply.
            if (!reply.getString("status").equals("success")) throw new AssertionError(reply.toString());
        }
    }

    static SharedPreferences prefs(Activity screen) {
        // HomeScreenTest writes url_service into this same "BookingSetting" file.
        return screen.getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
    }

    /** The text of the view in the row (or other view group). */
    static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

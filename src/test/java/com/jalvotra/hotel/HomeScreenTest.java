/*
 * Exercises the home screen's reservation panel and in-hotel menu, and checks that closing the
 * start screens stops their slideshow timers. The booking tests read the intent the book button
 * would start and compare its date extras with dates counted from today in the dd/MM/yyyy pattern.
 * Nights and check-in are changed through the panel's own views: a nights list and a date picker
 * dialog. The last test counts live threads named like java.util.Timer threads before and after
 * the screens are destroyed.
 */
package com.jalvotra.hotel;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import static com.jalvotra.hotel.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** HomeActivity's two fragments: the reservation panel with its nights picker and the in-hotel menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Same pattern as the VAR_TGLDATANG and VAR_TGLPERGI extras, so expected and sent dates
     * compare as plain strings.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    /**
     * Today moved by the given number of days; for example 3 gives the date three days later, and
     * -1 gives yesterday.
     */
    private static String daysFromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return DAY.format(day.getTime());
    }

    /**
     * Opens the nights list from the checkout panel and clicks the row with the given text as a
     * real item click. The position passed is the adapter position: indexOfChild only counts rows
     * in view, so the first visible position is added to it.
     */
    private static void pickNights(HomeActivity home, String nights) {
        home.findViewById(R.id.reltglcheckout).performClick();
        View row = rowOf(waitForText(home, nights));
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
    }

    /**
     * The dialog shown before the tap is remembered so the wait does not accept an older date
     * picker left from an earlier call; the second call below would otherwise pick the first
     * call's dialog.
     */
    private static void pickCheckIn(HomeActivity home, int daysFromToday) {
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.reltglcheckin).performClick();
        waitFor("the date picker", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Starts at one night, switches to three and checks the extras: today to today plus three, one
     * person. A new check-in 30 days ahead keeps the three nights, so checkout becomes day 33. A
     * check-in of yesterday is refused with a dialog and starts nothing.
     */
    @Test
    public void reservationPanelChecksRoomsForTheNightsPickedAndKeepsThemForANewCheckIn() {
        HomeActivity home = openHome();
        assertEquals("1 Malam", text(home, R.id.jml_malam));
        pickNights(home, "3 Malam");
        assertEquals("3 Malam", text(home, R.id.jml_malam));
        home.findViewById(R.id.fragmentbtnbook).performClick();
        Intent check = nextStarted();
        assertEquals(CekRoomActivity.class.getName(), check.getComponent().getClassName());
        assertEquals(daysFromToday(0), check.getStringExtra("VAR_TGLDATANG"));
        assertEquals(daysFromToday(3), check.getStringExtra("VAR_TGLPERGI"));
        assertEquals("1", check.getStringExtra("VAR_PERSON"));

        pickCheckIn(home, 30);
        home.findViewById(R.id.fragmentbtnbook).performClick();
        check = nextStarted();
        assertEquals(daysFromToday(30), check.getStringExtra("VAR_TGLDATANG"));
        assertEquals(daysFromToday(33), check.getStringExtra("VAR_TGLPERGI"));

        pickCheckIn(home, -1);
        home.findViewById(R.id.fragmentbtnbook).performClick();
        assertEquals("Tgl Check In harus lebih besar dari Tgl Hari Ini", dialogMessage());
        assertNull(nextStarted());
    }

    /**
     * The breakfast slide opens the info list, the pool row's image opens its detail, and booking
     * from there asks for one night from today for one person.
     */
    @Test
    public void inHotelInfoSlideLeadsToInfoListThenDetailThenBooking() {
        HomeActivity home = openHome();
        ((View) waitForText(home, "Sarapan Pagi").getParent()).performClick();

        Activity infos = follow(ListInfoActivity.class);
        rowOf(waitForText(infos, "Kolam Renang")).findViewById(R.id.iteminfoimg).performClick();

        Activity info = follow(DetailInfoActivity.class);
        assertEquals("Kolam Renang", text(info, R.id.infodetailjudul));
        assertEquals("Kolam renang di lantai 5 buka pukul 07.00 - 21.00.", text(info, R.id.infodetaildesk));
        info.findViewById(R.id.infodetailbooknow).performClick();

        Intent book = nextStarted();
        assertEquals(CekRoomActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(daysFromToday(0), book.getStringExtra("VAR_TGLDATANG"));
        assertEquals(daysFromToday(1), book.getStringExtra("VAR_TGLPERGI"));
        assertEquals("1", book.getStringExtra("VAR_PERSON"));
    }

    /**
     * Timer threads are named with the "Timer-" prefix, so this set is the timers alive at the
     * moment of the call.
     */
    private static Set<Thread> timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    /**
     * A pager counts as sliding once it has an adapter with at least one page.
     */
    private static boolean sliding(Activity screen, int pager) {
        ViewPager slides = (ViewPager) screen.findViewById(pager);
        return slides.getAdapter() != null && slides.getAdapter().getCount() > 0;
    }

    /**
     * Timers alive before launch are remembered, so the wait after destroying both screens only
     * needs every remaining timer to be one that already existed.
     */
    @Test
    public void closedHomeScreensStopTheirSlideshowsAndTheHotelMenusRequest() throws Exception {
        Set<Thread> before = timers();
        MainActivity main = launchApp();
        waitFor("the promo and room slideshows", () -> sliding(main, R.id.vppromo) && sliding(main, R.id.vpproduct));
        HomeActivity home = start(HomeActivity.class, new Intent(main, HomeActivity.class));
        waitFor("the hotel menu's slideshow", () -> sliding(home, R.id.vppromo));
        controller(home).destroy();
        controller(main).destroy();
        waitFor("the slideshow timers to stop", () -> before.containsAll(timers()));

        // The stored service address now points at a host that does not answer, so the home screen
        // built next is still loading when closeWhileLoading closes it.
        BookingSteps.prefs(main).edit().putString("url_service", "https://unreachable.example/app/api/").commit();
        closeWhileLoading(() -> Robolectric.buildActivity(HomeActivity.class, new Intent(main, HomeActivity.class)).setup());
    }
}

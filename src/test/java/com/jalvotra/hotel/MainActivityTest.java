/*
 * Checks the manifest's launcher entry and the start screen's defaults, then the hand-off from the
 * reservation screen to the room check. The first test resolves the launcher intent to
 * MainActivity and reads the date and adult fields. The second compares the stay
 * ReservationActivity shows with what it sends in CekRoomActivity's extras.
 */
package com.jalvotra.hotel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static com.jalvotra.hotel.Screens.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensHomeWithTodayTomorrowAndAdultsFromOneToTen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.jalvotra.hotel");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Calendar day = Calendar.getInstance();
        // Compares plain String.valueOf values, so the fields must hold unpadded numbers, e.g. "5"
        // rather than "05".
        assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), text(activity, R.id.citgl));
        assertEquals(String.valueOf(day.get(Calendar.YEAR)), text(activity, R.id.cithn));
        // Calendar.add rolls over month and year, so a Dec 31 check-in expects Jan 1 of the next
        // year in the check-out fields.
        day.add(Calendar.DATE, 1);
        assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), text(activity, R.id.cotgl));
        assertEquals(String.valueOf(day.get(Calendar.YEAR)), text(activity, R.id.cothn));

        // Twelve clicks overshoot the nine needed to go from 1 to 10, so the asserts prove the
        // counter stops at 10 and, going down, at 1.
        for (int i = 0; i < 12; i++) activity.findViewById(R.id.btnadultplus).performClick();
        assertEquals("10", text(activity, R.id.personadult));
        for (int i = 0; i < 12; i++) activity.findViewById(R.id.btnadultmin).performClick();
        assertEquals("1", text(activity, R.id.personadult));
    }

    @Test
    public void reservationScreenSendsTheShownStayAndItsAdultsToTheRoomCheck() {
        MainActivity main = Screens.launchApp();
        SharedPreferences prefs = main.getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        // Keeps the today/tomorrow values launchApp stored before overwriting them with other
        // dates.
        String today = prefs.getString("tgldatang", ""), tomorrow = prefs.getString("tglpergi", "");
        prefs.edit().putString("tgldatang", "01/02/2020").putString("tglpergi", "03/02/2020").commit();
        ReservationActivity reservation = Screens.start(ReservationActivity.class, new Intent(main, ReservationActivity.class));
        assertEquals(text(main, R.id.citgl), text(reservation, R.id.citgl));
        assertEquals(text(main, R.id.cotgl), text(reservation, R.id.cotgl));
        reservation.findViewById(R.id.btnadultplus).performClick();
        Screens.findText(reservation.getWindow().getDecorView(), "Cek Kamar").performClick();

        Intent check = Screens.follow(CekRoomActivity.class).getIntent();
        assertEquals(today, check.getStringExtra("VAR_TGLDATANG"));
        assertEquals(tomorrow, check.getStringExtra("VAR_TGLPERGI"));
        // One plus click from the default gives "2", and the dates asserted above are the saved
        // originals, so the extras follow the shown stay rather than the overwritten preferences.
        assertEquals("2", check.getStringExtra("VAR_PERSON"));
    }
}

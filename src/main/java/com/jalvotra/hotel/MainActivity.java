/*
 * Home screen of the booking app. It seeds the "BookingSetting" preferences with service URLs and
 * default stay dates, shows the check-in and check-out dates and an adult count, and starts room
 * search and other screens. The two date pickers write their dates back to the same preferences
 * and redraw the panels through setTampilanTgl, so preferences stay the store that getCekRoom
 * reads. onCreate starts three AsyncTasks that POST to paths under url_service. Two of them fill
 * ViewPager slideshows that Timers advance, and one copies hotel settings into preferences.
 * onDestroy stops the slideshow tasks and their timers.
 */
package com.jalvotra.hotel;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.SlidePromoAdapter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives navigation drawer selections. It holds the preferences handle, the date fields
 * that seed both pickers, and the two slideshow tasks, which are kept so they can be cancelled
 * when the screen goes away.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private Spinner spinner;

    /**
     * Dialog id for the check-in picker. The check-out picker uses the literal 2, and
     * onCreateDialog maps each id to its own listener.
     */
    static final int DATE_DIALOG_ID = 1;
    private EditText txtDate1, txtDate2;

    /**
     * Year, zero-based month and day passed to a DatePickerDialog when it is created. onCreate
     * sets them to today, and every confirmed pick in either picker overwrites them.
     */
    int mYear;
    int mMonth;
    int mDay;
    int hour, minute;

    private static final String DEBUG_TAG = "MainActivity";
    /**
     * Handle to the "BookingSetting" file, the shared store for service URLs, stay dates, person
     * count, cached slide lists and settings sent by the server.
     */
    SharedPreferences sharedpreferences;
    /**
     * Dialog helper that the three tasks use to show server messages and errors.
     */
    MessageDialog msg;

    public static final String VAR_TGLDATANG = null;
    public static final String VAR_TGLPERGI = null;
    public static final String VAR_JMLPERSON = null;

    /**
     * Month names indexed by the two-digit month of a dd/MM/yyyy string. Index 0 is blank so that
     * "03" maps straight to "MARCH" without subtracting one.
     */
    private String [] arrMonth = {"", "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST",
            "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};

    /**
     * Two-digit month strings indexed by the zero-based month a DatePicker reports, so month 0
     * becomes "01" and month 11 becomes "12".
     */
    private String [] arrMonthNum = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    /**
     * Kept in fields so onDestroy can cancel both requests and stop their slideshow timers.
     */
    getslidepromo slidepromo;
    getslideproduct slideproduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        msg = new MessageDialog();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        // A fixed dd/MM/yyyy pattern with the US locale gives plain digits in fixed positions, and
        // setTampilanTgl later cuts the string at those positions.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Moving cal one day forward gives the default check-out date, tomorrow, while new Date()
        // stays the check-in date.
        cal.add(Calendar.DATE, 1);

        // commit() writes synchronously, so url_service is stored before the tasks at the end of
        // onCreate read it. Every run of onCreate also resets the stored stay dates to today and
        // tomorrow, replacing any dates picked earlier.
        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("url_service", "https://booking.example/app/api/");
        editor.putString("url_image", "https://booking.example/lib/img/kamar/");
        editor.putString("url_payment", "https://pay.example/bookingengine/paymentprocess/");
        editor.putString("modetransaksi", "development");
        editor.putString("voucher", "false");
        editor.putString("tgldatang", dateFormatter.format(new Date()));
        editor.putString("tglpergi", dateFormatter.format(cal.getTime()));
        editor.commit();

        // Both panels are filled from the same strings just stored, so what the screen shows and
        // what preferences hold start out equal.
        setTampilanTgl("checkin", dateFormatter.format(new Date()));
        setTampilanTgl("checkout", dateFormatter.format(cal.getTime()));

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the toolbar's drawer icon to the drawer, and syncState draws the icon
        // for the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Log.d("datenow", dateFormatter.format(new Date()));
        Log.d("datePlus", dateFormatter.format(cal.getTime()));

        Date ddtg = new Date();

        String dayOfTheWeek = (String) DateFormat.format("EEEE", ddtg);
        String stringMonth = (String) DateFormat.format("MMM", ddtg);
        String intMonth = (String) DateFormat.format("MM", ddtg);
        String year = (String) DateFormat.format("yyyy", ddtg);
        String day = (String) DateFormat.format("dd", ddtg);

        Log.d("PECAH TGL", "ddtg: " + ddtg + "; day: " + dayOfTheWeek + "; strMont: " + stringMonth +
                "; iMonth: " + intMonth + "; Year: " + year + "; day: " + day);

        dayOfTheWeek = (String) DateFormat.format("EEEE", cal.getTime());
        stringMonth = (String) DateFormat.format("MMM", cal.getTime());
        intMonth = (String) DateFormat.format("MM", cal.getTime());
        year = (String) DateFormat.format("yyyy", cal.getTime());
        day = (String) DateFormat.format("dd", cal.getTime());

        Log.d("PECAH TGL 2", "day: " + dayOfTheWeek + "; strMont: " + stringMonth +
                "; iMonth: " + intMonth + "; Year: " + year + "; day: " + day);

        // Seeds the picker fields with today, so either dialog opens on the current date the first
        // time it is built.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        RelativeLayout relci = (RelativeLayout)findViewById(R.id.mainrelci);
        RelativeLayout relco = (RelativeLayout)findViewById(R.id.mainrelco);

        // Touching either date panel opens its picker, and returning true consumes the touch.
        // Dialogs opened with showDialog are managed: onCreateDialog runs only the first time for
        // each id, and later touches show the same dialog again.
        relci.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                showDialog(DATE_DIALOG_ID);
                return true;
            }
        });

        relco.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Id 2 selects the check-out picker in onCreateDialog.
                showDialog(2);
                return true;
            }
        });

        // The adult count stays between 1 and 10. A button turns grey at a bound but stays
        // clickable, so the checks inside each listener are what enforce the range.
        final Button btnadultplus = (Button)findViewById(R.id.btnadultplus);
        final Button btnadultmin = (Button)findViewById(R.id.btnadultmin);

        btnadultplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tpersonadult = (TextView) findViewById(R.id.personadult);
                // The count is read back from the TextView each time. The view's text is the only
                // place the count is kept until getCekRoom saves it.
                Integer personadult = Integer.parseInt(tpersonadult.getText().toString());

                // Example: at 9 the text becomes 10, and because 10 >= 10 the plus button turns
                // grey. At 10 the text stays 10 and plus stays grey.
                if ((personadult + 1) < 11) {
                    tpersonadult.setText(String.valueOf(personadult + 1));
                }
                if ((personadult + 1) >= 10){
                    btnadultplus.setBackgroundColor(Color.parseColor("#cccccc"));
                }else{
                    // Below the top bound both buttons get the normal colour back, which also
                    // undoes a grey minus left over from reaching 1.
                    btnadultplus.setBackgroundColor(getResources().getColor(R.color.textprimary));
                    btnadultmin.setBackgroundColor(getResources().getColor(R.color.textprimary));
                }
            }
        });

        btnadultmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tpersonadult = (TextView)findViewById(R.id.personadult);
                Integer personadult = Integer.parseInt(tpersonadult.getText().toString());

                // Example: at 2 the text becomes 1 and minus turns grey. At 1 the text stays 1,
                // because 0 fails the check.
                if((personadult - 1) > 0) {
                    tpersonadult.setText(String.valueOf(personadult - 1));
                }
                if ((personadult - 1) <= 1){
                    btnadultmin.setBackgroundColor(Color.parseColor("#cccccc"));

                }else{
                    // Above the bottom bound both buttons are restored, which clears a grey plus
                    // left over from reaching 10.
                    btnadultmin.setBackgroundColor(getResources().getColor(R.color.textprimary));
                    btnadultplus.setBackgroundColor(getResources().getColor(R.color.textprimary));
                }
            }
        });

        addListenerOnSpinnerItemSelection();

        // Writes every stored preference to the debug log, including the defaults just committed.
        Map<String,?> allEntries = sharedpreferences.getAll();
        for(Map.Entry<String,?> entry : allEntries.entrySet()) {
            Log.d("map values", entry.getKey() + ": " + entry.getValue().toString());
        }

        // Each endpoint is url_service followed by a path, and the tasks are started in this
        // order: promo, config, then rooms.
        String urlpromo = sharedpreferences.getString("url_service", "") + "getpromo";
        slidepromo = new getslidepromo();
        slidepromo.execute(urlpromo);

        String urlconfig = sharedpreferences.getString("url_service", "") + "gethotelconfig";
        new gethotelconfig().execute(urlconfig);

        String urlproduct = sharedpreferences.getString("url_service", "") + "getroom/slideall";
        slideproduct = new getslideproduct();
        slideproduct.execute(urlproduct);

    }

    @Override
    protected void onDestroy() {
        // The slideshow requests and timers hold this screen; a new one starts its own.
        slidepromo.cancel(true);
        slideproduct.cancel(true);
        // A timer stays null when its task never got a non-empty success reply, so each one is
        // checked before it is cancelled.
        if (slidepromo.timer != null) slidepromo.timer.cancel();
        if (slideproduct.timer != null) slideproduct.timer.cancel();
        super.onDestroy();
    }

    private Bitmap DownloadImageBitmap() {
        HttpURLConnection c = null;
        InputStream is = null;

        try {
            URL url = new URL("http://www.medyasef.com/wp-content/themes/medyasef/images/altlogo.png");

            c = (HttpURLConnection) url.openConnection();
            c.setDoInput(true);
            c.setDoOutput(true);

            c.connect();

            is = new BufferedInputStream(c.getInputStream());

            Bitmap decodedByte = BitmapFactory.decodeStream(is);

            saveFile(this, decodedByte, "header");

            return null;

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.disconnect();
            }

            try {
                if (is != null) { is.close(); }
            }
            catch (IOException ex) { ex.printStackTrace(); }
        }
        return null;
    }

    /**
     * Writes the bitmap as PNG into the app's private files under picName, replacing any file of
     * that name. PNG is lossless, so the quality value of 100 has no effect. Failures are only
     * logged, and the caller gets no sign of them.
     */
    public static void saveFile(Context context, Bitmap b, String picName){
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (FileNotFoundException e) {
            Log.d("TAG", "file not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.d("TAG", "io exception");
            e.printStackTrace();
        }
    }

    /**
     * Reads a file that saveFile wrote back into a bitmap. It returns null when the file is
     * missing, cannot be read or does not decode.
     */
    public static Bitmap loadBitmap(Context context, String picName){
        Bitmap b = null;
        FileInputStream fis;
        try {
            fis = context.openFileInput(picName);
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        catch (FileNotFoundException e) {
            Log.d("TAG", "file not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.d("TAG", "io exception");
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Opens the room availability screen. The dates come from preferences, where onCreate and the
     * pickers keep them, while the adult count comes from its TextView and is also stored as
     * "jmlperson" in the same file.
     */
    public void getCekRoom(View view) {
        Intent intent = new Intent(this, CekRoomActivity.class);

        TextView personadult = (TextView)findViewById(R.id.personadult);

        String person = personadult.getText().toString();

        String tgldatang = sharedpreferences.getString("tgldatang", "");
        String tglpergi = sharedpreferences.getString("tglpergi", "");

        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("jmlperson", person);
        editor.commit();

        // The same three values also go into the intent as extras, under the plain string keys
        // "VAR_TGLDATANG", "VAR_TGLPERGI" and "VAR_PERSON".
        Bundle extras = new Bundle();
        extras.putString("VAR_TGLDATANG", tgldatang);
        extras.putString("VAR_TGLPERGI", tglpergi);
        extras.putString("VAR_PERSON", person);
        intent.putExtras(extras);

        startActivity(intent);
    }

    public void toJson(View view) {

        HashMap<String, String> room = new HashMap<>();

        room.put("kode_jenis", "ABC1");
        room.put("nama_pemesan", "Rina");
        room.put("notelp_pemesan", "08000000000");

        JSONObject obj = new JSONObject(room);

        Log.d("MainActivity", "MapToJson: " + obj.toString());
    }

    public void toInvoice(View view) {
        Intent in = new Intent(this, InvoiceActivity.class);
        startActivity(in);
    }

    /**
     * toRoomPage, toFnbPage and toMeetingPage all open RoomActivity. They differ only in the
     * "kategori" extra, which is "rooms", "fnb" or "meeting".
     */
    public void toRoomPage(View view) {
        Intent in = new Intent(this, RoomActivity.class);
        Bundle extras = new Bundle();
        extras.putString("kategori", "rooms");
        in.putExtras(extras);
        startActivity(in);
    }

    public void toFnbPage(View view) {
        Intent in = new Intent(this, RoomActivity.class);
        Bundle extras = new Bundle();
        extras.putString("kategori", "fnb");
        in.putExtras(extras);
        startActivity(in);
    }

    public void toMeetingPage(View view) {
        Intent in = new Intent(this, RoomActivity.class);
        Bundle extras = new Bundle();
        extras.putString("kategori", "meeting");
        in.putExtras(extras);
        startActivity(in);
    }

    public void addListenerOnSpinnerItemSelection() {
        spinner = (Spinner) findViewById(R.id.spinner);
    }


    // the callback received when the user "sets" the Date in the DatePickerDialog

    private DatePickerDialog.OnDateSetListener mDateSetListener1 =
            new DatePickerDialog.OnDateSetListener() {

                // Result of the check-in picker. DatePicker months are zero-based, so arrMonthNum
                // turns month 2 into "03". LPad turns day 5 into "05" and leaves the month,
                // already two characters, as it is, which gives a dd/MM/yyyy string in the same
                // form onCreate stores. The string is saved as "tgldatang" before the panel is
                // redrawn, so getCekRoom sees the new pick.
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;

                    String sdate = LPad("" + mDay, "0", 2) + "/" + LPad("" + arrMonthNum[mMonth], "0", 2) + "/" + mYear;

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("tgldatang", sdate);
                    editor.commit();

                    setTampilanTgl("checkin", sdate);
                }
            };

    // the callback received when the user "sets" the Date in the DatePickerDialog

    private DatePickerDialog.OnDateSetListener mDateSetListener2 =
            new DatePickerDialog.OnDateSetListener() {

                // Result of the check-out picker. It formats the date the same way as the check-in
                // listener, stores it under "tglpergi" and redraws the check-out panel. It also
                // moves the shared mYear, mMonth and mDay fields to the picked date.
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;

                    String sdate = LPad("" + mDay, "0", 2) + "/" + LPad("" + arrMonthNum[mMonth], "0", 2) + "/" + mYear;

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("tglpergi", sdate);
                    editor.commit();

                    setTampilanTgl("checkout", sdate);
                }
            };

    /**
     * Called by showDialog for an id that has no dialog yet. Id 1 builds the check-in picker and
     * id 2 the check-out picker, and each opens at mYear, mMonth and mDay as they stand at that
     * moment. Any other id gets null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if(id == DATE_DIALOG_ID)
            return new DatePickerDialog(this, mDateSetListener1, mYear, mMonth, mDay);
        else if (id == 2)
            return new DatePickerDialog(this, mDateSetListener2, mYear, mMonth, mDay);


        return null;
    }

    /**
     * Adds spad to the front of s until the string reaches len characters. Strings that are
     * already len or longer come back unchanged. Example: LPad("7", "0", 2) runs the loop once and
     * returns "07".
     */
    private String LPad(String s, String spad, int len){
        String sRet = s;

        for(int x=sRet.length(); x < len; x++){
            sRet = spad + sRet;
        }

        return sRet;
    }

    /**
     * Fills one of the two date panels from a dd/MM/yyyy string. The weekday name comes from
     * parsing the string and formatting it with "EEEE" in the device's default locale. Day, month
     * and year are cut from fixed character positions. Example: for a string starting "05/03/",
     * the day shows as 5 because parseInt drops the zero, and the month shows as arrMonth[3],
     * "MARCH". A jenis other than "checkin" or "checkout" changes nothing.
     */
    private void setTampilanTgl(String jenis, String tanggal) {
        SimpleDateFormat inFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;

        try {
            date = inFormat.parse(tanggal);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat outFormat = new SimpleDateFormat("EEEE");
        String nmhari = outFormat.format(date);

        if(jenis.equals("checkin")) {
            TextView citgl = (TextView) findViewById(R.id.citgl);
            TextView cihari = (TextView) findViewById(R.id.cihari);
            TextView cibln = (TextView) findViewById(R.id.cibln);
            TextView cithn = (TextView) findViewById(R.id.cithn);

            citgl.setText(String.valueOf(Integer.parseInt(tanggal.substring(0, 2))));
            cihari.setText(nmhari);
            cibln.setText(arrMonth[Integer.parseInt(tanggal.substring(3, 5))]);
            cithn.setText(tanggal.substring(6, 10));

        }else if(jenis.equals("checkout")) {
            TextView cotgl = (TextView) findViewById(R.id.cotgl);
            TextView cohari = (TextView) findViewById(R.id.cohari);
            TextView cobln = (TextView) findViewById(R.id.cobln);
            TextView cothn = (TextView) findViewById(R.id.cothn);

            cotgl.setText(String.valueOf(Integer.parseInt(tanggal.substring(0, 2))));
            cohari.setText(nmhari);
            cobln.setText(arrMonth[Integer.parseInt(tanggal.substring(3, 5))]);
            cothn.setText(tanggal.substring(6, 10));
        }
    }

    /**
     * Back first closes an open drawer. Otherwise it asks for confirmation: "Ya" finishes this
     * activity and opens the home screen, while "Tidak" only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.app_name)
                    .setMessage("Anda yakin akan menutup aplikasi?")
                    .setPositiveButton("Ya", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            MainActivity.this.finish();
                            // After finishing, the HOME-category intent brings the launcher to the
                            // front instead of whatever sits below in the task.
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Tidak", null)
                    .show();
        }
    }

    /**
     * Returns true without adding any items, so there are no options menu entries to show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each drawer item starts its own screen. The rooms and meeting items open RoomActivity with
     * the same "kategori" values as toRoomPage and toMeetingPage. The exit item repeats the
     * confirmation dialog used by the back button, and nav_home starts nothing. The drawer is
     * closed in every case, and returning true marks the item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_home) {

        } else if (id == R.id.nav_history_pemesanan) {
            Intent intent = new Intent(this, HistoryPemesananActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_profil_hotel) {
            Intent intent = new Intent(this, ProfilHotelActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_gallery) {
            Intent intent = new Intent(this, GalleryActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_loyalty) {
            startActivity(new Intent(this, LoyaltyProgramActivity.class));

        } else if (id == R.id.nav_exit) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.app_name)
                    .setMessage("Anda yakin akan menutup aplikasi?")
                    .setPositiveButton("Ya", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            MainActivity.this.finish();
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Tidak", null)
                    .show();

        } else if (id == R.id.nav_rooms) {
            Intent intent = new Intent(this, RoomActivity.class);
            Bundle extras = new Bundle();
            extras.putString("kategori", "rooms");
            intent.putExtras(extras);

            startActivity(intent);

        } else if (id == R.id.nav_meeting) {
            Intent in = new Intent(this, RoomActivity.class);
            Bundle extras = new Bundle();
            extras.putString("kategori", "meeting");
            in.putExtras(extras);
            startActivity(in);

       }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * memuat slideshow promo melalui AsyncTask
     **/
    private class getslidepromo extends AsyncTask<String, String, String> {
        /**
         * State for one promo request: the parsed reply, the list of slides and the pager showing
         * them, plus the timer and page counter that advance the pager after a successful load.
         */
        JSONObject json = null;
        JSONArray jlist = null;
        String strResponse = "";
        ArrayList<HashMap<String,String>> promoList;
        ViewPager viewPager;
        SlidePromoAdapter slidePromoAdapter;
        /**
         * Set only after a non-empty promo list has loaded. onDestroy checks it for null before
         * cancelling.
         */
        Timer timer;
        /**
         * Index of the next page to show. It is read and changed only inside the runnable that
         * runs on the UI thread.
         */
        int count = 0;

        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs off the UI thread. It POSTs the "keyid" preference, or an empty string when none is
         * stored, to the URL given to execute and returns the raw reply text.
         */
        @Override
        protected String doInBackground(String... args) {

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid", "")));

                // Panggil Fungsi untuk Mengeksekusi WebService
                strResponse = MyWebService.callHttpRequestGeneral(args[0],"POST",nameValuePairs);

            }catch(Exception e){

                e.printStackTrace();
                // A failed request is turned into a JSON body with status "exception", so
                // onPostExecute always gets something to parse. The error text goes under "msg".
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }

            return strResponse;
        }

        /**
         * Runs back on the UI thread. A "success" reply with a non-empty "msg" array is cached as
         * JSON text, turned into maps of id, title and image for SlidePromoAdapter, shown in
         * vppromo and set to advance on a timer. An empty array shows the no-promo text instead.
         * Both success paths hide the loading text. Any other status shows its msg in a dialog.
         */
        @Override
        protected void onPostExecute(String jsonString) {
            try{
                Log.d(DEBUG_TAG, "jsonString : "+jsonString);
                json = new JSONObject(jsonString);
                promoList = new ArrayList<HashMap<String,String>>();

                // "status" must be present. A reply without it throws JSONException, which ends in
                // the error dialog below.
                if(json.getString("status").equals("success")){
                    jlist = json.getJSONArray("msg");

                    if(jlist.length() > 0) {

                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("promolist", json.getString("msg"));
                        // apply() saves in the background, which is enough here because nothing
                        // later in this method reads "promolist".
                        editor.apply();

                        /* slideshow promo */
                        for (int i = 0; i < jlist.length(); i++) {
                            // Each element must have id_promo, judul_promo and gbr_promo. A
                            // missing key throws JSONException, which abandons the whole list
                            // before the pager gets an adapter.
                            JSONObject c = jlist.getJSONObject(i);
                            // Storing each json item in variable
                            String id_promo = c.getString("id_promo");
                            String judul_promo = c.getString("judul_promo");
                            String gbr_promo = c.getString("gbr_promo");

                            // Mapping Hasil ke Map
                            HashMap<String, String> promo = new HashMap<String, String>();
                            promo.put("id_promo", id_promo);
                            promo.put("judul_promo", judul_promo);
                            promo.put("gbr_promo", gbr_promo);

                            // Add Map to ArrayList
                            promoList.add(promo);
                        }
                        viewPager = (ViewPager)findViewById(R.id.vppromo);
                        slidePromoAdapter = new SlidePromoAdapter(MainActivity.this, promoList);
                        viewPager.setVisibility(View.VISIBLE);
                        viewPager.setAdapter(slidePromoAdapter);

                        timer = new Timer();
                        // The Timer runs its task on its own background thread, and a ViewPager
                        // may only be changed on the UI thread, so each page change goes through
                        // runOnUiThread.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // With 3 slides the pages shown are 0, 1, 2, 0, 1, …:
                                        // when count reaches the length it resets to 0, shows
                                        // page 0 and moves on to 1.
                                        if (count < jlist.length()) {
                                            viewPager.setCurrentItem(count);
                                            count++;
                                        } else {
                                            count = 0;
                                            viewPager.setCurrentItem(count);
                                            count++;
                                        }
                                    }
                                });
                            }
                        }, 500, 2000);
                        /* akhir slideshow promo */

                        TextView txtloadpromo = (TextView)findViewById(R.id.txtloadingpromo);
                        txtloadpromo.setVisibility(View.GONE);
                    }else{
                        TextView txtnopromo = (TextView)findViewById(R.id.txtnopromo);
                        txtnopromo.setVisibility(View.VISIBLE);

                        TextView txtloadpromo = (TextView)findViewById(R.id.txtloadingpromo);
                        txtloadpromo.setVisibility(View.GONE);
                    }

                }else if(json.getString("status").equals("exception")) {
                    // An "exception" status is the reply doInBackground builds for a failed
                    // request, so this dialog shows that exception's text.
                    msg.MessageDialog(MainActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));

                }else{
                    msg.MessageDialog(MainActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                }
            }catch(JSONException e){
                Log.d(DEBUG_TAG, "JSONException : "+e.toString());
                msg.MessageDialog(MainActivity.this, getResources().getString(R.string.app_name), "JSONException : "+e.toString());
                e.printStackTrace();
            }catch(NullPointerException e){
                Log.d(DEBUG_TAG, "NullPointerException : "+e.toString());
                msg.MessageDialog(MainActivity.this, getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server\nCek pengaturan koneksi");
                e.printStackTrace();
            }

        }
    }

    /**
     * memuat konfigurasi hotel melalui AsyncTask
     **/
    private class gethotelconfig extends AsyncTask<String, String, String> {
        /**
         * Uses the same request and reply shape as the promo task, but it only stores the results
         * and changes no views.
         */
        JSONObject json = null;
        JSONArray jlist = null;
        String strResponse = "";
        ArrayList<HashMap<String,String>> promoList;
        ViewPager viewPager;
        SlidePromoAdapter slidePromoAdapter;
        Timer timer;
        int count = 0;

        @Override
        protected void onPreExecute() {

        }

        /**
         * POSTs keyid together with jenis=config and nama=all. A failed request becomes an
         * "exception" JSON reply, the same way as in the promo task.
         */
        @Override
        protected String doInBackground(String... args) {

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid", "")));
                nameValuePairs.add(new BasicNameValuePair("jenis", "config"));
                nameValuePairs.add(new BasicNameValuePair("nama", "all"));

                // Panggil Fungsi untuk Mengeksekusi WebService
                strResponse = MyWebService.callHttpRequestGeneral(args[0],"POST",nameValuePairs);

            }catch(Exception e){

                e.printStackTrace();
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }

            return strResponse;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            try{
                Log.d(DEBUG_TAG, "jsonString config : "+jsonString);
                json = new JSONObject(jsonString);
                promoList = new ArrayList<HashMap<String,String>>();

                if(json.getString("status").equals("success")){
                    jlist = json.getJSONArray("msg");

                    if(jlist.length() > 0) {

                        // Each element becomes one preference, with nama_pengaturan as the key and
                        // value_pengaturan as the value. A name equal to a key written in onCreate
                        // replaces that value. commit runs synchronously, once for each element.
                        for (int i = 0; i < jlist.length(); i++) {
                            JSONObject c = jlist.getJSONObject(i);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString(c.getString("nama_pengaturan"), c.getString("value_pengaturan"));
                            editor.commit();
                        }
                    }

                }else if(json.getString("status").equals("exception")) {
                    msg.MessageDialog(MainActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));

                }else{
                    msg.MessageDialog(MainActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                }
            }catch(JSONException e){
                Log.d(DEBUG_TAG, "JSONException : "+e.toString());
                msg.MessageDialog(MainActivity.this, getResources().getString(R.string.app_name), "JSONException : "+e.toString());
                e.printStackTrace();
            }catch(NullPointerException e){
                Log.d(DEBUG_TAG, "NullPointerException : "+e.toString());
                msg.MessageDialog(MainActivity.this, getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server\nCek pengaturan koneksi");
                e.printStackTrace();
            }

        }
    }

    /**
     * memuat slideshow kamar melalui AsyncTask
     **/
    private class getslideproduct extends AsyncTask<String, String, String> {
        /**
         * State for one room slideshow request. It mirrors the promo task, with room fields and
         * the vpproduct pager.
         */
        JSONObject json = null;
        JSONArray jlist = null;
        String strResponse = "";
        ArrayList<HashMap<String,String>> productList;
        ViewPager viewPager;
        SlideProductAdapter slideProductAdapter;
        Timer timer;
        int count = 0;

        @Override
        protected void onPreExecute() {
        }

        /**
         * POSTs only keyid, like the promo request, and builds the same "exception" JSON reply on
         * failure.
         */
        @Override
        protected String doInBackground(String... args) {

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid", "")));

                // Panggil Fungsi untuk Mengeksekusi WebService
                strResponse = MyWebService.callHttpRequestGeneral(args[0],"POST",nameValuePairs);

            }catch(Exception e){

                e.printStackTrace();
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }

            return strResponse;
        }

        /**
         * A success reply with a non-empty array is cached under "productlist" and turned into
         * maps of kode_jenis, nama_jenis and a full image URL for SlideProductAdapter. An empty
         * array shows the no-room text. Error statuses and exceptions go to the same dialogs as in
         * the promo task.
         */
        @Override
        protected void onPostExecute(String jsonString) {
            try{
                Log.d(DEBUG_TAG, "jsonString : "+jsonString);
                json = new JSONObject(jsonString);
                productList = new ArrayList<HashMap<String,String>>();

                if(json.getString("status").equals("success")){
                    jlist = json.getJSONArray("msg");

                    if(jlist.length() > 0) {

                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("productlist", json.getString("msg"));
                        editor.apply();

                        /* slideshow product */
                        for (int i = 0; i < jlist.length(); i++) {
                            JSONObject c = jlist.getJSONObject(i);
                            // Storing each json item in variable
                            String kode_jenis = c.getString("kode_jenis");
                            String nama_jenis = c.getString("nama_jenis");
                            String gbr_utama = c.getString("gbr_utama");

                            // Mapping Hasil ke Map
                            HashMap<String, String> room = new HashMap<String, String>();
                            room.put("kode_jenis", kode_jenis);
                            room.put("nama_jenis", nama_jenis);
                            // The reply carries only a file name, so the image URL is the
                            // url_image preference followed by gbr_utama. For example, "x.jpg"
                            // becomes url_image + "x.jpg".
                            room.put("gbr_utama", sharedpreferences.getString("url_image", "") + gbr_utama);

                            // Add Map to ArrayList
                            productList.add(room);
                        }
                        viewPager = (ViewPager)findViewById(R.id.vpproduct);
                        slideProductAdapter = new SlideProductAdapter(MainActivity.this, productList);
                        viewPager.setVisibility(View.VISIBLE);
                        viewPager.setAdapter(slideProductAdapter);

                        timer = new Timer();
                        // Same timing and wrap-around as the promo slideshow: a 500 ms delay, then
                        // a 2000 ms period.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Wraps around the same way as the promo slideshow. With 2
                                        // rooms the pages run 0, 1, 0, 1, because count reaching 2
                                        // resets it to 0.
                                        if (count < jlist.length()) {
                                            viewPager.setCurrentItem(count);
                                            count++;
                                        } else {
                                            count = 0;
                                            viewPager.setCurrentItem(count);
                                            count++;
                                        }
                                    }
                                });
                            }
                        }, 500, 2000);
                        /* akhir slideshow product */

                        TextView txtloadproduct = (TextView)findViewById(R.id.txtloadingproduct);
                        // The loading text is hidden only on the success paths. The error paths
                        // leave it showing behind the dialog.
                        txtloadproduct.setVisibility(View.GONE);
                    }else{
                        TextView txtnoproduct = (TextView)findViewById(R.id.txtnoproduct);
                        txtnoproduct.setVisibility(View.VISIBLE);

                        TextView txtloadproduct = (TextView)findViewById(R.id.txtloadingproduct);
                        txtloadproduct.setVisibility(View.GONE);
                    }

                }else if(json.getString("status").equals("exception")) {
                    msg.MessageDialog(MainActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));

                }else{
                    msg.MessageDialog(MainActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                }
            }catch(JSONException e){
                Log.d(DEBUG_TAG, "JSONException : "+e.toString());
                msg.MessageDialog(MainActivity.this, getResources().getString(R.string.app_name), "JSONException : "+e.toString());
                e.printStackTrace();
            }catch(NullPointerException e){
                Log.d(DEBUG_TAG, "NullPointerException : "+e.toString());
                msg.MessageDialog(MainActivity.this, getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server\nCek pengaturan koneksi");
                e.printStackTrace();
            }

        }
    }

}

/*
 * Lets the user pick check-in and check-out dates and an adult count, then opens CekRoomActivity
 * with them. onCreate stores today and tomorrow as tgldatang and tglpergi in the BookingSetting
 * preferences and shows them. Tapping either date panel opens a DatePickerDialog whose listener
 * formats the pick as dd/MM/yyyy, stores it under the matching key and redraws that panel through
 * setTampilanTgl. The plus and minus buttons keep the adult count between 1 and 10 and grey out a
 * button at its limit. getCekRoom reads the stored dates, saves the count as jmlperson and passes
 * all three values as extras.
 */
package com.jalvotra.hotel;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReservationActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "MainActivity";
    /**
     * Month names are indexed 1 to 12, with an empty entry at 0, so the two-digit month from a
     * dd/MM/yyyy string indexes it directly: "03" parses to 3 and gives MARCH.
     */
    private String[] arrMonth = {"","JANUARY","FEBRUARY","MARCH","APRIL","MAY","JUNE","JULY","AUGUST","SEPTEMBER","OCTOBER","NOVEMBER","DECEMBER"};
    /**
     * Zero-based like DatePicker's monthOfYear, so index 2 gives "03".
     */
    private String[] arrMonthNum = {"01","02","03","04","05","06","07","08","09","10","11","12"};
    SharedPreferences SP;
    /**
     * Seed date for both pickers, set to today in onCreate and overwritten by each picked date.
     */
    int mYear, mMonth, mDay;

    private DatePickerDialog.OnDateSetListener mDateSetListener1 = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            // Example: day 5 and monthOfYear 2 give "05/03/" followed by the year. The month
            // entries already have two digits, so padding only changes the day.
            String sdate = LPad(""+mDay, "0", 2) + "/" + LPad(""+(arrMonthNum[mMonth]), "0", 2) + "/" + mYear;
            SharedPreferences.Editor editor = SP.edit();
            editor.putString("tgldatang", sdate);
            editor.commit();

            // Redraws only the check-in panel, from the same string that was stored.
            setTampilanTgl("checkin",sdate);
        }
    };

    /**
     * Works like the check-in listener but stores tglpergi and redraws the check-out panel. Both
     * listeners write the shared mYear, mMonth and mDay.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener2 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            String sdate = LPad(""+mDay, "0", 2) + "/" + LPad(""+(arrMonthNum[mMonth]), "0", 2) + "/" + mYear;
            SharedPreferences.Editor editor = SP.edit();
            editor.putString("tglpergi", sdate);
            editor.commit();
            setTampilanTgl("checkout",sdate);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Reservation");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        SP = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        // Locale.US keeps the digits ASCII, which the fixed-position substring parsing in
        // setTampilanTgl relies on.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Moving one day ahead gives the default check-out date; Calendar rolls over month and
        // year ends.
        cal.add(Calendar.DATE, 1);

        // The labels start at today and tomorrow, and those dates are stored for getCekRoom until a
        // picker replaces them.
        SP.edit().putString("tgldatang", dateFormatter.format(new Date())).putString("tglpergi", dateFormatter.format(cal.getTime())).commit();
        setTampilanTgl("checkin",dateFormatter.format(new Date()));
        setTampilanTgl("checkout",dateFormatter.format(cal.getTime()));

        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        RelativeLayout relci = (RelativeLayout) findViewById(R.id.mainrelci);
        RelativeLayout relco = (RelativeLayout) findViewById(R.id.mainrelco);

        relci.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Id 1 selects the check-in picker in onCreateDialog. A managed dialog is built
                // only on the first showDialog for its id and reused after that, so its starting
                // date is whatever mYear, mMonth and mDay held at that first opening.
                showDialog(1);
            }
        });

        relco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 2 selects the check-out picker.
                showDialog(2);
            }
        });

        final Button btnadultplus = (Button) findViewById(R.id.btnadultplus);
        final Button btnadultmin = (Button) findViewById(R.id.btnadultmin);

        btnadultplus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView tpersonadult = (TextView) findViewById(R.id.personadult);
                // The count is read back from the label text, so the TextView is the only place
                // the adult count is kept.
                Integer personadult = Integer.parseInt(tpersonadult.getText().toString());
                // Example: at 9 the label becomes 10 and the plus button greys out; at 10 the
                // label stays unchanged and the button stays grey.
                if(personadult+1 < 11){
                    tpersonadult.setText(String.valueOf(personadult+1));
                }

                if(personadult+1 >= 10){
                    btnadultplus.setBackgroundColor(Color.parseColor("#cccccc"));
                }else{
                    // Below the limit, both buttons are reset to the normal color, which also
                    // clears the grey on minus after it reached 1.
                    btnadultplus.setBackgroundColor(getResources().getColor(R.color.textprimary));
                    btnadultmin.setBackgroundColor(getResources().getColor(R.color.textprimary));
                }

            }
        });

        btnadultmin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView tpersonadult = (TextView) findViewById(R.id.personadult);
                Integer personadult = Integer.parseInt(tpersonadult.getText().toString());
                // Mirror of plus: at 2 the label becomes 1 and minus greys out; at 1 nothing
                // changes.
                if(personadult-1 > 0){
                    tpersonadult.setText(String.valueOf(personadult-1));
                }
                if(personadult-1 <= 1){
                    btnadultmin.setBackgroundColor(Color.parseColor("#cccccc"));
                }else{
                    btnadultmin.setBackgroundColor(getResources().getColor(R.color.textprimary));
                    btnadultplus.setBackgroundColor(getResources().getColor(R.color.textprimary));
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            // Both pickers start at the shared mYear, mMonth and mDay, which hold today unless a
            // date has been picked since.
            return new DatePickerDialog(this, mDateSetListener1, mYear, mMonth, mDay);
        } else if (id == 2) {
            return new DatePickerDialog(this, mDateSetListener2, mYear, mMonth, mDay);
        }
        // Any other id gets no dialog.
        return null;
    }

    /**
     * Prepends spad until s reaches len characters; longer strings come back unchanged. For
     * example, ("5", "0", 2) gives "05".
     */
    private String LPad(String s, String spad, int len) {
        String sret = s;
        for(int i = sret.length(); i < len; i++){
            sret = spad + sret;

        }
        return sret;
    }

    private void setTampilanTgl(String jenis,String tanggal){
        // The input must be dd/MM/yyyy. The panel fields below are cut from fixed positions in
        // this string, not taken from the parsed Date.
        SimpleDateFormat inFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = inFormat.parse(tanggal);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat outFormat = new SimpleDateFormat("EEEE");
        // The Date is used only for the full weekday name, written in the device's default locale.
        String nmhari = outFormat.format(date);

        TextView txttgl,txthari,txtbln,txtthn;

        if(jenis.equals("checkin")){
            txttgl = (TextView) findViewById(R.id.citgl);
            txthari = (TextView) findViewById(R.id.cihari);
            txtbln = (TextView) findViewById(R.id.cibln);
            txtthn = (TextView) findViewById(R.id.cithn);

            // Parsing the two-digit day drops a leading zero, so "05" is shown as 5.
            txttgl.setText(String.valueOf(Integer.parseInt(tanggal.substring(0,2))));

            txthari.setText(nmhari);

            txtbln.setText(arrMonth[Integer.parseInt(tanggal.substring(3,5))]);

            // Characters 6 to 9 hold the four-digit year.
            txtthn.setText(tanggal.substring(6,10));
        }else if(jenis.equals("checkout")){
            txttgl = (TextView) findViewById(R.id.cotgl);
            txthari = (TextView) findViewById(R.id.cohari);
            txtbln = (TextView) findViewById(R.id.cobln);
            txtthn = (TextView) findViewById(R.id.cothn);

            txttgl.setText(String.valueOf(Integer.parseInt(tanggal.substring(0,2))));

            txthari.setText(nmhari);

            txtbln.setText(arrMonth[Integer.parseInt(tanggal.substring(3,5))]);

            txtthn.setText(tanggal.substring(6,10));
        }
    }

    public void getCekRoom(View view) {
        Intent intent = new Intent(this, CekRoomActivity.class);

        TextView personadult = (TextView) findViewById(R.id.personadult);
        String person = personadult.getText().toString();

        // The dates come from preferences, not the labels, so they are today and tomorrow unless a
        // picker has stored a new value.
        String tgldatang = SP.getString("tgldatang","");
        String tglpergi = SP.getString("tglpergi","");

        SharedPreferences.Editor editor = SP.edit();
        // The count is both saved under jmlperson and passed as VAR_PERSON.
        editor.putString("jmlperson", person);
        editor.commit();

        Bundle extras = new Bundle();
        extras.putString("VAR_TGLDATANG", tgldatang);
        extras.putString("VAR_TGLPERGI", tglpergi);
        extras.putString("VAR_PERSON", person);
        intent.putExtras(extras);

        startActivity(intent);
    }
}

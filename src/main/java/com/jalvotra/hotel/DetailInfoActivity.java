/*
 * Shows one entry from the "infolist" JSON array saved in the "BookingSetting" preferences, chosen
 * by the index in the "position_info" extra. The screen displays the entry's image, name and
 * description, and lets the user change the arrival and departure dates. Tapping either date label
 * opens a date picker; the chosen date is formatted as dd/MM/yyyy, saved to "tgldatang" or
 * "tglpergi" and shown on that label. The book button opens CekRoomActivity with the saved dates
 * and one person.
 */
package com.jalvotra.hotel;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotra.hotel.util.ImageLoader;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailInfoActivity extends AppCompatActivity {

    ImageLoader imageLoader;
    SharedPreferences sharedpreferences;
    /**
     * Starting date for both pickers: today at first, then whatever was last picked in either
     * dialog, since both listeners overwrite these fields.
     */
    int mYear;
    int mMonth;
    int mDay;
    TextView tgldatang;
    TextView tglpergi;

    /**
     * Maps Calendar's zero-based month to a two-digit string, so index 0 gives "01" and index 11
     * gives "12".
     */
    private String[] arrMonthNum = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    static final int DATE_DIALOG_ID1 = 1;
    static final int DATE_DIALOG_ID2 = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_info);

        Intent intent = getIntent();
        // The position arrives as a string and is parsed to an int index into the stored list.
        String pos = intent.getExtras().getString("position_info");

        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        try {
            // An empty or unparseable stored list, or an out-of-range index, throws JSONException
            // and skips the rest of setup, so no listeners are attached.
            JSONArray infolist = new JSONArray(sharedpreferences.getString("infolist", ""));
            JSONObject p = infolist.getJSONObject(Integer.parseInt(pos));

            imageLoader = new ImageLoader(this);
            ImageView imginfo = (ImageView) findViewById(R.id.infodetailimg);
            TextView judulinfo = (TextView) findViewById(R.id.infodetailjudul);
            TextView periodeinfo = (TextView) findViewById(R.id.infodetailperiode);
            TextView deskinfo = (TextView) findViewById(R.id.infodetaildesk);
            Button btnbooknow = (Button) findViewById(R.id.infodetailbooknow);

            tgldatang = (TextView) findViewById(R.id.tglbooking1);
            tglpergi = (TextView) findViewById(R.id.tglbooking2);
            tgldatang.setText(sharedpreferences.getString("tgldatang", ""));
            tglpergi.setText(sharedpreferences.getString("tglpergi", ""));

            imageLoader.DisplayImage(p.getString("gbr_info"), imginfo);
            judulinfo.setText(p.getString("nama_info"));
            deskinfo.setText(p.getString("deskripsi_info"));
            btnbooknow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(DetailInfoActivity.this, CekRoomActivity.class);
                    Bundle extras = new Bundle();
                    // The dates are read from preferences at tap time, so dates picked on this
                    // screen are included.
                    extras.putString("VAR_TGLDATANG", sharedpreferences.getString("tgldatang", ""));
                    extras.putString("VAR_TGLPERGI", sharedpreferences.getString("tglpergi", ""));
                    extras.putString("VAR_PERSON", "1");
                    in.putExtras(extras);
                    startActivity(in);
                }
            });

            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);

            tgldatang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DATE_DIALOG_ID1);
                }
            });

            tglpergi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DATE_DIALOG_ID2);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener1 =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    // Day and month are padded to two digits; for example day 5 with month index 2
                    // gives "05/03/" followed by the year.
                    String sdate = LPad("" + mDay, "0", 2) + "/" + LPad("" + arrMonthNum[mMonth], "0", 2) + "/" + mYear;

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("tgldatang", sdate);
                    editor.commit();
                    tgldatang.setText(sdate);
                }
            };

    private DatePickerDialog.OnDateSetListener mDateSetListener2 =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    String sdate = LPad("" + mDay, "0", 2) + "/" + LPad("" + arrMonthNum[mMonth], "0", 2) + "/" + mYear;

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("tglpergi", sdate);
                    editor.commit();
                    tglpergi.setText(sdate);
                }
            };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        if (id == DATE_DIALOG_ID1) {
            ret = new DatePickerDialog(this, mDateSetListener1, mYear, mMonth, mDay);
        } else if(id == DATE_DIALOG_ID2){
            ret = new DatePickerDialog(this, mDateSetListener2, mYear, mMonth, mDay);
        }
        return ret;
    }

    /**
     * Prepends spad once for each character s is short of len; for example LPad("7", "0", 2) gives
     * "07", and a string already len long is returned unchanged.
     */
    private String LPad(String s, String spad, int len) {
        String sret = s;
        int count;

        for (count = sret.length(); count < len; count++) {
            sret = spad + sret;
        }

        return sret;
    }
}

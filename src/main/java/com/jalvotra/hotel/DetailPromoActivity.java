/*
 * Shows one promotion and lets the user choose check-in and check-out dates before going to the
 * room search. The promotion is taken from the JSON array cached under "promolist" in the
 * "BookingSetting" preferences, at the index given by the "position_promo" extra. Each date the
 * user picks is saved back to those preferences as a dd/MM/yyyy string and shown in its view. Book
 * Now reads the saved dates when tapped and passes them, with one guest, to CekRoomActivity. If
 * the cached array fails to parse, the catch only prints the error, so none of the views or
 * listeners below are set up.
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

public class DetailPromoActivity extends AppCompatActivity {
	ImageLoader imageLoader;
	SharedPreferences sharedpreferences;
	TextView tgldatang;
	TextView tglpergi;
	int mYear;
	int mMonth;
	int mDay;
	/**
	 * Turns the zero-based month from Calendar and DatePicker (0 to 11) into two-digit month text.
	 */
	private String arrMonthNum[] = {"01","02","03","04","05","06","07","08","09","10","11","12"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_promo);
		Intent intent = getIntent();
		// The index arrives as a string and is parsed at the next lookup.
		String pos = intent.getExtras().getString("position_promo");
		sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
		try {
			JSONArray promolist = new JSONArray(sharedpreferences.getString("promolist", ""));
			JSONObject p = promolist.getJSONObject(Integer.parseInt(pos));
			imageLoader = new ImageLoader(this);
			
			ImageView imgpromo = (ImageView) findViewById(R.id.promodetailimg);
			TextView judulpromo = (TextView) findViewById(R.id.promodetailjudul);
			TextView periodepromo = (TextView) findViewById(R.id.promodetailperiode);
			TextView deskpromo = (TextView) findViewById(R.id.promodetaildesk);
			Button btnbooknow = (Button) findViewById(R.id.promodetailbooknow);
			tgldatang = (TextView) findViewById(R.id.tglbooking1);
			tglpergi = (TextView) findViewById(R.id.tglbooking2);
			tgldatang.setText(sharedpreferences.getString("tgldatang", ""));
			tglpergi.setText(sharedpreferences.getString("tglpergi", ""));
			imageLoader.DisplayImage(p.getString("gbr_promo"), imgpromo);
			judulpromo.setText(p.getString("judul_promo"));
			periodepromo.setText(p.getString("tgl_mulai_promo") + " - " + p.getString("tgl_akhir_promo"));
			deskpromo.setText(p.getString("deskripsi_promo"));

			btnbooknow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent(DetailPromoActivity.this, CekRoomActivity.class);
					Bundle extras = new Bundle();
					// The dates are read from preferences when the button is tapped, so dates
					// picked after onCreate are included.
					extras.putString("VAR_TGLDATANG", sharedpreferences.getString("tgldatang", ""));
					extras.putString("VAR_TGLPERGI", sharedpreferences.getString("tglpergi", ""));
					extras.putString("VAR_PERSON", "1");
					in.putExtras(extras);
					startActivity(in);
				}
			});

			//-------------------------------------------------------- DEFAULT TANGGAL DATANG & PERGI ----------------------------------------------------------------//
			final Calendar c = Calendar.getInstance();
			// Both pickers start from today. Each pick overwrites these shared fields, so a picker
			// first opened after a pick starts at the date just chosen.
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);

			tgldatang.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(1);
				}
			});
			tglpergi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(2);
				}
			});
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}


	private DatePickerDialog.OnDateSetListener mDateSetListener1 =
			new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker view, int year,
									  int monthOfYear, int dayOfMonth) {
					mYear = year;
					mMonth = monthOfYear;
					mDay = dayOfMonth;
					// Example: day 5 with monthOfYear 2 gives "05/03/" followed by the year.
					// Padding the month text changes nothing, since it is already two characters.
					String sdate = LPad(mDay + "","0",2) + "/" + LPad(arrMonthNum[mMonth] + "","0",2) + "/" + mYear;
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("tgldatang", sdate);
					// commit() writes at once, so a Book Now tap right after a pick sends the new
					// date.
					editor.commit();
					tgldatang.setText(sdate);
				}
			};

	private DatePickerDialog.OnDateSetListener mDateSetListener2 =
			new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker view, int year,
									  int monthOfYear, int dayOfMonth) {
					mYear = year;
					mMonth = monthOfYear;
					mDay = dayOfMonth;
					String sdate = LPad(mDay + "","0",2) + "/" + LPad(arrMonthNum[mMonth] + "","0",2) + "/" + mYear;
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("tglpergi", sdate);
					editor.commit();
					tglpergi.setText(sdate);
				}
			};

	//------------------------ DATE PICKER CHECK IN (1) & CHECK OUT (2) -------------------------------//
	@Override
	protected Dialog onCreateDialog(int id) {
		// The legacy showDialog mechanism calls this only the first time each id is shown and
		// reuses that dialog afterwards. Its starting date is therefore fixed when it is first
		// opened.
		switch (id) {
			case 1:
				return new DatePickerDialog(this, mDateSetListener1, mYear, mMonth, mDay);
			case 2:
				return new DatePickerDialog(this, mDateSetListener2, mYear, mMonth, mDay);
		}
		// Ids other than 1 and 2 get no dialog.
		return null;
	}

	/**
	 * Prepends spad until the length reaches len, so "5" becomes "05". Strings already that long
	 * come back unchanged.
	 */
	private String LPad(String s, String spad, int len)
	{
		String sret = s;
		for (int i=sret.length(); i<len; i++)
		{
			sret = spad + sret;
		}
		return sret;
	}
}

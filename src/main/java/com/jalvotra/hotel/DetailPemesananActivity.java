/*
 * Shows the details of one booking and how to pay for it. onCreate takes the booking code and
 * status from the launching Intent and shows them at once. It then starts getDetailBooking with
 * the service URL, which is the base held in the "BookingSetting" preferences plus
 * "getdetailbooking". That task shows a progress dialog the user cannot cancel, POSTs the keyid
 * and booking code off the main thread, and then on the main thread parses the JSON reply. From
 * the reply it fills the views, works out subtotal, discount and total, and shows payment
 * instructions for a virtual-account booking that is awaiting payment. onDestroy cancels the task
 * and closes its dialog, and failures end as a message dialog.
 */
package com.jalvotra.hotel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.TransparentProgressDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailPemesananActivity extends AppCompatActivity {
	TextView toPaymentInfo;
	ScrollView scdetail;
	LinearLayout layoutpembayaran;
	SharedPreferences sharedpreferences;
	TextView txtkodebooking, txttglbooking, txtperiode, txtnama, txtemail, txtnotelp,
			txtsubtotal, txtnamajenis, txtmetode, txttotalbayar, txtdiskon, status;
	private MessageDialog msg;
	private static final String DEBUG_TAG = "BookingHistory";
	private TransparentProgressDialog progress;
	private getDetailBooking detailtask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_pemesanan);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Booking Details");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);

		TextView kode = (TextView) findViewById(R.id.dtkodebooking);
		status = (TextView) findViewById(R.id.dtstatus);
		Intent intent = getIntent();
		kode.setText(intent.getStringExtra("kodebooking"));
		String sts = intent.getStringExtra("status");
		// Maps the three known raw status values to English labels; any other value leaves the
		// status view as the layout set it.
		if (sts.equals("belum dibayar")) {
			status.setText("Unpaid");
		} else if (sts.equals("sudah dibayar")) {
			status.setText("Payment Complete");
		} else if (sts.equals("menunggu pembayaran")) {
			status.setText("Waiting for Payment");
		}
		txtkodebooking = (TextView) findViewById(R.id.dtkodebooking);
		txttglbooking = (TextView) findViewById(R.id.dttglbooking);
		txtperiode = (TextView) findViewById(R.id.dtperiodetgl);
		txtnama = (TextView) findViewById(R.id.dtnamapemesan);
		txtemail = (TextView) findViewById(R.id.dtemailpemesan);
		txtnotelp = (TextView) findViewById(R.id.dtnotelppemesan);
		txtnamajenis = (TextView) findViewById(R.id.dtnamajenis);
		txttotalbayar = (TextView) findViewById(R.id.dttotalbayar);
		txtdiskon = (TextView) findViewById(R.id.dtdiskon);
		txtsubtotal = (TextView) findViewById(R.id.dtsubtotal);
		txtmetode = (TextView) findViewById(R.id.dtmetodebayar);
		sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
		msg = new MessageDialog();
		String url_service = sharedpreferences.getString("url_service", "") + "getdetailbooking";
		detailtask = new getDetailBooking();
		// Arguments are the URL, then the booking code; doInBackground reads them by those
		// positions.
		detailtask.execute(url_service,intent.getStringExtra("kodebooking"));
		// These two views are looked up after execute(), yet onPostExecute still finds them set.
		// That callback runs on the main thread, which cannot reach it until onCreate returns.
		layoutpembayaran = (LinearLayout) findViewById(R.id.layoutinfopembayaran);
		scdetail = (ScrollView)findViewById(R.id.scrolldetail);
	}

	@Override
	protected void onDestroy() {
		// The request's dialog and result belong to this screen; a recreated one asks again.
		detailtask.cancel(true);
		if (progress != null && progress.isShowing()) progress.dismiss();
		super.onDestroy();
	}



	private class getDetailBooking extends AsyncTask<String, String, String> {
		JSONObject json = null;
		JSONObject obj = null;
		String strResponse = "";
		String arrString = "";
		@Override
		protected void onPreExecute() {
			// Kept in the activity field rather than the task so that onDestroy can dismiss it
			// too.
			progress = new TransparentProgressDialog(DetailPemesananActivity.this, "Loading...", R.drawable.loading);
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
			progress.show();
		}

		@Override
		protected String doInBackground(String... args) {
			try
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid", "")));
				nameValuePairs.add(new BasicNameValuePair("kodebooking", args[1]));
				strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
			}
			catch(Exception e)
			{
				// A thrown error is turned into a reply of the same JSON shape with status
				// "exception". onPostExecute then handles it like any server reply, and quote()
				// escapes the message so the JSON stays valid.
				strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
				e.printStackTrace();
			}
			return strResponse;
		}
		@Override
		protected void onPostExecute(String jsonString) {
			if (progress.isShowing())
			{
				progress.dismiss();
			}
			Log.d(DEBUG_TAG, "jsonString : " + jsonString);

			try {
				// The reply is expected to carry "status" and "msg"; a missing key throws
				// JSONException, which the catch below reports.
				json = new JSONObject(jsonString);
				if (json.getString("status").equals("success"))
				{
					// getString returns "msg" as text whether the server sent a nested object or a
					// JSON string, so both forms parse here.
					obj = new JSONObject(json.getString("msg"));
					DecimalFormat formatter = new DecimalFormat("#,###,###");
					String sts = obj.getString("status_booking");
					if (sts.equals("belum dibayar")) {
						status.setText("Unpaid");
					} else if (sts.equals("sudah dibayar")) {
						status.setText("Payment Complete");
					} else if (sts.equals("menunggu pembayaran")) {
						status.setText("Waiting for Payment");
					}
					txtkodebooking.setText(obj.getString("kode_booking"));
					txttglbooking.setText(obj.getString("tgl_booking"));
					// Keeps only the first ten characters of each check-in and check-out value,
					// the date part.
					txtperiode.setText(obj.getString("wkt_checkin").substring(0,10) + " - " + obj.getString("wkt_checkout").substring(0,10));
					txtnama.setText(obj.getString("nama_pemesan"));
					txtemail.setText(obj.getString("email_pemesan"));
					txtnotelp.setText(obj.getString("notelp_pemesan"));
					txtnamajenis.setText(obj.getString("nama_jenis")+ " (" + obj.getString("jml_room") + " Room(s))");
					txtmetode.setText(obj.getString("metode_pembayaran"));
					int harga = Integer.parseInt(obj.getString("harga_jenis"));
					int qty = Integer.parseInt(obj.getString("jml_room"));
					// Example: harga_jenis 350000 and jml_room 2 give subtotal 700000, which the
					// formatter shows as "Rp. 700,000" in a locale that uses commas for grouping.
					int subtotal = harga*qty;
					int diskon = 0;
					txtsubtotal.setText("Rp. " + formatter.format(subtotal));
					// referral and voucher discounts are fixed amounts, the member discount is a percentage
					if (!obj.getString("kode_referral").equals("null") && !obj.getString("kode_referral").equals("") && obj.getString("kode_referral")!=null && !obj.getString("kode_referral").isEmpty()) {
						diskon = Integer.parseInt(obj.getString("diskon_referral"));
					} else if (!obj.getString("kode_voucher").equals("null") && !obj.getString("kode_voucher").equals("") && obj.getString("kode_voucher")!=null && !obj.getString("kode_voucher").isEmpty()) {
						diskon = Integer.parseInt(obj.getString("diskon_voucher"));
					} else if(!obj.getString("no_kartu").equals("null") && !obj.getString("no_kartu").equals("") && obj.getString("no_kartu")!=null && !obj.getString("no_kartu").isEmpty()){
						// Multiplying before dividing keeps integer precision. For example,
						// diskon_member 10 on a subtotal of 700000 gives 10*700000/100 = 70000.
						diskon = Integer.parseInt(obj.getString("diskon_member"))*subtotal/100;
					}
					// With the numbers above, the total is 700000 - 70000 = 630000. It is final so
					// both payment branches can show the same figure.
					final int total = subtotal - diskon;
					txtdiskon.setText("Rp. " + formatter.format(diskon));
					txttotalbayar.setText("Rp. " + formatter.format(total));
					// The payment panel appears only when the booking is still awaiting payment,
					// has a non-empty va_code and uses one of the two virtual-account methods.
					// Both branches fill the same views and differ only in instructions, bank name
					// and bank code.
					if (obj.getString("metode_pembayaran").equals("bniva") && obj.getString("status_booking").equals("menunggu pembayaran") && !obj.getString("va_code").equals("")) {
						layoutpembayaran.setVisibility(View.VISIBLE);
						String caraBayar = "From BNI ATM \n" +
								"1. Choose \"Transfer\" menu, then select \"Transfer ke Rekening BNI\" menu. \n" +
								"2. Input Payment Code \n" +
								"3. Input Amount of Payment. \n" +
								"4. Your confirmation name and amount of payment will appear, press OK if correct. \n" +
								"5. Your receipt will be printed.\n\n" +
								"From Other ATM (ATM Bersama or Link) \n" +
								"1. Choose \"Transfer\" menu, then select \"Transfer ke Bank Lain\" menu. \n" +
								"2. Input BNI (009) Code Bank dan Payment Code \n" +
								"3. Input Amount of Payment. \n" +
								"4. Your confirmation name and amount of payment will appear, press OK if correct. \n" +
								"5. Your receipt will be printed.";
						TextView txtcarabayar = (TextView) findViewById(R.id.txtcarabayar);
						TextView bnkvacode = (TextView) findViewById(R.id.bnkvacode);
						TextView bnkbataswaktu = (TextView) findViewById(R.id.bnkbataswaktu);
						TextView bnktotalbayar = (TextView) findViewById(R.id.bnktotalbayar);
						TextView bnkpenerima = (TextView) findViewById(R.id.bnkpenerima);
						TextView bnkkode = (TextView) findViewById(R.id.bnkkode);
						Button btninfopayment = (Button) findViewById(R.id.btninfopayment);
						final LinearLayout lincarabayar = (LinearLayout) findViewById(R.id.relcarabayar);
						txtcarabayar.setText(caraBayar);
						bnkvacode.setText(obj.getString("va_code"));
						bnkbataswaktu.setText(obj.getString("va_exp_date") + " WIB \n(WITA +1 Jam | WIT +2 Jam)");
						bnktotalbayar.setText("Rp. " + formatter.format(total));
						bnkpenerima.setText("BNI");
						bnkkode.setText("009");
						btninfopayment.setVisibility(View.VISIBLE);
						btninfopayment.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Scrolls the outer ScrollView down to the bottom edge of the
								// instructions block.
								scdetail.smoothScrollTo(0, lincarabayar.getBottom());
							}
						});
					} else if (obj.getString("metode_pembayaran").equals("banktransfer") && obj.getString("status_booking").equals("menunggu pembayaran") && !obj.getString("va_code").equals("")) {
						layoutpembayaran.setVisibility(View.VISIBLE);
						String caraBayar = "1. Choose \"Transfer\" menu, then select \"Transfer ke Bank Lain\" menu. \n" +
									"2. Input BPR KS (688) Code Bank dan Payment Code \n" +
									"3. Input Amount of Payment. \n" +
									"4. Your confirmation name and amount of payment will appear, press OK if correct. \n" +
									"5. Your receipt will be printed.";
						TextView txtcarabayar = (TextView) findViewById(R.id.txtcarabayar);
						TextView bnkvacode = (TextView) findViewById(R.id.bnkvacode);
						TextView bnkbataswaktu = (TextView) findViewById(R.id.bnkbataswaktu);
						TextView bnktotalbayar = (TextView) findViewById(R.id.bnktotalbayar);
						TextView bnkpenerima = (TextView) findViewById(R.id.bnkpenerima);
						TextView bnkkode = (TextView) findViewById(R.id.bnkkode);
						Button btninfopayment = (Button) findViewById(R.id.btninfopayment);
						final LinearLayout lincarabayar = (LinearLayout) findViewById(R.id.relcarabayar);
						txtcarabayar.setText(caraBayar);
						bnkvacode.setText(obj.getString("va_code"));
						bnkbataswaktu.setText(obj.getString("va_exp_date") + " WIB \n(WITA +1 Jam | WIT +2 Jam)");
						bnktotalbayar.setText("Rp. " + formatter.format(total));
						bnkpenerima.setText("BPR KS");
						bnkkode.setText("688 (ATM Bersama) \n889 (ALTO)");
						btninfopayment.setVisibility(View.VISIBLE);
						btninfopayment.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								scdetail.smoothScrollTo(0, lincarabayar.getBottom());
							}
						});
					} else {
						// Other methods, or bookings no longer awaiting payment, keep the panel
						// hidden.
						layoutpembayaran.setVisibility(View.GONE);
					}
					RelativeLayout ldetail = (RelativeLayout) findViewById(R.id.layoutdetailpemesanan);
					ldetail.setVisibility(View.VISIBLE);
					// The detail area is made visible only on a successful reply, so a failed load
					// leaves it as the layout defines it.
					scdetail.setVisibility(View.VISIBLE);
				}
				else if (json.getString("status").equals("exception"))
				{
					// Here "msg" holds the error text built in doInBackground.
					msg.MessageDialog(DetailPemesananActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
				}
				else
				{
					msg.MessageDialog(DetailPemesananActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
				}
			} catch (JSONException e) {
				Log.d(DEBUG_TAG, "JSONException : " + e.toString());
				msg.MessageDialog(DetailPemesananActivity.this, getResources().getString(R.string.app_name), "JSONException : " + e.toString());
				e.printStackTrace();
			} catch (NullPointerException e) {
				Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
				msg.MessageDialog(DetailPemesananActivity.this, getResources().getString(R.string.app_name), "Could not connect to server");
				e.printStackTrace();
			}
		}
	}
}

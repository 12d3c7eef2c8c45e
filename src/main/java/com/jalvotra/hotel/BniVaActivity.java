/*
 * Shows the BNI bank-transfer payment screen for a booking whose details were saved earlier in the
 * "BookingSetting" shared preferences. onCreate fills the invoice fields from those preferences,
 * then hands the JSON order built by wrapdata to setDataAndRequestVACode. That task posts the
 * order from a background thread and, back on the UI thread, either stores the returned
 * virtual-account code, expiry and booking code and reveals the transfer panel, or shows the
 * disconnect layout and a message dialog. The booking details panel opens and closes on a flag,
 * and both the back key and goHome lead to HomeActivity.
 */
package com.jalvotra.hotel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.TransparentProgressDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BniVaActivity extends AppCompatActivity {

    private static final String DEBUG_TAG = "BniVaActivity";
    private TransparentProgressDialog progress;
    SharedPreferences sharedpreferences;
    LinearLayout layoutbanktransfer;
    private MessageDialog msg;
    TextView txtkodebooking;
    TextView bnkvacode,bnkbataswaktu;
    RelativeLayout detailLayout;
    /**
     * Drives the details toggle on its own, without reading the panel's visibility; it starts
     * false, so the first tap shows the panel.
     */
    private boolean isVisible = false;
    TextView buttonToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bni_va);

        msg = new MessageDialog();
        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("BNI Bank Transfer Payment");

        // Groups thousands with the locale's separator and drops any fraction, e.g. 1500000
        // becomes "1,500,000" in an English locale.
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        txtkodebooking=(TextView) findViewById(R.id.invkodebooking);
        TextView txtperiode=(TextView) findViewById(R.id.invperiodetgl);
        TextView txtnama=(TextView) findViewById(R.id.invnamapemesan);
        TextView txtemail=(TextView) findViewById(R.id.invemailpemesan);
        TextView txtnotelp=(TextView) findViewById(R.id.invnotelppemesan);
        TextView txtnamajenis=(TextView) findViewById(R.id.invnamajenis);
        TextView txtjmlkamar=(TextView) findViewById(R.id.invjmlroom);
        TextView txttotalbayar=(TextView) findViewById(R.id.invtotalbayar);
        TextView txtnomdiskon=(TextView) findViewById(R.id.invdiskon);
        TextView txtsubtotal=(TextView) findViewById(R.id.invsubtotal);
        TextView bnktotalbayar=(TextView) findViewById(R.id.bnktotalbayar);
        // Shows the check-in and check-out dates joined by " - "; a missing date leaves that side
        // blank.
        txtperiode.setText(sharedpreferences.getString("tgldatang", "")+" - "+sharedpreferences.getString("tglpergi", ""));
        txtnama.setText(sharedpreferences.getString("namapemesan", ""));
        txtemail.setText(sharedpreferences.getString("emailpemesan", ""));
        txtnotelp.setText(sharedpreferences.getString("notelppemesan", ""));
        txtnamajenis.setText(sharedpreferences.getString("nama_jenis", ""));
        txtjmlkamar.setText(sharedpreferences.getString("jml_room", "")+" Kamar");

        // These three keys must hold integer strings; a missing key falls back to "", and parseInt
        // then throws and onCreate fails.
        int subtotal=Integer.parseInt(sharedpreferences.getString("subtotal", ""));
        int nomdiskon=Integer.parseInt(sharedpreferences.getString("nomdiskon", ""));
        int totalbayar=Integer.parseInt(sharedpreferences.getString("grandtotal", ""));


        txtsubtotal.setText("Rp. "+formatter.format(subtotal));

        txtnomdiskon.setText("Rp. "+formatter.format(nomdiskon));

        txttotalbayar.setText("Rp. "+formatter.format(totalbayar));

        // The transfer panel shows the same grand total as the invoice, so the user transfers the
        // amount just shown.
        bnktotalbayar.setText("Rp. "+formatter.format(totalbayar));

        String dataorder=wrapdata();
        Log.d("dataorder", dataorder);
        // The endpoint name is appended directly, so the stored base URL must already end with its
        // path separator.
        String url_request = sharedpreferences.getString("url_service", "")+"getbnivacode";

        // The index order of these arguments must match doInBackground: args[0] is the URL and
        // args[1] the order JSON.
        setDataAndRequestVACode task = new setDataAndRequestVACode();
        task.execute(url_request,dataorder);


        detailLayout = (RelativeLayout) findViewById(R.id.relativeLayoutdetail);

        //toggle detail
        buttonToggle = (TextView) findViewById(R.id.togglebutton);
        buttonToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isVisible) {

                    detailLayout.setVisibility(View.GONE);
                    isVisible = false;

                }else if (!isVisible) {

                    detailLayout.setVisibility(View.VISIBLE);
                    isVisible = true;

                }
            }
        });

        String strbold="Please payment within the time limit of less than 2 hours . Otherwise your booking will be canceled.";
        TextView txtperingatan = (TextView)findViewById(R.id.txtperingatan);
        txtperingatan.setText(strbold);

        // teks cara transaksi di atm
        String carabayar = "From BNI ATM \n" +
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
        TextView txtcarabayar = (TextView)findViewById(R.id.txtcarabayar);
        txtcarabayar.setText(carabayar);

        // These fields are set after the task starts, which still works: onPostExecute runs on the
        // main thread, so it cannot run before onCreate returns.
        bnkvacode=(TextView) findViewById(R.id.bnkvacode);
         bnkbataswaktu=(TextView) findViewById(R.id.bnkbataswaktu);
         layoutbanktransfer=(LinearLayout) findViewById(R.id.layoutbanktransfer);
    }

    /**
     * Animates a view's height by rewriting its layout height on every animation frame.
     */
    public  static class ExpandOrCollapse {
        /**
         * Makes the view visible before animating so the growth is seen, then moves its height
         * from the current measured height to targetHeight, slowing toward the end, over duration
         * milliseconds.
         */
        public  static void expand(final View v, int duration, int targetHeight) {

            int prevHeight = v.getHeight();
            v.setVisibility(View.VISIBLE);
            ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Changing the layout params alone does not resize the view, so requestLayout
                    // is called each frame to apply the new height.
                    v.getLayoutParams().height = (int)animation.getAnimatedValue();
                    v.requestLayout();
                }
            });
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.setDuration(duration);
            valueAnimator.start();
        }

        /**
         * The view is set GONE once the height animation has ended, so the animation is seen.
         */
        public static void collapse(final View v, int duration, int targetHeight) {
            int prevHeight = v.getHeight();
            ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v.setVisibility(View.GONE);
                }
            });
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    v.getLayoutParams().height = (int)animation.getAnimatedValue();
                    v.requestLayout();
                }
            });
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.setDuration(duration);
            valueAnimator.start();
        }
    }

    /**
     * Tombol Untuk Ke Halaman Utama
     * @param view
     */
    public void goHome(View view) {
        // Takes a View so an onClick attribute in the layout can call it; it opens HomeActivity
        // and leaves this screen open beneath it.
        Intent in = new Intent(this, HomeActivity.class);
        startActivity(in);
    }


    @Override
    protected void onDestroy() {
        // The answer is still stored when it comes; the dialog goes with the screen.
        if (progress != null && progress.isShowing()) progress.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back leads to the home screen and finishes this one instead of returning to the previous
        // screen.
        Intent in = new Intent(this, HomeActivity.class);
        startActivity(in);
        finish();

    }



    /**
     * Convert data booking ke format json request
     * @return
     */
    public String wrapdata() {

        // Create a map of your data
        HashMap<String, String> room = new HashMap<String, String>();
        // Maps each preference key to the server's field name, e.g. "namapemesan" is sent as
        // "nama_pemesan" and "jmlperson" as "jml_person".
        room.put("nama_pemesan", sharedpreferences.getString("namapemesan", ""));
        room.put("notelp_pemesan", sharedpreferences.getString("notelppemesan", ""));
        room.put("email_pemesan", sharedpreferences.getString("emailpemesan", ""));
        room.put("tgl_checkin", sharedpreferences.getString("tgldatang", ""));
        room.put("tgl_checkout", sharedpreferences.getString("tglpergi", ""));
        // The payment method is fixed, because this screen only requests BNI virtual-account
        // payments.
        room.put("metode_bayar", "bniva");
        room.put("kode_jenis", sharedpreferences.getString("kode_jenis", ""));
        room.put("nama_jenis", sharedpreferences.getString("nama_jenis", ""));
        room.put("jml_room", sharedpreferences.getString("jml_room", ""));
        room.put("jml_person", sharedpreferences.getString("jmlperson", ""));
        room.put("listharga", sharedpreferences.getString("listharga", ""));
        room.put("grandtotal", sharedpreferences.getString("grandtotal", ""));


        // Only the exact string "true" counts as a voucher; a missing or other value sends voucher
        // "false" with no voucher fields.
        if (sharedpreferences.getString("voucher", "").equals("true")) {
            room.put("voucher", "true");
            room.put("jenisvoucher", sharedpreferences.getString("jenisvoucher", ""));
            room.put("kodevoucher", sharedpreferences.getString("kodevoucher", ""));
            room.put("jenisdiskvoucher", sharedpreferences.getString("jenisdiskvoucher", ""));
            room.put("jmldiskvoucher", sharedpreferences.getString("jmldiskvoucher", ""));
            // Khusus voucher tipe "referral"
            if (sharedpreferences.getString("jenisvoucher", "").equals("referral")) {
                room.put("jenisbonusreferral", sharedpreferences.getString("jenisbonusreferral", ""));
                room.put("jmlbonusreferral", sharedpreferences.getString("jmlbonusreferral", ""));
            }
        } else {
            room.put("voucher", "false");
        }

        // Every value in the map is a string, so numbers such as grandtotal reach the server as
        // JSON strings.
        JSONObject obj = new JSONObject(room);
        Log.d(DEBUG_TAG, "MapToJson: " + obj.toString());
        // The whole order goes to the server as a single form field, "dataorder".
        return obj.toString();
    }


    /**
     *
     * Kelas untuk meminta kode VA ke server,
     * menyimpan hasilnya di sharedpreferences
     * dan menampilkannya di TextView
     *
     */
    private class setDataAndRequestVACode extends AsyncTask<String, String, String> {
        JSONObject json = null;
        JSONArray jlist = null;
        /**
         * Starts empty and holds either the server reply or the exception JSON built in the catch
         * block.
         */
        String strResponse = "";

        @Override
        protected void onPreExecute() {
            // The dialog goes into the activity field so onDestroy can dismiss it, and it cannot
            // be cancelled, so the user waits for the reply.
            progress = new TransparentProgressDialog(BniVaActivity.this, "Payment Processing...",R.drawable.loading);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {

                // Format data post
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Besides the order JSON, the request carries the stored keyid and transaction
                // mode, both "" if they were never saved.
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid", "")));
                nameValuePairs.add(new BasicNameValuePair("dataorder", args[1]));
                nameValuePairs.add(new BasicNameValuePair("mode_transaksi", sharedpreferences.getString("modetransaksi", "")));

                // Post request server
                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);

            } catch (Exception e) {
                // Errors are turned into a JSON string so onPostExecute has a single parsing path.
                e.printStackTrace();
                // jika exception maka return pesan error {"status":"exception","msg":"<?>"}
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }

            // Runs off the UI thread; the string it returns is passed to onPostExecute on the UI
            // thread.
            return strResponse;
        }

        /**
         * Jika berhasil menyimpan di server
         * maka response server adalah {"status":"success"}
         * Jika gagal, maka response akan dipilah berdasarkan
         * json feedback statusnya.
         *
         * @param jsonString
         */
        @Override
        protected void onPostExecute(String jsonString) {
            // progress was created in onPreExecute, so it is not null here.
            if (progress.isShowing()) {
                progress.dismiss();
            }

            Log.d(DEBUG_TAG, "jsonString : " + jsonString );
            final RelativeLayout vdisconnect = (RelativeLayout) findViewById(R.id.layoutdisconnect);


            try {

                json = new JSONObject(jsonString);
                // A reply without "status" throws JSONException and is reported through the
                // JSONException branch below.
                if (json.getString("status").equals("success")) {


                    sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedpreferences.edit();

                    // "msg" holds the result as a nested JSON string that is parsed again; if any
                    // of the three keys is missing, a JSONException is thrown before commit, so
                    // none of the values are saved.
                    JSONObject res= new JSONObject(json.getString("msg"));

                    editor.putString("va_code", res.getString("va_code"));
                    editor.putString("va_exp_date", res.getString("va_exp_date"));
                    editor.putString("kode_booking", res.getString("kode_booking"));


                    JSONArray jhistory;
                    // An empty or missing history starts a new array; otherwise the stored array
                    // is extended, e.g. ["A1"] becomes ["A1","B2"]. Repeated codes are not
                    // filtered out.
                    if(sharedpreferences.getString("booking_history","").equals(""))
                    {
                        jhistory = new JSONArray();
                    }else{
                        jhistory = new JSONArray(sharedpreferences.getString("booking_history", ""));

                    }
                    jhistory.put(res.getString("kode_booking"));
                    editor.putString("booking_history", jhistory.toString());

                    // Commits all four keys together and synchronously before the screen is
                    // updated.
                    editor.commit();

                    txtkodebooking.setText(res.getString("kode_booking"));
                    bnkvacode.setText(res.getString("va_code"));
                    // The expiry is shown with a fixed note for the other Indonesian time zones,
                    // one and two hours ahead.
                    bnkbataswaktu.setText(res.getString("va_exp_date")+" WIB \n(WITA +1 Jam | WIT +2 Jam)");
                    // The payment panel appears only after a successful reply, so no VA code is
                    // shown before one exists.
                    layoutbanktransfer.setVisibility(View.VISIBLE);

                } else {
                    // Any status other than "success", including the "exception" status built in
                    // doInBackground, shows the disconnect layout and the text from "msg".
                    vdisconnect.setVisibility(View.VISIBLE);
                    if (json.getString("status").equals("exception")) {
                        msg.MessageDialog(BniVaActivity.this, getResources().
                                getString(R.string.app_name), json.getString("msg"));
                    } else {
                        msg.MessageDialog(BniVaActivity.this, getResources().
                                getString(R.string.app_name), json.getString("msg"));
                    }
                }

            } catch (JSONException e) {
                // Malformed replies also land here, and the dialog shows the parser's message.
                vdisconnect.setVisibility(View.VISIBLE);
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());
                msg.MessageDialog(BniVaActivity.this, getResources().getString(R.string.app_name), "JSONException : " + e.toString());
                e.printStackTrace();
            } catch (NullPointerException e) {
                vdisconnect.setVisibility(View.VISIBLE);
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                // Any NullPointerException raised while handling the reply is reported to the user
                // as a connection failure.
                msg.MessageDialog(BniVaActivity.this, getResources().getString(R.string.app_name), "Could not connect to server");
                e.printStackTrace();
            }
        }

    }

}

/*
 * Shows the bank transfer payment page for a booking whose details were saved earlier in the
 * "BookingSetting" preferences. onCreate fills the invoice header from those preferences,
 * serialises the order with wrapdata and starts setDataAndRequestVACode, which posts it to the
 * stored service URL plus "getvacode". On success the task saves the returned payment code, expiry
 * and booking code, appends the booking code to a JSON history list in the same preferences, and
 * reveals the payment panel. On a non-success status or a parse error it shows the disconnect
 * layout and a dialog. A toggle text shows or hides the detail block, Back and goHome lead to
 * HomeActivity, and ExpandOrCollapse holds static height animations.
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

public class BankTransferActivity extends AppCompatActivity {


    /**
     * Made visible by the task only after a successful reply.
     */
    LinearLayout layoutbanktransfer;
    RelativeLayout detailLayout;
    TextView buttonToggle;
    /**
     * These three views are fields because the task's onPostExecute writes the server's values
     * into them.
     */
    TextView txtkodebooking;
    TextView bnkvacode;
    TextView bnkbataswaktu;

    /**
     * Reassigned to the same store inside onPostExecute.
     */
    SharedPreferences sharedpreferences;
    private TransparentProgressDialog progress;
    private MessageDialog msg;

    /**
     * Tracks what the toggle last did to detailLayout; starting false means the first tap shows
     * it.
     */
    private boolean isVisible = false;

    private static final String DEBUG_TAG = "BankTransferActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_transfer);

        msg = new MessageDialog();
        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Bank Transfer Payment");

        // Groups digits in threes with the default locale's separator, e.g. 1500000 prints as
        // "1,500,000" in an English locale.
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        // LAYOUT HEADER INVOICE

        txtkodebooking = (TextView)findViewById(R.id.invkodebooking);

        TextView txtperiode = (TextView)findViewById(R.id.invperiodetgl);
        TextView txtnama = (TextView)findViewById(R.id.invnamapemesan);
        TextView txtemail = (TextView)findViewById(R.id.invemailpemesan);
        TextView txtnotelp = (TextView)findViewById(R.id.invnotelppemesan);
        TextView txtnamajenis = (TextView)findViewById(R.id.invnamajenis);
        TextView txtjmlkamar = (TextView)findViewById(R.id.invjmlroom);

        TextView txttotalbayar = (TextView)findViewById(R.id.invtotalbayar);
        TextView txtnomdiskon = (TextView)findViewById(R.id.invdiskon);
        TextView txtsubtotal = (TextView)findViewById(R.id.invsubtotal);

        TextView bnktotalbayar = (TextView)findViewById(R.id.bnktotalbayar);

        // setting value layout header invoice

        txtperiode.setText(sharedpreferences.getString("tgldatang","") + " - " + sharedpreferences.getString("tglpergi",""));
        txtnama.setText(sharedpreferences.getString("namapemesan",""));
        txtemail.setText(sharedpreferences.getString("emailpemesan",""));
        txtnotelp.setText(sharedpreferences.getString("notelppemesan",""));
        txtnamajenis.setText(sharedpreferences.getString("nama_jenis",""));
        txtjmlkamar.setText(sharedpreferences.getString("jml_room","") + " Kamar");

        // These keys must hold integer strings; if one is absent, the "" default makes parseInt
        // throw NumberFormatException and onCreate fails.
        int subtotal = Integer.parseInt(sharedpreferences.getString("subtotal",""));
        int nomdiskon = Integer.parseInt(sharedpreferences.getString("nomdiskon",""));
        int totalbayar = Integer.parseInt(sharedpreferences.getString("grandtotal",""));

        txtsubtotal.setText("Rp. " + formatter.format(subtotal));
        txtnomdiskon.setText("Rp. " + formatter.format(nomdiskon));
        txttotalbayar.setText("Rp. " + formatter.format(totalbayar));

        // The stored grandtotal is shown as is, not recomputed from subtotal and discount.
        bnktotalbayar.setText("Rp. " + formatter.format(totalbayar));


        // wrap data and call web service

        String dataorder = wrapdata();
        Log.d("dataorder",dataorder);
        // The suffix is appended directly, so the stored base URL must already end with its path
        // separator.
        String url_request = sharedpreferences.getString("url_service","") + "getvacode";
        // Safe to start before the views below are looked up: onPostExecute is posted to the main
        // thread and cannot run until onCreate has returned.
        new setDataAndRequestVACode().execute(url_request,dataorder);



        detailLayout = (RelativeLayout) findViewById(R.id.relativeLayoutdetail);
        buttonToggle = (TextView) findViewById(R.id.togglebutton);

        // set Click event to this button
        buttonToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips detailLayout between GONE and VISIBLE and keeps isVisible in step with it.
                if(isVisible) {
                    detailLayout.setVisibility(View.GONE);
                    isVisible = false;
                }

                else if(!isVisible) {
                    detailLayout.setVisibility(View.VISIBLE);
                    isVisible = true;
                }
            }
        });

        String strbold = "Please payment within the time limit of less than 2 hours . Otherwise your booking will be canceled.";
        TextView txtbold = (TextView) findViewById(R.id.txtperingatan);
        txtbold.setText(strbold);

        String caraBayar = "1. Choose \"Transfer\" menu, then select \"Transfer ke Bank Lain\" menu. \n" +
                           "2. Input BPR KS (688) Code Bank dan Payment Code \n" +
                           "3. Input Amount of Payment. \n" +
                           "4. Your confirmation name and amount of payment will appear, press OK if correct. \n" +
                           "5. Your receipt will be printed.";

        TextView txtcarabayar = (TextView) findViewById(R.id.txtcarabayar);
        txtcarabayar.setText(caraBayar);

        bnkvacode = (TextView)findViewById(R.id.bnkvacode);
        bnkbataswaktu = (TextView) findViewById(R.id.bnkbataswaktu);
        layoutbanktransfer = (LinearLayout) findViewById(R.id.layoutbanktransfer);

    }

    /**
     * Unlike onBackPressed, this leaves the current screen on the back stack.
     */
    public void goHome(View view)
    {
        Intent in = new Intent(this, HomeActivity.class);
        startActivity(in);
    }

    @Override
    protected void onDestroy() {
        // The answer is still stored when it comes; the dialog goes with the screen.
        if (progress != null && progress.isShowing()) progress.dismiss();
        super.onDestroy();
    }

    /**
     * Back goes forward to the home screen instead of returning to the earlier booking steps, and
     * closes this screen.
     */
    @Override
    public void onBackPressed() {
        Intent in = new Intent(this, HomeActivity.class);
        startActivity(in);
        finish();
    }

    /**
     * Copies the booking from preferences into a flat map, renaming keys such as namapemesan to
     * nama_pemesan and jmlperson to jml_person, and returns it as a JSON string. Every value is a
     * string, e.g. "jml_room":"2", and any missing preference is sent as "". metode_bayar is
     * always "banktransfer".
     */
    public String wrapdata(){

        HashMap<String, String> room = new HashMap<String, String>();

        room.put("nama_pemesan", sharedpreferences.getString("namapemesan",""));
        room.put("notelp_pemesan", sharedpreferences.getString("notelppemesan",""));
        room.put("email_pemesan", sharedpreferences.getString("emailpemesan",""));
        room.put("tgl_checkin", sharedpreferences.getString("tgldatang",""));
        room.put("tgl_checkout", sharedpreferences.getString("tglpergi",""));
        room.put("metode_bayar", "banktransfer");
        room.put("kode_jenis", sharedpreferences.getString("kode_jenis",""));
        room.put("nama_jenis", sharedpreferences.getString("nama_jenis",""));
        room.put("jml_room", sharedpreferences.getString("jml_room",""));
        room.put("jml_person", sharedpreferences.getString("jmlperson",""));
        room.put("listharga", sharedpreferences.getString("listharga",""));
        room.put("grandtotal", sharedpreferences.getString("grandtotal",""));

        // Voucher fields are sent only when the preference is exactly "true"; otherwise only
        // voucher=false goes out.
        if(sharedpreferences.getString("voucher","").equals("true")) {
            room.put("voucher", "true");
            room.put("jenisvoucher", sharedpreferences.getString("jenisvoucher",""));
            room.put("kodevoucher", sharedpreferences.getString("kodevoucher",""));
            room.put("jenisdiskvoucher", sharedpreferences.getString("jenisdiskvoucher",""));
            room.put("jmldiskvoucher", sharedpreferences.getString("jmldiskvoucher",""));

            // Referral bonus fields are added only for a "referral" voucher type.
            if(sharedpreferences.getString("jenisvoucher","").equals("referral")){
                room.put("jenisbonusreferral", sharedpreferences.getString("jenisbonusreferral",""));
                room.put("jmlbonusreferral", sharedpreferences.getString("jmlbonusreferral",""));
            }
        }else{
            room.put("voucher", "false");
        }


        // The map is a HashMap, so key order in the JSON output does not follow insertion order.
        JSONObject obj = new JSONObject(room);

        Log.d(DEBUG_TAG, "MapToJson: " + obj.toString());

        return obj.toString();

    }

    /**
     * Expects args[0] as the URL and args[1] as the order JSON from wrapdata; it also sends keyid
     * and the stored modetransaksi value.
     */
    private class setDataAndRequestVACode extends AsyncTask<String, String, String> {

        JSONObject json = null;
        JSONArray jlist = null;
        String strResponse = "";

        @Override
        protected void onPreExecute() {
            progress = new TransparentProgressDialog(BankTransferActivity.this, "Payment Processing...", R.drawable.loading);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid","")));
                nameValuePairs.add(new BasicNameValuePair("dataorder", args[1]));
                nameValuePairs.add(new BasicNameValuePair("mode_transaksi", sharedpreferences.getString("modetransaksi","")));

                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);

            } catch (Exception e) {
                e.printStackTrace();
                // Produces the same reply shape as the server, so network errors reach the
                // exception branch of onPostExecute.
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            return strResponse;
        }

        @Override
        protected void onPostExecute(String jsonString) {

            // progress was set in onPreExecute, so it is never null here.
            if (progress.isShowing()){
                progress.dismiss();
            }
            Log.d(DEBUG_TAG, "jsonString : " + jsonString);
            RelativeLayout vdisconnect = (RelativeLayout)findViewById(R.id.layoutdisconnect);

            try {
                json = new JSONObject(jsonString);

                if(json.getString("status").equals("success")){

                    // Reopens the same store the field already points to.
                    sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    // "msg" holds a nested JSON string that must contain va_code, va_exp_date and
                    // kode_booking. A missing key throws before commit, so none of the puts are
                    // saved.
                    JSONObject res = new JSONObject(json.getString("msg"));

                    editor.putString("va_code",res.getString("va_code"));
                    editor.putString("va_exp_date",res.getString("va_exp_date"));
                    editor.putString("kode_booking",res.getString("kode_booking"));
                    JSONArray jhistory;
                    // booking_history is a JSON array held as a string; an absent or empty value
                    // starts a new array. Example: ["A1"] plus B2 becomes ["A1","B2"]. The same
                    // code is appended again if it is already present.
                    if(sharedpreferences.getString("booking_history","").equals("")){
                        jhistory = new JSONArray();
                    }else{
                        jhistory = new JSONArray(sharedpreferences.getString("booking_history",""));
                    }
                    jhistory.put(res.getString("kode_booking"));
                    editor.putString("booking_history",jhistory.toString());
                    // commit writes synchronously on the main thread, so the values are stored
                    // before the views are updated.
                    editor.commit();

                    txtkodebooking.setText(res.getString("kode_booking"));
                    bnkvacode.setText(res.getString("va_code"));
                    // Appends a fixed note about offsets for other time zones to the server's
                    // expiry text.
                    bnkbataswaktu.setText(res.getString("va_exp_date") + " WIB \n" + "(WITA +1 Jam | WIT +2 Jam)");
                    layoutbanktransfer.setVisibility(View.VISIBLE);
                } else {
                    // Any status other than success shows the disconnect layout before the message
                    // dialog.
                    vdisconnect.setVisibility(View.VISIBLE);

                    if (json.getString("status").equals("exception")){
                        msg.MessageDialog(BankTransferActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                    }else{
                        msg.MessageDialog(BankTransferActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                     }


                }

            } catch (JSONException e) {
                vdisconnect.setVisibility(View.VISIBLE);
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());
                msg.MessageDialog(BankTransferActivity.this, getResources().getString(R.string.app_name), "JSONException : "+ e.toString());
                e.printStackTrace();
            } catch(NullPointerException ex) {
                vdisconnect.setVisibility(View.VISIBLE);
                Log.d(DEBUG_TAG, "NullPointerException : " + ex.toString());
                msg.MessageDialog(BankTransferActivity.this, getResources().getString(R.string.app_name), "Could not connect to server");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Static helpers that animate a view's layout height from its current height to a target with
     * a decelerating curve.
     */
    public static class ExpandOrCollapse {

        /**
         * Starts from getHeight(), which is 0 if the view has not been laid out, and sets VISIBLE
         * first so the growing height is drawn. The view must have layout params, meaning it sits
         * in a parent. It ends at a fixed targetHeight, not wrap_content.
         */
        public static void expand(final View v, int duration, int targetHeight) {

            int prevHeight  = v.getHeight();

            v.setVisibility(View.VISIBLE);
            ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    // The cast holds because ofInt produces Integer values; requestLayout applies
                    // the new height on each frame.
                    v.getLayoutParams().height = (int) animation.getAnimatedValue();

                    v.requestLayout();

                }
            });
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.setDuration(duration);
            valueAnimator.start();
        }


        /**
         * Animates down to targetHeight and only then hides the view, so it stays visible while it
         * shrinks.
         */
        public static void collapse(final View v, int duration, int targetHeight) {

            int prevHeight  = v.getHeight();

            ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight , targetHeight);
            // The view is set to GONE once the animation has ended.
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

                    v.getLayoutParams().height = (int) animation.getAnimatedValue();

                    v.requestLayout();
                }
            });
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.setDuration(duration);
            valueAnimator.start();
        }
    }
}

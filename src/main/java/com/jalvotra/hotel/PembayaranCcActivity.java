/*
 * Collects payment for a hotel booking whose details sit in the "BookingSetting" preferences. On
 * create, it sends the booking as JSON to the service's getrequestkey endpoint in the background.
 * A success reply stores the merchant id, client keys and booking code and reveals the payment
 * form; any other reply shows the disconnected view and a message. doPayment turns the entered
 * card into a token through VTDirect, stores the token id, and opens a 3D Secure page in a dialog
 * when the token has a redirect URL. When that page reaches the callback path, SendTokenAsync
 * posts the token and order to the payment URL and opens the invoice screen or the failure panel.
 */
package com.jalvotra.hotel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.hotel.util.Constants;
import com.jalvotra.hotel.util.CustomSpinner;
import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.TransparentProgressDialog;
import com.jalvotra.hotel.view.CustomWebView;

import id.co.veritrans.android.api.VTDirect;
import id.co.veritrans.android.api.VTInterface.ITokenCallback;
import id.co.veritrans.android.api.VTModel.VTCardDetails;
import id.co.veritrans.android.api.VTModel.VTToken;
import id.co.veritrans.android.api.VTUtil.VTConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PembayaranCcActivity extends AppCompatActivity {
    /**
     * Full-screen progress for the request-key task; shown in its onPreExecute and dismissed in
     * its onPostExecute or in onDestroy.
     */
    private TransparentProgressDialog progress;
    private String mode;
    /**
     * Reassigned in doPayment and setDataAndGetRequestKeys.onPostExecute, always to the same
     * "BookingSetting" file, so every method sees the same stored values.
     */
    SharedPreferences sharedpreferences;
    private MessageDialog msg;
    /**
     * Holds the 3D Secure dialog; it stays null until doPayment gets a token with a redirect URL,
     * which is why SendTokenAsync checks it before dismissing.
     */
    AlertDialog dialog3ds;
    /**
     * Assigned in onPageFinished just after SendTokenAsync starts; the task's onPostExecute can
     * only run on the main thread after onPageFinished returns, so the field is set before it is
     * read.
     */
    ProgressDialog sendServerProgress;
    SharedPreferences sharedhistory;
    Spinner spdate,spyear;
    private String[] arrMonthNum = new String [] {"01","02","03","04","05","06","07","08","09","10","11","12"};
    int mDay, mMonth, mYear;
    int totalPrice;

    final private static String DEBUG_TAG = "PembayaranCcActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pembayaran_cc);

        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Pembayaran "+sharedpreferences.getString("metodebayar",""));


        // Groups digits in threes with the default locale's separator, e.g. 1500000 becomes
        // "1,500,000" in an English locale.
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        spdate = (Spinner) findViewById(R.id.spinexpdate);
        // doPayment reads the numeric id of the selected item as the expiry month, so the ids must
        // stay 1 to 12 in calendar order.
        ArrayAdapter<CustomSpinner> spinnerArrayAdapter = new ArrayAdapter<CustomSpinner>(this,
                android.R.layout.simple_spinner_item,
                new CustomSpinner[]{
                        new CustomSpinner(1, "01", "JAN"),
                        new CustomSpinner(2, "02", "FEB"),
                        new CustomSpinner(3, "03", "MAR"),
                        new CustomSpinner(4, "04", "APR"),
                        new CustomSpinner(5, "05", "MEI"),
                        new CustomSpinner(6, "06", "JUN"),
                        new CustomSpinner(7, "07", "JUL"),
                        new CustomSpinner(8, "08", "AGT"),
                        new CustomSpinner(9, "09", "SEP"),
                        new CustomSpinner(10, "10", "OKT"),
                        new CustomSpinner(11, "11", "NOP"),
                        new CustomSpinner(12, "12", "DES")});
        spdate.setAdapter(spinnerArrayAdapter);

        spyear = (Spinner)findViewById(R.id.spinexpyear);
        ArrayList<String> years = new ArrayList<String>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Offers 21 expiry years, from the current year Y through Y+20, stored as strings that
        // doPayment parses back to int.
        for (int i = thisYear; i <= thisYear+20; i++) {
            years.add(Integer.toString(i));
        }
        ArrayAdapter<String> yearadapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, years);
        spyear.setAdapter(yearadapter);

        TextView txttotalbayar = (TextView)findViewById(R.id.txttotalbayar);
        // grandtotal must be a plain integer string within int range; an empty or missing value
        // makes parseInt throw NumberFormatException and onCreate fails.
        txttotalbayar.setText(formatter.format(Integer.parseInt(sharedpreferences.getString("grandtotal", ""))));


        wrapdata();

        // This JSON becomes the "dataorder" form field of the request-key call.
        String dataorder = wrapdata();
        // The endpoint name is appended directly to the stored base URL, so that value must
        // already end with the path separator.
        String url_request = sharedpreferences.getString("url_service", "")+"getrequestkey";

        msg = new MessageDialog();

        // Runs in the background; the payment form becomes visible only after a success reply has
        // stored the keys that doPayment and wrapdataorder need.
        new setDataAndGetRequestKeys().execute(url_request,dataorder);


        mode = sharedpreferences.getString("modetransaksi", "");
        // Only the exact value "development" shows the sandbox banner. doPayment treats anything
        // but "production" as sandbox, while wrapdataorder and SendTokenAsync treat anything but
        // "development" as live, so the tests agree only for those two values.
        if (mode.equals("development")) {
            TextView txtdevelopment = (TextView) findViewById(R.id.txtdevelopment);
            txtdevelopment.setVisibility(View.VISIBLE);
        }


        Log.e("beforeSettingDialog","Here");
        final Button btncarabayar = (Button)findViewById(R.id.btncarabayar);
        btncarabayar.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // A new help dialog is built on each click and shows the instructions layout; its
                // close button only dismisses it.
                final Dialog settingsDialog = new Dialog(PembayaranCcActivity.this);
                settingsDialog.setTitle("Cara Bayar BNI Debit Online");
                settingsDialog.setContentView(getLayoutInflater().inflate(R.layout.bni_popup_layout,null));

                Button btnclose = (Button)settingsDialog.findViewById(R.id.btnclose);
                btnclose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingsDialog.dismiss();
                    }
                });

                settingsDialog.show();
            }
        });
        Log.e("afterSettingDialog","Here");


        ImageView imgpayment = (ImageView) findViewById(R.id.imgpaymentlogo);
        // A case-insensitive match on the stored method name picks the debit logo and shows the
        // help button; every other method gets the card logo and a hidden button.
        if(sharedpreferences.getString("metodebayar","").equalsIgnoreCase("Bni Debit Online")){
            imgpayment.setImageResource(R.drawable.bnidebitonline);
            btncarabayar.setVisibility(View.VISIBLE);
        }else{
            imgpayment.setImageResource(R.drawable.visamaster);
            btncarabayar.setVisibility(View.GONE);
        }
    }

    public void closeDialog(View view) {

    }

    /**
     * Finishing and restarting with the same intent runs onCreate again, so the request-key call
     * is sent again and can add another booking code to the history.
     */
    public void reloadAct (View view) {
        finish();
        startActivity(getIntent());
    }

    /**
     * Builds the booking payload for the request-key call as a flat string map. A missing
     * preference becomes an empty string. Voucher details are added only when "voucher" is exactly
     * "true", and referral bonus fields only when the voucher type is also "referral"; otherwise
     * just "voucher":"false" is sent.
     */
    public String wrapdata(){
        HashMap<String,String> room = new  HashMap<String,String>();

        room.put("nama_pemesan",sharedpreferences.getString("namapemesan", ""));
        room.put("notelp_pemesan",sharedpreferences.getString("notelppemesan",""));
        room.put("email_pemesan",sharedpreferences.getString("emailpemesan", ""));
        room.put("tgl_checkin", sharedpreferences.getString("tgldatang",""));
        room.put("tgl_checkout", sharedpreferences.getString("tglpergi",""));

        room.put("metode_bayar", sharedpreferences.getString("metodebayar",""));

        room.put("kode_jenis", sharedpreferences.getString("kode_jenis",""));
        room.put("nama_jenis", sharedpreferences.getString("nama_jenis",""));
        room.put("jml_room", sharedpreferences.getString("jml_room",""));
        room.put("jml_person", sharedpreferences.getString("jmlperson",""));

        room.put("listharga", sharedpreferences.getString("listharga",""));
        room.put("grandtotal", sharedpreferences.getString("grandtotal",""));


        if(sharedpreferences.getString("voucher","").equals("true")){
            room.put("voucher", "true");
            room.put("jenisvoucher", sharedpreferences.getString("jenisvoucher",""));
            room.put("kodevoucher", sharedpreferences.getString("kodevoucher",""));
            room.put("jenisdiskvoucher", sharedpreferences.getString("jenisdiskvoucher",""));
            room.put("jmldiskvoucher", sharedpreferences.getString("jmldiskvoucher",""));

            if(sharedpreferences.getString("jenisvoucher","").equals("referral")){
                room.put("jenisbonusreferral", sharedpreferences.getString("jenisbonusreferral",""));
                room.put("jmlbonusreferral", sharedpreferences.getString("jmlbonusreferral",""));
            }
        }else{
            room.put("voucher", "false");
        }

        // The map comes from a HashMap, so the key order in the JSON text is not fixed; the
        // receiver must read it by key.
        JSONObject obj = new JSONObject(room);
        Log.d(DEBUG_TAG, "MapToJson: " + obj.toString());

        return obj.toString();

    }

    /**
     * Builds the order payload for the final payment post. merchant_id and order_id come from
     * values stored by the request-key reply, so this is meaningful only after that call has
     * succeeded. Address, city and postcode are fixed placeholder values.
     */
    public String wrapdataorder(){
        HashMap<String,Object> order = new HashMap<String,Object>();
        String jnstrx = "";
        // jenis_transaksi is "0" only for the exact mode "development" and "1" for any other mode,
        // including an empty one.
        if(sharedpreferences.getString("modetransaksi","").equals("development")){
            jnstrx = "0";
        }else{
            jnstrx = "1";
        }

        String metodebayar="";
        // Maps the displayed method name to the code the payment server expects: the debit-online
        // name gets the debit code, and the card name or any unknown name falls back to
        // "creditcard".
        if(sharedpreferences.getString("metodebayar","").equalsIgnoreCase("Kartu Kredit")){
            metodebayar = "creditcard";
        }else if(sharedpreferences.getString("metodebayar","").equalsIgnoreCase("Bni Debit Online")){
            metodebayar = "bnidebit";
        }else{
            metodebayar = "creditcard";
        }

        order.put("merchant_id", sharedpreferences.getString("merchant_id","") );
        order.put("order_id",sharedpreferences.getString("kode_booking","") );
        order.put("amount",sharedpreferences.getString("grandtotal","") );
        order.put("nama",sharedpreferences.getString("namapemesan", "") );
        order.put("alamat","nodata" );
        order.put("kota","nodata" );
        order.put("kodepos","00000" );
        order.put("notelp",sharedpreferences.getString("notelppemesan","") );
        order.put("email",sharedpreferences.getString("emailpemesan", "") );
        order.put("jenis_transaksi",jnstrx );
        order.put("payment_method", metodebayar);
        order.put("commodity", "");
        order.put("apikey",sharedpreferences.getString("keyid","") );
        order.put("listharga",sharedpreferences.getString("listharga", ""));
        order.put("kodejenis",sharedpreferences.getString("kode_jenis","") );
        order.put("namajenis", sharedpreferences.getString("nama_jenis",""));
        order.put("jmlroom",sharedpreferences.getString("jml_room", ""));


        // Applies the same voucher and referral rules as wrapdata, so both requests carry matching
        // voucher data.
        if (sharedpreferences.getString("voucher", "").equals("true")) {
            order.put("voucher", "true");
            order.put("jenisvoucher", sharedpreferences.getString("jenisvoucher", ""));
            order.put("kodevoucher", sharedpreferences.getString("kodevoucher",""));
            order.put("jenisdiskvoucher", sharedpreferences.getString("jenisdiskvoucher", ""));
            order.put("jmldiskvoucher", sharedpreferences.getString("jmldiskvoucher",""));

            if (sharedpreferences.getString("jenisvoucher", "").equals("referral")) {
                order.put("jenisbonusreferral", sharedpreferences.getString("jenisbonusreferral",""));
                order.put("jmlbonusreferral", sharedpreferences.getString("jmlbonusreferral",""));
            }
        } else {
            order.put("voucher", "false");
        }

        JSONObject obj = new JSONObject(order);

        return obj.toString();
    }

    /**
     * Click handler for the pay button. It sets static VTConfig fields, so the environment and
     * client key chosen here apply to every VTDirect use in the process until the next change.
     */
    public void doPayment(View v) {
        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        final String client_key;
        // The client key comes from the request-key reply; before that reply succeeds, both stored
        // keys are empty strings.
        if (sharedpreferences.getString("modetransaksi", "").equals("production")) {
            VTConfig.VT_IsProduction = true;
            client_key = sharedpreferences.getString("prod_client_key","");
        } else {
            VTConfig.VT_IsProduction = false;
            client_key = sharedpreferences.getString("dev_client_key","");
        }
        VTConfig.CLIENT_KEY = client_key;

        VTDirect vtDirect = new VTDirect(); // init vtdirect
        // []--- set card info ---[]
        VTCardDetails cardDetails = new VTCardDetails();

        // The month is the selected item's id (1 to 12) and the year is parsed from the selected
        // year string, e.g. "2031" becomes 2031.
        CustomSpinner sp = (CustomSpinner) spdate.getSelectedItem();
        Integer selectedyear = Integer.parseInt((String) spyear.getSelectedItem());

        EditText txtnocard = (EditText)findViewById(R.id.txtnokartu);
        EditText txtcvv = (EditText)findViewById(R.id.txtcvv);

        cardDetails.setCard_number(txtnocard.getText().toString());
        cardDetails.setCard_cvv(txtcvv.getText().toString());
        cardDetails.setCard_exp_month(sp.id);
        cardDetails.setCard_exp_year(selectedyear);
        // The bank value is fixed and does not depend on the chosen payment method.
        cardDetails.setBank("bni");

        // Set 3D Secure true if you want to use it (3D Secure will be required for certain card)
        cardDetails.setSecure(true);
        // The gross amount is sent as the stored grandtotal string, the same value shown on
        // screen.
        cardDetails.setGross_amount(sharedpreferences.getString("grandtotal",""));
        vtDirect.setCard_details(cardDetails);

        // Indeterminate and not cancelable by the user; both token callbacks cancel it.
        final ProgressDialog loadingDialog = ProgressDialog.show(PembayaranCcActivity.this, "", "Loading, Please Wait...", true);

        vtDirect.getToken(new ITokenCallback() {
            @Override
            public void onSuccess(VTToken vtoken) {
                loadingDialog.cancel();
                // The 3D Secure dialog opens only when the token has a redirect URL. Without one
                // the token is still shown and stored, but SendTokenAsync starts only from the web
                // client's callback detection, so no payment is posted.
                if (vtoken.getRedirect_url() != null) {
                    Log.d("VtLog" , vtoken.getToken_id());

                    // Show 3D Secure dialog
                    CustomWebView webview = new CustomWebView(PembayaranCcActivity.this);
                    webview.getSettings().setJavaScriptEnabled(true);
                    // Requests focus for the WebView on touch down and up so its page can take
                    // input inside the dialog; returning false leaves the event to the WebView's
                    // own handling.
                    webview.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch ( event.getAction() ) {
                                case MotionEvent.ACTION_DOWN:
                                case MotionEvent.ACTION_UP:
                                    if (!v.hasFocus()) {
                                        v.requestFocus();
                                    }
                                    break;
                            }
                            return false;
                        }
                    });
                    webview.setWebChromeClient(new WebChromeClient());
                    // The client watches each finished page for the callback path that triggers
                    // the server post.
                    webview.setWebViewClient(new VtWebViewClient(vtoken.getToken_id(), "" + totalPrice));
                    webview.loadUrl(vtoken.getRedirect_url());

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(PembayaranCcActivity.this);
                    // Close only dismisses the dialog; no payment is sent and the stored token
                    // stays.
                    alertBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    dialog3ds = alertBuilder.create();
                    dialog3ds.setTitle("3D Secure Form");
                    dialog3ds.setView(webview);
                    webview.requestFocus(View.FOCUS_DOWN);

                    dialog3ds.show();
                }
                // The token id is shown and committed under "token_id". commit writes before
                // returning, and SendTokenAsync reads this key later when the callback page loads.
                TextView tokenText = (TextView) findViewById(R.id.txttoken);
                tokenText.setText(vtoken.getToken_id());


                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("token_id", vtoken.getToken_id());
                editor.commit();


            }

            @Override
            public void onError(Exception ex) {
                loadingDialog.cancel();
                // Any tokenization failure is reported only as a short toast with the exception
                // message; the form stays as it was.
                Toast.makeText(PembayaranCcActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void goBack(View view){
        // Calls the superclass back handling directly, which by default finishes this screen.
        super.onBackPressed();
    }



    @Override
    protected void onDestroy() {
        // The booking's key is still stored when it comes; the dialog goes with the screen.
        if (progress != null && progress.isShowing()) progress.dismiss();
        super.onDestroy();
    }

    /**
     * Runs the request-key call with args[0] as the URL and args[1] as the booking JSON. It shows
     * a blocking progress dialog while running and then either stores the returned keys or shows
     * the disconnected view.
     */
    private class setDataAndGetRequestKeys extends AsyncTask<String, String, String> {
        JSONObject json = null;
        JSONArray jlist = null;
        String strResponse="";



        @Override
        protected void onPreExecute()
        {
            progress = new TransparentProgressDialog(PembayaranCcActivity.this,"Mempersiapkan Form Pembayaran...", R.drawable.loading);
            // Not cancelable by back or by an outside touch, so the form cannot be used before the
            // keys arrive.
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);

            progress.show();
        }

        protected String doInBackground(String... args) {
            try {
                final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Sends three form fields: the stored API key id, the booking JSON and the
                // transaction mode.
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid","")));
                nameValuePairs.add(new BasicNameValuePair("dataorder", args[1]));
                nameValuePairs.add(new BasicNameValuePair("mode_transaksi", sharedpreferences.getString("modetransaksi","")));

                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
            }catch(Exception e) {
                e.printStackTrace();
                // Exceptions are turned into a status "exception" JSON string so onPostExecute can
                // handle them the same way as a server reply, with the text under "msg".
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            return strResponse;
        }

        protected void onPostExecute(String jsonString){

            if (progress.isShowing())
                progress.dismiss();
            Log.d("PembayaranCcActivity", "jsonString : " + jsonString);

            ScrollView formpayment = (ScrollView)findViewById(R.id.scrollViewPaymentCc);
            RelativeLayout vdisconnect = (RelativeLayout)findViewById(R.id.layoutdisconnect);


            try {
                // Expects {"status":..,"msg":..}. On success, "msg" is itself JSON text that is
                // parsed again, and a missing key in it throws JSONException and leads to the
                // disconnected view.
                json = new JSONObject(jsonString);
                if(json.getString("status").equals("success")) {
                    sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    JSONObject res = new JSONObject(json.getString("msg"));
                    editor.putString("merchant_id",res.getString("merchant_id"));
                    editor.putString("dev_client_key", res.getString("dev_client_key"));
                    editor.putString("prod_client_key",res.getString("prod_client_key") );
                    editor.putString("kode_booking",res.getString("kode_booking") );

                    JSONArray jhistory;

                    // booking_history is a JSON array of booking codes kept as a string. An empty
                    // value starts a new array, and each success appends, e.g. "" becomes ["B1"],
                    // then ["B1","B2"]; a code already present is added again.
                    if(sharedpreferences.getString("booking_history","").equals("")){
                        jhistory = new JSONArray();
                    }else{
                        jhistory = new JSONArray(sharedpreferences.getString("booking_history", ""));
                    }

                    jhistory.put(res.getString("kode_booking"));
                    editor.putString("booking_history",jhistory.toString() );
                    // One commit stores the merchant id, both client keys, the booking code and
                    // the history together.
                    editor.commit();

                    formpayment.setVisibility(View.VISIBLE);
                }else{
                    // Any status other than "success" hides nothing and shows the disconnected
                    // layout with the reply's "msg" text as a dialog.
                    vdisconnect.setVisibility(View.VISIBLE);
                    if(json.getString("status").equals("exception")){
                        msg.MessageDialog(PembayaranCcActivity.this,getResources().getString(R.string.app_name),json.getString("msg"));
                    }else{
                        msg.MessageDialog(PembayaranCcActivity.this,getResources().getString(R.string.app_name),json.getString("msg"));
                    }
                }

            } catch (JSONException e) {
                // Reached for a reply that is not JSON or lacks status or msg; the exception text
                // is shown to the user.
                vdisconnect.setVisibility(View.VISIBLE);
                Log.d("PembayaranCcActivity", "JSONException : " + e.toString());
                msg.MessageDialog(PembayaranCcActivity.this,getResources().getString(R.string.app_name),"JSONException : " + e.toString());
                e.printStackTrace();
            }catch (NullPointerException e) {
                vdisconnect.setVisibility(View.VISIBLE);
                Log.d("PembayaranCcActivity", "NullPointerException : " + e.toString());
                // A NullPointerException during parsing shows a generic cannot-connect message
                // instead of the exception text.
                msg.MessageDialog(PembayaranCcActivity.this,getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server");
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the token and order to the payment URL and shows the outcome. Its view fields are
     * looked up when the task object is created, which happens on the main thread in
     * onPageFinished.
     */
    private class SendTokenAsync extends AsyncTask<String, Void, String> {
        JSONObject json,obj;


        ScrollView formpayment = (ScrollView)findViewById(R.id.scrollViewPaymentCc);
        RelativeLayout divfailure = (RelativeLayout)findViewById(R.id.divfailure);
        TextView txterror = (TextView)findViewById(R.id.labelerror);

        @Override
        protected String doInBackground(String... strings) {
            String url_payment = sharedpreferences.getString("url_payment","");
            String dataorder = wrapdataorder();
            String trxtype;

            // trx_type is "dev" only for the exact mode "development" and "prod" otherwise.
            if(sharedpreferences.getString("modetransaksi","").equals("development")) {
                trxtype = "dev";
            }else{
                trxtype = "prod";
            }

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url_payment);

            List<NameValuePair> nameValuePairs = new ArrayList<>(1);

            try {
                // Sends the stored token id, the grandtotal as price, the order JSON, the
                // transaction type, the merchant id and a fixed "mobile" type.
                nameValuePairs.add(new BasicNameValuePair("token_id", URLEncoder.encode(sharedpreferences.getString("token_id",""), "UTF-8"))); // token
                nameValuePairs.add(new BasicNameValuePair("price", sharedpreferences.getString("grandtotal","")));
                nameValuePairs.add(new BasicNameValuePair("data_order", dataorder));
                nameValuePairs.add(new BasicNameValuePair("trx_type", trxtype));
                nameValuePairs.add(new BasicNameValuePair("merchant_id", sharedpreferences.getString("merchant_id","")));
                nameValuePairs.add(new BasicNameValuePair("tipe", "mobile"));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                String str_trx_result = EntityUtils.toString(response.getEntity()).toString();
                Log.d("VtLog-trx-result: ", str_trx_result);
                // The response body is returned whatever the HTTP status, so error pages also
                // reach onPostExecute as text.
                return str_trx_result;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // On an encoding or IO failure the empty string is returned; parsing it in
            // onPostExecute throws and so leads to the failure panel.
            return "";
        }

        @Override
        protected void onPostExecute(String restResponse) {

            if (dialog3ds != null) {
                dialog3ds.dismiss();
            }

            // Must be non-null here; onPageFinished assigns it on the main thread before this
            // callback can run.
            if(sendServerProgress.isShowing()) {
                sendServerProgress.dismiss();
            }


            try {
                if(sendServerProgress.isShowing()) {
                    sendServerProgress.dismiss();
                }

                json = new JSONObject(restResponse);
                // Only status "authorize" counts as paid. Its "msg" is JSON text whose order_id
                // must equal the stored booking code; if it differs, nothing further happens.
                if(json.getString("status").equals("authorize")){
                    obj = new JSONObject(json.getString("msg"));
                    if(obj.getString("order_id").equals(sharedpreferences.getString("kode_booking",""))){
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        // The stored status_transaksi is "authorize", the only value that reaches
                        // this line.
                        editor.putString("status_transaksi",json.getString("status"));
                        editor.commit();

                        Intent in = new Intent(PembayaranCcActivity.this, InvoiceActivity.class);
                        // This screen is not finished, so it stays below the invoice in the back
                        // stack.
                        startActivity(in);
                    }
                }else{
                    // Any other status hides the form and shows the server's "msg" text in the
                    // failure panel.
                    Toast.makeText( PembayaranCcActivity.this, "Failed to Pay", Toast.LENGTH_SHORT).show();
                    formpayment.setVisibility(View.GONE);
                    txterror.setText(json.getString("msg"));
                    divfailure.setVisibility(View.VISIBLE);
                }

            }catch (Exception e) {

                // Catches every failure, including an empty reply. If the reply never parsed on
                // the first run, json is still null and the panel shows no message text.
                if(sendServerProgress.isShowing()) {
                    sendServerProgress.dismiss();
                }
                Toast.makeText( PembayaranCcActivity.this, "Failed to Pay", Toast.LENGTH_SHORT).show();
                formpayment.setVisibility(View.GONE);
                try {
                    if (json != null) {
                        txterror.setText(json.getString("msg"));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                divfailure.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps 3D Secure navigation inside the dialog's WebView and reacts to the page that ends the
     * flow.
     */
    private class VtWebViewClient extends WebViewClient {
        String token;
        String price;

        public VtWebViewClient(String token, String price) {
            this.token = token;
            this.price = price;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView instead of an external browser, so the
            // callback page can be detected here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("VtLog" , url);
            // Reaching the callback prefix starts the server post, closes the 3D Secure dialog and
            // shows a blocking progress dialog that SendTokenAsync dismisses. Pages under the
            // redirect prefix, or with "3dsecure" in the URL, keep the dialog open.
            if (url.startsWith(Constants.getPaymentApiUrl() + "/callback/")) {
                SendTokenAsync s = new SendTokenAsync();
                s.execute();
                dialog3ds.dismiss();
                // Assigning after execute still comes before the task's onPostExecute, since both
                // run on the main thread.
                sendServerProgress = ProgressDialog.show(PembayaranCcActivity.this, "", "Sending Data to Server. Please Wait...", true);
            } else if (!url.startsWith(Constants.getPaymentApiUrl() + "/redirect/") && !url.contains("3dsecure")
                    && dialog3ds != null) {
                // left the 3D Secure flow without reaching the callback
                dialog3ds.dismiss();
            }
        }
    }
}

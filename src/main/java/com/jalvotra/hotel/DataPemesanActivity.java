/*
 * Collects the booker's name, email and phone for a room booking and passes them to the
 * confirmation screen, while the price list for the chosen stay loads in the background. onCreate
 * writes the incoming room type and room count into the "BookingSetting" preferences and starts
 * GetListHargaToServer with the stored stay dates. It then pre-fills the three fields and wires
 * validation through registerViews. On success the price task saves the returned list under
 * "listharga" in the same preferences. The continue button stores the form values and the chosen
 * payment label, and opens KonfirmasiActivity only when all three field checks pass.
 */
package com.jalvotra.hotel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.TransparentProgressDialog;
import com.jalvotra.hotel.util.Validation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataPemesanActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "DataPemesanActivity";
    /**
     * Created in the price task's onPreExecute, which runs synchronously inside execute during
     * onCreate; dismissed when the task finishes or when the screen is destroyed.
     */
    private TransparentProgressDialog progress;
    /**
     * Started once in onCreate and cancelled in onDestroy; a cancelled AsyncTask calls onCancelled
     * instead of onPostExecute, so no result is applied to a destroyed screen.
     */
    private GetListHargaToServer pricetask;
    private MessageDialog msg;
    /**
     * The same "BookingSetting" store DetailInfoActivity writes the stay dates into; here it
     * supplies those dates, the service base URL, "keyid" and previously saved booker details.
     */
    SharedPreferences sharedpreferences;

    EditText txtnama;
    EditText txtemail;
    EditText txtnotelp;
    Button btnlanjutkan;

    RadioGroup radiopayment;
    RadioButton radioPaymentButton;
    /**
     * Resource id of the checked payment radio button, read in submitForm.
     */
    int paymentid;
    String metodepayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_pemesan);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Your Information");

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The launching intent must carry extras; a missing room-count extra defaults to one room,
        // stored as the string "1".
        String kodejenis = extras.getString("VAR_KODE_JENIS");
        String namajenis = extras.getString("VAR_NAMA_JENIS");
        String jmlroom = extras.getString("VAR_JML_ROOM");
        if(jmlroom == null){
            jmlroom = "1";
        }

        msg = new MessageDialog();
        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        // commit writes synchronously and returns once the room type and count are stored.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("kode_jenis", kodejenis);
        editor.putString("nama_jenis", namajenis);
        editor.putString("jml_room", jmlroom);
        editor.commit();

        // Stay dates default to empty strings when none were saved, and are sent to the server as
        // they are.
        String tgldatang = sharedpreferences.getString("tgldatang", "");
        String tglpergi = sharedpreferences.getString("tglpergi", "");
        Log.d(DEBUG_TAG, "KODE KIRIM : "+kodejenis);
        // The endpoint name is appended directly to the stored base URL with no separator added;
        // the execute arguments go in the order URL, arrival, departure, room type code, which
        // doInBackground reads as args[0] to args[3].
        String url_request = sharedpreferences.getString("url_service", "")+"getlistharga";
        pricetask = new GetListHargaToServer();
        pricetask.execute(url_request, tgldatang, tglpergi, kodejenis);

        // Each field prefers details saved by an earlier submission; only when that value is empty
        // and "memberlogin" is exactly "true" does it fall back to the member profile, so an empty
        // saved name with a logged-in member shows "membername".
        if(!sharedpreferences.getString("namapemesan", "").equals("")){
            EditText editnama = (EditText) findViewById(R.id.editText_nama);
            editnama.setText(sharedpreferences.getString("namapemesan", ""));
        }else{
            if(sharedpreferences.getString("memberlogin", "").equals("true")) {
                EditText editnama = (EditText) findViewById(R.id.editText_nama);
                editnama.setText(sharedpreferences.getString("membername", ""));
            }
        }
        if(!sharedpreferences.getString("emailpemesan", "").equals("")){
            EditText editemail = (EditText) findViewById(R.id.editText_email);
            editemail.setText(sharedpreferences.getString("emailpemesan", ""));
        }else{
            if(sharedpreferences.getString("memberlogin", "").equals("true")) {
                EditText editemail = (EditText) findViewById(R.id.editText_email);
                editemail.setText(sharedpreferences.getString("memberemail", ""));
            }
        }
        if(!sharedpreferences.getString("notelppemesan", "").equals("")){
            EditText notelppemesan = (EditText) findViewById(R.id.editText_notelp);
            notelppemesan.setText(sharedpreferences.getString("notelppemesan", ""));
        }else{
            if(sharedpreferences.getString("memberlogin", "").equals("true")) {
                EditText notelppemesan = (EditText) findViewById(R.id.editText_notelp);
                notelppemesan.setText(sharedpreferences.getString("memberphone", ""));
            }
        }

        // Runs after the pre-fill, so setting the saved text does not fire the validation
        // watchers, which are not attached yet.
        this.registerViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The action bar home button behaves like the back button.
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void registerViews() {
        txtnama = (EditText) findViewById(R.id.editText_nama);
        // Each watcher re-runs its field's check after every edit, the same checks checkValidation
        // applies, and ignores the returned boolean.
        txtnama.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                Validation.hasText(txtnama);
            }
        });
        txtemail = (EditText) findViewById(R.id.editText_email);
        txtemail.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                Validation.isEmailAddress(txtemail, true);
            }
        });
        txtnotelp = (EditText) findViewById(R.id.editText_notelp);
        txtnotelp.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                Validation.hasText(txtnotelp);
            }
        });
        btnlanjutkan = (Button) findViewById(R.id.btndatalanjutkan);
        btnlanjutkan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation happens only when every check passes; otherwise a toast reports the
                // error and the user stays on this screen.
                if (checkValidation()) {
                    submitForm();
                } else {
                    Toast.makeText(DataPemesanActivity.this, "There is an error input in your data", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void submitForm() {
        radiopayment = (RadioGroup) findViewById(R.id.radioPayment);
        // The payment method is taken from the checked button's label rather than its id; that
        // label is both stored as "metodebayar" and passed to KonfirmasiActivity as
        // VAR_METODE_BAYAR.
        paymentid = radiopayment.getCheckedRadioButtonId();
        radioPaymentButton = (RadioButton) findViewById(paymentid);

        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // These saved values become the pre-fill source the next time onCreate runs.
        editor.putString("namapemesan", txtnama.getText().toString());
        editor.putString("emailpemesan", txtemail.getText().toString());
        editor.putString("notelppemesan", txtnotelp.getText().toString());
        editor.putString("metodebayar", (String) radioPaymentButton.getText());
        editor.commit();

        Intent i = new Intent(DataPemesanActivity.this, KonfirmasiActivity.class);
        Bundle extras = new Bundle();
        extras.putString("VAR_METODE_BAYAR", (String) radioPaymentButton.getText());
        i.putExtras(extras);
        startActivity(i);
    }

    private boolean checkValidation() {
        boolean ret = true;
        // All three checks run with no early return, so a field is still checked after an earlier
        // one has failed.
        if (!Validation.hasText(txtnama)) ret = false;
        if (!Validation.isEmailAddress(txtemail, true)) ret = false;
        if (!Validation.hasText(txtnotelp)) ret = false;
        return ret;
    }

    @Override
    protected void onDestroy() {
        // The request's dialog and result belong to this screen; a recreated one asks again.
        pricetask.cancel(true);
        if (progress != null && progress.isShowing()) progress.dismiss();
        super.onDestroy();
    }

    private class GetListHargaToServer extends AsyncTask<String, String, String> {
        JSONObject json = null;
        JSONArray jlist = null;
        /**
         * Raw server reply; it holds the "exception" JSON instead when the request throws.
         */
        String strResponse = "";
        String arrString = "";

        protected void onPreExecute() {
            progress = new TransparentProgressDialog(DataPemesanActivity.this, "Preparing your form...", R.drawable.loading);
            // Not cancelable by back or an outside tap, so the spinner stays until onPostExecute
            // or onDestroy dismisses it.
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Posted fields: the stored "keyid" (empty when none), the arrival and departure
                // dates, and the room type code.
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid","")));
                nameValuePairs.add(new BasicNameValuePair("tgldatang", args[1]));
                nameValuePairs.add(new BasicNameValuePair("tglpergi", args[2]));
                nameValuePairs.add(new BasicNameValuePair("kodejenis", args[3]));

                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                // A thrown exception is turned into a JSON string with status "exception" so
                // onPostExecute handles it on the normal path, with the exception text under "msg".
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            return strResponse;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            // Runs on the main thread and dismisses the spinner first, so every outcome, including
            // a parse error, clears it.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            Log.d(DEBUG_TAG, "jsonString : " + jsonString);
            try {
                json = new JSONObject(jsonString);
                if (json.getString("status").equals("success")) {
                    // On success the "msg" value is taken as text and wrapped under a "list" key;
                    // for example a msg of [{"a":1}] is stored as {"list":[{"a":1}]}.
                    arrString = json.getString("msg");

                    sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    String jsonlist = "{\"list\":"+arrString+"}";
                    Log.d(DEBUG_TAG, "jsonlist : "+jsonlist);
                    editor.putString("listharga", jsonlist);
                    editor.commit();
                }else if(json.getString("status").equals("exception")){
                    msg.MessageDialog(DataPemesanActivity.this, DataPemesanActivity.this.getResources().getString(R.string.app_name), json.getString("msg"));
                }else {
                    msg.MessageDialog(DataPemesanActivity.this, DataPemesanActivity.this.getResources().getString(R.string.app_name), json.getString("msg"));
                }
            } catch (JSONException e) {
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());
                msg.MessageDialog(DataPemesanActivity.this, DataPemesanActivity.this.getResources().getString(R.string.app_name), "JSONException : " + e.toString());
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                msg.MessageDialog(DataPemesanActivity.this, DataPemesanActivity.this.getResources().getString(R.string.app_name), "Could not connect to the server");
                e.printStackTrace();
            }
        }
    }
}

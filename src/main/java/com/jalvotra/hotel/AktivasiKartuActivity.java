/*
 * Shows the card activation screen and holds a background task that posts a booking code to the
 * server and reports the reply. onCreate titles the action bar, opens the "BookingSetting"
 * preferences and wires the process button. The task's steps run in order: onPreExecute shows a
 * progress dialog that cannot be dismissed, doInBackground sends the stored keyid with the code,
 * and onPostExecute closes the dialog and parses the JSON reply.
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

import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.TransparentProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AktivasiKartuActivity extends AppCompatActivity {

    /**
     * Created anew by each task run in onPreExecute, so it stays null until a task has started.
     */
    private TransparentProgressDialog progress;
    /**
     * Same "BookingSetting" store that BankTransferActivity reads and writes; the task takes keyid
     * from it.
     */
    SharedPreferences sharedpreferences;
    private static final String DEBUG_TAG = "BookingHistory";
    private MessageDialog msg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aktivasi_kartu);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Aktivasi Kartu");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);

        msg = new MessageDialog();
        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        Button btnproses = (Button)findViewById(R.id.btnproses);
        btnproses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    /**
     * Takes a View so it matches the signature Android needs for an onClick handler set in layout
     * XML.
     */
    public void toLoyalty(View view)
    {
        Intent in = new Intent(this, LoyaltyProgramActivity.class);
        startActivity(in);
    }

    /**
     * Expects args[0] as the request URL and args[1] as the booking code; with fewer arguments the
     * index error is caught below and becomes an exception reply.
     */
    private class getDetailBooking extends AsyncTask<String, String, String> {

        JSONObject json = null;
        JSONObject obj = null;
        String strResponse = "";
        String arrString ="";

        @Override
        protected void onPreExecute() {
            progress = new TransparentProgressDialog(AktivasiKartuActivity.this, "Memuat Data...", R.drawable.loading);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {

                // Building Parameters
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // A missing keyid is sent as an empty string rather than left out.
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid","")));
                nameValuePairs.add(new BasicNameValuePair("kodebooking", args[1]));

                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);

            } catch (Exception e) {
                e.printStackTrace();
                // Wraps a failure in the same shape as a server reply so onPostExecute follows one
                // path; quote escapes the text, e.g. an UnknownHostException message becomes
                // {"status":"exception","msg":"java.net.UnknownHostException: ..."}.
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            return strResponse;
        }

        @Override
        protected void onPostExecute(String jsonString) {

            // progress is never null here because onPreExecute always runs before this method.
            if (progress.isShowing()){
                progress.dismiss();
            }
            Log.d(DEBUG_TAG, "jsonString : " + jsonString);

            try {
                json = new JSONObject(jsonString);

                if(json.getString("status").equals("success")){
                    // On success "msg" holds a JSON object encoded as a string, so it is parsed a
                    // second time.
                    obj = new JSONObject(json.getString("msg"));
                } else if (json.getString("status").equals("exception")){
                    msg.MessageDialog(AktivasiKartuActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                }else{
                    msg.MessageDialog(AktivasiKartuActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                }

            } catch (JSONException e) {
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());
                msg.MessageDialog(AktivasiKartuActivity.this, getResources().getString(R.string.app_name), "JSONException : "+ e.toString());

                e.printStackTrace();
            } catch(NullPointerException ex) {
                Log.d(DEBUG_TAG, "NullPointerException : " + ex.toString());

                msg.MessageDialog(AktivasiKartuActivity.this, getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server");
                ex.printStackTrace();
            }
        }
    }
}

/*
 * Shows either the loyalty program screen or a member login form, depending on whether the
 * preference "accountlogin" holds exactly "true". dologin reads the two login fields and runs
 * getLogin, which shows a non-cancellable progress dialog and posts keyid, username and password
 * to the stored base URL plus "domemberlogin". On success it stores the login flag and the raw
 * account data, then finishes and restarts the activity with its own intent so onCreate picks the
 * other layout. dologout clears both keys and restarts in the same way.
 */
package com.jalvotra.hotel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.TransparentProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyProgramActivity extends AppCompatActivity {
    private MessageDialog msg;
    private static final String DEBUG_TAG = "BookingHistory";
    /**
     * Holds "url_service", "keyid", "accountlogin" and "accountdata"; the last two are written
     * here on login and removed on logout.
     */
    SharedPreferences sharedpreferences;
    /**
     * Created in onPreExecute and dismissed in onPostExecute or onDestroy, whichever runs first.
     */
    private TransparentProgressDialog progress;
    /**
     * Only the most recent task is kept, so onDestroy cancels just the latest login attempt.
     */
    private getLogin logintask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedpreferences = getSharedPreferences("BookingSetting", MODE_PRIVATE);
        // Any value other than "true", including a missing key, leads to the login form.
        String islogin = sharedpreferences.getString("accountlogin", "");
        msg = new MessageDialog();

        getSupportActionBar().setTitle("Loyalty Program");

        if (islogin.equals("true")) {
            setContentView(R.layout.activity_loyalty_program);
        } else {
            setContentView(R.layout.login_member);
        }

    }


    public void toMain(View view) {
        Intent in = new Intent(this, MainActivity.class);

        startActivity(in);
    }

    public void toAktivasi(View view) {
        Intent in = new Intent(this, AktivasiKartuActivity.class);

        startActivity(in);
    }

    public void dologin(View view) {
        // These views exist only in the login_member layout, so this handler assumes the login
        // form is showing.
        TextView txtusername = (TextView) findViewById(R.id.txtloginusername);
        TextView txtpassword = (TextView) findViewById(R.id.txtloginpassword);

        String url_service = sharedpreferences.getString("url_service", "") + "domemberlogin";

        logintask = new getLogin();
        // doInBackground reads the arguments by position: URL, username, password.
        logintask.execute(url_service, txtusername.getText().toString(), txtpassword.getText().toString());
    }

    @Override
    protected void onDestroy() {
        // A login still running belongs to this screen; a recreated one shows the form again.
        if (logintask != null) logintask.cancel(true);
        if (progress != null && progress.isShowing()) progress.dismiss();
        super.onDestroy();
    }

    public void dologout(View view) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove("accountlogin");
        editor.remove("accountdata");
        // commit writes synchronously, so the restarted activity already sees the cleared login
        // state.
        editor.commit();
        finish();
        // The restarted activity re-reads "accountlogin" in onCreate and shows the login form.
        startActivity(getIntent());
    }

    private class getLogin extends AsyncTask<String, String, String> {
        JSONObject json = null;
        JSONObject obj = null;
        String strResponse = "";
        String arrString = "";

        protected void onPreExecute() {
            progress = new TransparentProgressDialog(LoyaltyProgramActivity.this, "Memproses...", R.drawable.loading);
            // The dialog cannot be dismissed by the user, which keeps the form blocked until a
            // response arrives.
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();

        }

        @Override
        protected String doInBackground(String... args) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid", "")));
                nameValuePairs.add(new BasicNameValuePair("uname", args[1]));
                nameValuePairs.add(new BasicNameValuePair("upass", args[2]));

                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                // The text goes under "msg", which the exception branch shows.
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            return strResponse;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            // progress was created in onPreExecute, so it is non-null here.
            if (progress.isShowing()) {
                progress.dismiss();
            }

            Log.d(DEBUG_TAG, "jsonString : " + jsonString);

            try {
                json = new JSONObject(jsonString);
                if (json.getString("status").equals("success")) {
                    // Parsing "msg" as an object makes a non-object payload throw JSONException
                    // before anything is saved.
                    obj = new JSONObject(json.getString("msg"));

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("accountlogin", "true");
                    editor.putString("accountdata", json.getString("msg"));
                    editor.commit();

                    // Restarting after the commit makes onCreate read "true" and show the loyalty
                    // program layout.
                    finish();
                    startActivity(getIntent());
                } else if (json.getString("status").equals("exception")) {
                    msg.MessageDialog(LoyaltyProgramActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));

                } else {
                    msg.MessageDialog(LoyaltyProgramActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));

                }
            } catch (JSONException e) {
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());

                msg.MessageDialog(LoyaltyProgramActivity.this, getResources().getString(R.string.app_name), "JSONException : " + e.toString());
                e.printStackTrace();

            } catch (NullPointerException e) {
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());

                msg.MessageDialog(LoyaltyProgramActivity.this, getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server");
                e.printStackTrace();

            }
        }
    }
}

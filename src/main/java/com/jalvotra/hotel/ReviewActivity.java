/*
 * Shows hotel reviews as an HTML page fetched from the web service. onCreate builds the request
 * URL from the stored url_service base, the path webviewreview/ and the keyid, then starts
 * getwebreview, which posts the keyid again in the request body. On a success reply the task loads
 * the returned HTML into the WebView and hides the progress bar and its label. An empty page
 * replaces the label with a no-data text, and an error status or parse failure shows a
 * MessageDialog.
 */
package com.jalvotra.hotel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "ReviewActivity";
    SharedPreferences SP;
    MessageDialog msg;
    private String currentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Review Hotel");

        SP = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        msg = new MessageDialog();

        String keyid = SP.getString("keyid", "");
        String url = SP.getString("url_service", "");

        // Example: a base S and keyid K give S followed by webviewreview/K, so the base must
        // supply any trailing slash.
        String frame_url = url + "webviewreview/" + keyid;

        // The task is created here, after setContentView, so its view fields can find the progress
        // bar and label.
        new getwebreview().execute(frame_url);
    }

    private class getwebreview extends AsyncTask<String, String, String> {
        JSONObject json = null;
        JSONObject obj = null;
        String strResponse = "";
        ArrayList<HashMap<String, String>> promoList;
        int count = 0;
        /**
         * These lookups run when the task object is constructed, not when it executes; if it were
         * built before setContentView, they would come back null.
         */
        TextView tvprogress = (TextView) findViewById(R.id.txprogress);
        ProgressBar p1 = (ProgressBar) findViewById(R.id.progress1);

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("keyid", SP.getString("keyid", "")));
                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                // Failures become a JSON reply with status exception and the quoted exception text
                // as msg, so onPostExecute reports them through its normal branch.
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            return strResponse;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            try {
                Log.d(DEBUG_TAG, "jsonString config : " + jsonString);
                String strstatus, strvalue, strmsg;

                json = new JSONObject(jsonString);
                promoList = new ArrayList<>();
                strstatus = json.getString("status");
                if (strstatus.equals("success")) {
                    strvalue = json.getString("msg");
                    // A success reply with an empty msg means there is no review page to show.
                    if (!strvalue.equals("")) {
                        WebView view = (WebView) findViewById(R.id.webreview);
                        view.getSettings().setJavaScriptEnabled(true);
                        // The "msg" field holds an HTML page, loaded as text/html with scripts
                        // enabled; with a base URL call, "#" and "%" in it stay plain text.
                        view.loadDataWithBaseURL(null, strvalue, "text/html","UTF-8", null);
                        // Returning true cancels every link navigation, so taps inside the review
                        // page never leave it.
                        view.setWebViewClient(new WebViewClient(){
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                return true;
                            }
                        });
                        p1.setVisibility(View.GONE);
                        tvprogress.setVisibility(View.GONE);
                    } else {
                        p1.setVisibility(View.GONE);
                        // The bar is hidden but the label stays visible, now showing the no-data
                        // text.
                        tvprogress.setText("Tidak Ada Data");
                    }
                } else if (strstatus.equals("exception")) {
                    // On error statuses the progress bar and label are left unchanged; only the
                    // dialog reports the msg text.
                    strmsg = json.getString("msg");
                    msg.MessageDialog(
                            ReviewActivity.this,
                            ReviewActivity.this.getResources().getString(
                                    R.string.app_name), strmsg);
                } else {
                    strmsg = json.getString("msg");
                    msg.MessageDialog(
                            ReviewActivity.this,
                            ReviewActivity.this.getResources().getString(
                                    R.string.app_name), strmsg);

                }
            } catch (JSONException e) {
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());
                msg.MessageDialog(ReviewActivity.this,
                        ReviewActivity.this.getResources().getString(R.string.app_name),
                        "JSONException : " + e.toString());
                e.printStackTrace();
            } catch (NullPointerException e) {
                // Any NullPointerException while handling the reply shows a fixed connection
                // message instead of crashing.
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                msg.MessageDialog(ReviewActivity.this, ReviewActivity.this.getResources()
                        .getString(R.string.app_name), "Tidak bisa terhubung ke server\nCek pengaturan koneksi");

                e.printStackTrace();
            }
        }
    }
}

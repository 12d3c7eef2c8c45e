/*
 * Loads one hotel's profile from the web service and shows it on a detail screen. onCreate reads
 * the service base URL from the BookingSetting preferences and starts GetProfileHotel. The task
 * shows a blocking progress dialog, posts the stored keyid in the background, and on the main
 * thread parses the reply and fills the name, address, phone, website, map image and location
 * texts. The detail layout becomes visible only after every field is set; an error status or parse
 * failure shows a MessageDialog instead. onDestroy cancels the task and dismisses the dialog tied
 * to this screen.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotra.hotel.util.ImageLoader;
import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.TransparentProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilHotelActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "KonfirmasiActivity";
    /**
     * Created in onPreExecute, which runs inside execute in onCreate, so it is set before
     * onDestroy can run.
     */
    private TransparentProgressDialog progress;
    private GetProfileHotel profiletask;
    private MessageDialog msg;
    SharedPreferences sharedpreferences;
    TextView txtnamahotel,txtalamathotel,txtnotelphotel,txtwebsitehotel,txnear,txtransport,txbandara,txrekomendasi;
    ImageView imghotel;

    /**
     * Created in onPostExecute only on a success reply, so it stays null otherwise.
     */
    public ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil_hotel);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Location");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        msg = new MessageDialog();

        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        // The stored url_service value is used as a plain prefix, so it must end where
        // getdetailhotel can be appended directly, for example with a trailing slash.
        String url_service = sharedpreferences.getString("url_service", "") + "getdetailhotel";

        profiletask = new GetProfileHotel();
        // execute runs onPreExecute at once on this thread, so the progress dialog is showing
        // before onCreate returns.
        profiletask.execute(url_service);
    }

    @Override
    protected void onDestroy() {
        // The request's dialog and result belong to this screen; a recreated one asks again.
        profiletask.cancel(true);
        // The dialog is bound to this activity's window, so it is closed here; a cancelled task
        // runs onCancelled instead of onPostExecute and would never dismiss it.
        if (progress != null && progress.isShowing()) progress.dismiss();
        super.onDestroy();
    }

    private class GetProfileHotel extends AsyncTask<String, String, String> {
        /**
         * The parsed reply (json) and its nested profile object (obj) are kept on the task between
         * parsing steps.
         */
        JSONObject json = null,obj = null;
        String strResponse = "",arrString="";

        @Override
        protected void onPreExecute() {
            progress = new TransparentProgressDialog(ProfilHotelActivity.this, "Memproses Data...", R.drawable.loading);
            // Back presses and outside taps cannot close the dialog, so the screen stays blocked
            // until onPostExecute or onDestroy dismisses it.
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                // The request body carries only the keyid stored in BookingSetting.
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid","")));
                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure is turned into the same JSON shape the server uses, with status
                // exception and the exception text as msg, so onPostExecute reports it through its
                // normal status branch. JSONObject.quote escapes quotes and backslashes so the
                // string still parses.
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }

            return strResponse;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            // Dismissed before parsing, so the overlay is gone whichever branch follows.
            if (progress.isShowing())
                progress.dismiss();
            Log.d(DEBUG_TAG, "jsonString : " + jsonString);
            try {
                String strstatus, strmsg;

                json = new JSONObject(jsonString);

                strstatus = json.getString("status");
                if (strstatus.equals("success")) {
                    // On success, msg is itself JSON text, so it is read as a string and parsed a
                    // second time into the profile object.
                    obj = new JSONObject(json.getString("msg"));
                    txtnamahotel = (TextView) findViewById(R.id.labelnamahotel);
                    txtalamathotel = (TextView) findViewById(R.id.labelalamat);
                    txtnotelphotel = (TextView) findViewById(R.id.labelnotelp);
                    txtwebsitehotel = (TextView) findViewById(R.id.labelwebsite);
                    imghotel = (ImageView) findViewById(R.id.gbrhotel);

                    txtnamahotel.setText(obj.getString("nama_hotel"));
                    // The street goes on the first line and the city plus postal code on the
                    // second.
                    txtalamathotel.setText(obj.getString("alamat_hotel")+"\n"+obj.getString("kota_hotel")+" "+ obj.getString("kodepos_hotel"));
                    txtnotelphotel.setText(obj.getString("notelp_hotel"));
                    txtwebsitehotel.setText(obj.getString("website_hotel"));

                    imageLoader = new ImageLoader(ProfilHotelActivity.this);
                    // The image address is a fixed base path followed by the gbr_map_hotel file
                    // name from the reply.
                    String url_gbr="https://booking.hotel.example/lib/hotel/logo/"+ obj.getString("gbr_map_hotel");
                    // ImageLoader receives the address and the target view and fills imghotel
                    // itself.
                    imageLoader.DisplayImage(url_gbr, imghotel);

                    txnear = (TextView) findViewById(R.id.txnear);
                    txnear.setText(obj.getString("location_near"));

                    txtransport = (TextView) findViewById(R.id.txtransport);
                    txtransport.setText(obj.getString("location_transport"));

                    txbandara = (TextView) findViewById(R.id.txbandara);
                    txbandara.setText(obj.getString("location_bandara"));

                    txrekomendasi = (TextView) findViewById(R.id.txrekomendasi);
                    txrekomendasi.setText(obj.getString("location_rekomendasi"));
                    // Reached only after every key above was read. A missing key throws
                    // JSONException earlier, which leaves this layout hidden and shows the error
                    // dialog instead.
                    RelativeLayout layoutdetail = (RelativeLayout) findViewById(R.id.layoutdetailhotel);
                    layoutdetail.setVisibility(View.VISIBLE);
                } else if (strstatus.equals("exception")) {
                    strmsg = json.getString("msg");
                    msg.MessageDialog(
                            ProfilHotelActivity.this,
                            ProfilHotelActivity.this.getResources().getString(
                                    R.string.app_name), strmsg);
                } else {
                    // Any other status shows the reply's msg text in the same dialog.
                    strmsg = json.getString("msg");
                    msg.MessageDialog(
                            ProfilHotelActivity.this,
                            ProfilHotelActivity.this.getResources().getString(
                                    R.string.app_name), strmsg);

                }
            } catch (JSONException e) {
                // Malformed replies and missing keys end here, and the raw exception text is shown
                // to the user.
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());
                msg.MessageDialog(ProfilHotelActivity.this,
                        ProfilHotelActivity.this.getResources().getString(R.string.app_name),
                        "JSONException : " + e.toString());
                e.printStackTrace();
            } catch (NullPointerException e) {
                // A NullPointerException raised while handling the reply ends here with a fixed
                // connection message instead of a crash.
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                msg.MessageDialog(ProfilHotelActivity.this, ProfilHotelActivity.this.getResources()
                        .getString(R.string.app_name), "Tidak bisa terhubung ke server");

                e.printStackTrace();
            }
        }
    }

}

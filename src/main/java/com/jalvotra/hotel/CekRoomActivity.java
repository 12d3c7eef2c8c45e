/*
 * Lists the room types available for the dates and guest count passed in the launching intent.
 * onCreate shows those values, then starts ConnectToServer with the "cekroomrate" URL built from
 * the stored service base. The task posts keyid, dates and person count, turns each room object in
 * the reply's "msg" array into a map and binds the maps to a LazyAdapter list. Error replies show
 * a dialog, and a NullPointerException also reveals a retry layer that restarts the activity with
 * the same intent. onDestroy cancels the task and dismisses its dialog.
 */
package com.jalvotra.hotel;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotra.hotel.util.LazyAdapter;
import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.TransparentProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CekRoomActivity  extends AppCompatActivity {
    private static final String DEBUG_TAG = "CekRoomActivity";
    private TransparentProgressDialog progress;
    /**
     * Kept in a field so onDestroy can cancel the running request.
     */
    private ConnectToServer task;
    SharedPreferences sharedpreferences;
    private Activity activity;
    private MessageDialog msg;
    String url_request;
    LazyAdapter adapter;
    ListView list;
    ArrayList<HashMap<String, String>> roomList;
    /**
     * Key names; "nama_jenis", "deskripsi" and "gbr_utama" are also keys that each room map gets
     * in onPostExecute.
     */
    public static final String KEY_NAMA_JENIS = "nama_jenis";
    public static final String KEY_DESKRIPSI = "deskripsi";
    public static final String KEY_HARGA = "harga";
    public static final String KEY_IMAGE_URL = "gbr_utama";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cek_room);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Pilihan Tersedia");
        actionBar.setDisplayUseLogoEnabled(true);

        msg = new MessageDialog();


        Intent intent = getIntent();
        // The launching intent must carry extras; getExtras returns null otherwise, and the next
        // line throws.
        Bundle extras = intent.getExtras();

        final String tgldatang = extras.getString("VAR_TGLDATANG");
        final String tglpergi = extras.getString("VAR_TGLPERGI");
        final String person = extras.getString("VAR_PERSON");

        TextView txtTglDatang=(TextView)findViewById(R.id.txtTglDatang);
        TextView txtTglPergi=(TextView)findViewById(R.id.txtTglPergi);
        TextView txtPerson=(TextView)findViewById(R.id.txtPerson);

        Map<String, String> map = new HashMap<String, String>();
        map.put("tgldatang", tgldatang);
        map.put("tglpergi", tglpergi);
        map.put("person", person);
        txtTglDatang.setText(map.get("tgldatang"));
        txtTglPergi.setText(map.get("tglpergi"));
        txtPerson.setText(map.get("person"));


        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        // The endpoint name is appended directly, so the stored base must end with its path
        // separator.
        url_request = sharedpreferences.getString("url_service", "")+"cekroomrate";

        task = new ConnectToServer();
        // The argument order must match doInBackground: URL, then check-in date, check-out date
        // and person count at indexes 1 to 3.
        task.execute(url_request,tgldatang,tglpergi,person);

    }

    @Override
    protected void onDestroy() {
        // The request's dialog and result belong to this screen; a recreated one asks again.
        task.cancel(true);
        if (progress != null && progress.isShowing()) progress.dismiss();
        super.onDestroy();
    }

    /**
     * Kelas yang akan digunakan untuk mengirim data
     * dan menerima data.
     */
    private class ConnectToServer extends AsyncTask<String, String, String> {
        JSONObject json = null;
        JSONArray jlist = null;
        String strResponse = "";
        /**
         * Starts at 100 and drops to the smallest stok in the reply, e.g. stok values 5 and 12
         * leave 5; if every room has more than 100, it stays 100.
         */
        int maxstok=100;

        @Override
        protected void onPreExecute() {
            // Stored in the activity field so onDestroy can dismiss it; it cannot be cancelled, so
            // the user waits for the reply.
            progress = new TransparentProgressDialog(CekRoomActivity.this, "Mohon Tunggu...",R.drawable.loading);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {

                // Format data post
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Besides the search values, the request carries the stored keyid, which is "" if
                // it was never saved.
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid", "")));
                nameValuePairs.add(new BasicNameValuePair("tgldatang", args[1]));
                nameValuePairs.add(new BasicNameValuePair("tglpergi", args[2]));
                nameValuePairs.add(new BasicNameValuePair("person", args[3]));

                // Post request server
                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);

            } catch (Exception e) {
                e.printStackTrace();
                // jika exception maka return pesan error {"status":"exception","msg":"<?>"}
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }

            return strResponse;
        }

        /**
         * Jika berhasil maka response server adalah
         * {"status":"success"} dengan daftar kamar di "msg".
         * Jika gagal, maka response akan dipilah berdasarkan
         * json feedback statusnya.
         *
         * @param jsonString
         */
        @Override
        protected void onPostExecute(String jsonString) {
            if (progress.isShowing()) {
                progress.dismiss();
            }



            Log.d(DEBUG_TAG, "jsonString : " + jsonString );

            try {

                json = new JSONObject(jsonString);
                // A new list for each reply, so the screen shows only rooms from this reply.
                roomList = new ArrayList<HashMap<String, String>>();

                if (json.getString("status").equals("success")) {

                    Log.d(DEBUG_TAG, "SUKSES KESINI" );
                    jlist = json.getJSONArray("msg");
                    // An empty array shows "Fully Booked", and the loop and adapter setup still
                    // run with no rows.
                    if (jlist.length() <1){
                        msg.MessageDialog(CekRoomActivity.this, getResources().
                                getString(R.string.app_name), "Fully Booked");
                    }
                    for (int i = 0; i < jlist.length(); i++) {
                        JSONObject c = jlist.getJSONObject(i);

                        // Every listed field is required; one missing field throws JSONException
                        // and no list is shown.
                        String kodeJenis = c.getString("kode_jenis");
                        String namaJenis = c.getString("nama_jenis");
                        String hargaBefore = c.getString("hargabefore");
                        String disc = c.getString("disc");
                        String hargaAfter = c.getString("hargaafter");
                        String stok = c.getString("stok");
                        String deskripsi = c.getString("deskripsi");
                        String gbrUtama = c.getString("gbr_utama");
                        String kapasitas = c.getString("kapasitas");

                        HashMap<String, String> room = new HashMap<String, String>();
                        room.put("kode_jenis", kodeJenis);
                        room.put("nama_jenis", namaJenis);
                        room.put("hargabefore", hargaBefore);
                        room.put("diskon", disc);
                        room.put("hargaafter", hargaAfter);
                        room.put("stok", stok);
                        room.put("deskripsi", deskripsi);
                        // The server sends a relative image name, and the stored image base URL is
                        // prepended to make the full address.
                        room.put("gbr_utama", sharedpreferences.getString("url_image", "")+gbrUtama);

                        roomList.add(room);

                        // stok must be an integer string for this comparison.
                        if (maxstok > Integer.parseInt(stok))
                        {
                            maxstok = Integer.parseInt(stok);
                        }
                    }
                        // The adapter is bound after the loop even when the array is empty.
                        list = (ListView) findViewById(R.id.list);
                        adapter = new LazyAdapter(CekRoomActivity.this, roomList);
                        list.setAdapter(adapter);
                } else {
                    // Both branches show the server's or the exception's "msg" text under the app
                    // name.
                    if (json.getString("status").equals("exception")) {
                        msg.MessageDialog(CekRoomActivity.this, getResources().
                                getString(R.string.app_name), json.getString("msg"));
                    } else {
                        msg.MessageDialog(CekRoomActivity.this, getResources().
                                getString(R.string.app_name), json.getString("msg"));
                    }
                }

            } catch (JSONException e) {
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());
                msg.MessageDialog(CekRoomActivity.this, getResources().getString(R.string.app_name), "JSONException : " + e.toString());
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                // A NullPointerException while handling the reply is treated as a failed
                // connection and also reveals the retry layer below.
                msg.MessageDialog(CekRoomActivity.this, getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server");
                e.printStackTrace();


                //JIKA KONEKSI KE SERVER GAGAL, TAMPILKAN TOMBOL UNTUK MENCOBA LAGI SECARA MANUAL


                    findViewById(R.id.failurelayer).setVisibility(View.VISIBLE);
                    Button btnulang = (Button) findViewById(R.id.btncobalagi);
                    // The retry button finishes this instance and starts a new one with the same
                    // intent, so onCreate runs again with the same dates and person count and
                    // resends the request.
                    btnulang.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            startActivity(getIntent());
                        }
                    });

            }
        }

    }
}

/*
 * Fetches the hotel's nearby-location categories from a web service when the screen is created and
 * shows each category as a list row holding a horizontally scrolling strip of location thumbnails.
 * onCreate builds the URL from the stored base and starts getrecommendedarea, which posts the
 * stored keyid in the background. On the UI thread it turns a successful, non-empty response into
 * one map per category and hands these to ListLokasiAdapter. That adapter re-parses each row's raw
 * JSON into a HorizontalAdapter, whose thumbnails open LokasiSekitarDetailActivity with the tapped
 * location's fields as extras.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.jalvotra.hotel.util.HorizontalListView;
import com.jalvotra.hotel.util.ImageLoader;
import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LokasiSekitarHotelActivity extends AppCompatActivity {
    private MessageDialog msg;
    private static final String DEBUG_TAG = "RecommendedAreaAct";
    /**
     * Preferences file "BookingSetting": read for "url_service" and "keyid", and written with the
     * cached "recommendedarealist" after a successful fetch.
     */
    SharedPreferences SP;
    private GoogleApiClient client;
    ListLokasiAdapter listadapter;
    /**
     * Replaced with a new list on every response; each map has "nama_kategori" and "listdata", the
     * raw JSON text of one category's location array.
     */
    ArrayList<HashMap<String, String>> locationList;
    /**
     * pg and tv show the loading state: both are hidden on success, while tv gets a status text
     * when the list is empty or the fetch fails.
     */
    ProgressBar pg;
    TextView tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls here and in onPostExecute, which look up views
        // from this layout.
        setContentView(R.layout.activity_lokasi_sekitar_hotel);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Lokasi Sekitar Hotel");

        msg = new MessageDialog();
        SP = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        pg = (ProgressBar) findViewById(R.id.progress1);
        tv = (TextView) findViewById(R.id.txprogress);

        locationList = new ArrayList<HashMap<String, String>>();

        SP.getString("recommendedarealist", "");
        // Plain concatenation of the stored base and the endpoint name, so with no stored base the
        // request goes to the bare endpoint name and ends in the exception path.
        String urlrecommendedarea = SP.getString("url_service", "") + "inhotelgetrecommendedarea";
        Log.d("url_service", urlrecommendedarea);
        // Runs once per onCreate, so a recreated activity fetches the data again.
        new getrecommendedarea().execute(urlrecommendedarea);

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }


    /**
     * Static, so it holds no hidden reference to the outer activity; the activity it is given is
     * used to inflate views and to start the detail screen.
     */
    private static class HorizontalAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        public ImageLoader imageLoader;

        private ArrayList<HashMap<String, String>> data;
        private Activity activity;

        public HorizontalAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
            activity = a;
            data = d;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = new ImageLoader(activity.getApplicationContext());
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates only when no recycled view is passed in; every text, the image and the click
         * listener are set again on each call, so a recycled view never keeps another location's
         * data.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.thumb_lokasi_sekitar_hotel, null);
            HashMap<String, String> lokasi = new HashMap<String, String>();
            lokasi = data.get(position);
            TextView namaLokasi = (TextView) vi.findViewById(R.id.nama_lokasi);
            namaLokasi.setText(lokasi.get("nama_lokasi"));

            TextView alamatLokasi = (TextView) vi.findViewById(R.id.alamat_lokasi);
            alamatLokasi.setText(lokasi.get("alamat_lokasi"));

            TextView jarakLokasi = (TextView) vi.findViewById(R.id.jarak_lokasi);
            jarakLokasi.setText(lokasi.get("jarak_lokasi"));

            ImageView gbrLokasi = (ImageView) vi.findViewById(R.id.gbr_lokasi);
            Log.d("image_lokasi", lokasi.get("gbr_lokasi"));
            // "gbr_lokasi" holds the image address that the loader resolves into the ImageView.
            imageLoader.DisplayImage(lokasi.get("gbr_lokasi"), gbrLokasi);

            // The copy is needed because lokasi is reassigned above and so is not effectively
            // final, which the anonymous listener requires.
            final HashMap<String, String> finalItem = lokasi;
            RelativeLayout thumbLokasi = (RelativeLayout) vi.findViewById(R.id.relthumblokasi);
            thumbLokasi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(activity.getApplicationContext(), LokasiSekitarDetailActivity.class);
                    Bundle extras = new Bundle();
                    // The "x_" keys carry all five fields, including the description, which the
                    // thumbnail itself does not show.
                    extras.putString("x_nama_lokasi", finalItem.get("nama_lokasi"));
                    extras.putString("x_alamat_lokasi", finalItem.get("alamat_lokasi"));
                    extras.putString("x_jarak_lokasi", finalItem.get("jarak_lokasi"));
                    extras.putString("x_gbr_lokasi", finalItem.get("gbr_lokasi"));
                    extras.putString("x_deskripsi_lokasi", finalItem.get("deskripsi_lokasi"));
                    in.putExtras(extras);
                    activity.startActivity(in);
                }
            });
            return vi;
        }
    }

    /**
     * One row per category; each row's thumbnail strip is rebuilt from the row's stored JSON text.
     */
    private static class ListLokasiAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        public ImageLoader imageLoader;

        private ArrayList<HashMap<String, String>> data;
        private ArrayList<HashMap<String, String>> horizontallist;
        private SharedPreferences SPc;
        private Activity activity;
        /**
         * Overwritten on every getView, so it only ever refers to the adapter of the most recently
         * drawn row.
         */
        HorizontalAdapter horizontalAdapter;

        public ListLokasiAdapter(Activity a, ArrayList<HashMap<String, String>> d, SharedPreferences c) {
            activity = a;
            data = d;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = new ImageLoader(activity.getApplicationContext());
            SPc = c;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Parses "listdata" on every call, including when a row scrolls back into view, and gives
         * the row's HorizontalListView a fresh HorizontalAdapter.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.list_lokasi_sekitar_hotel, null);
            HashMap<String, String> kategori = new HashMap<String, String>();
            kategori = data.get(position);

            try {
                // A new list per call gives each strip its own data; reusing the previous list
                // would make rows share items.
                horizontallist = new ArrayList<HashMap<String, String>>();
                JSONArray jitem = new JSONArray(kategori.get("listdata"));

                for (int i = 0; i < jitem.length(); i++) {
                    JSONObject jo = jitem.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();

                    // getString throws JSONException when any element lacks one of these five
                    // keys, which abandons the whole strip; setAdapter is then skipped, so a
                    // recycled row keeps the strip it already had.
                    map.put("nama_lokasi", jo.getString("nama_lokasi"));
                    map.put("alamat_lokasi", jo.getString("alamat_lokasi"));
                    map.put("jarak_lokasi", jo.getString("jarak_lokasi"));
                    map.put("gbr_lokasi", jo.getString("gbr_lokasi"));
                    map.put("deskripsi_lokasi", jo.getString("deskripsi_lokasi"));
                    horizontallist.add(map);

                }
                horizontalAdapter = new HorizontalAdapter(activity, horizontallist);

                HorizontalListView hListView = (HorizontalListView) vi.findViewById(R.id.horizontallistlokasi);
                hListView.setAdapter(horizontalAdapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set outside the try so the category title still appears when the strip fails to
            // parse.
            TextView namaKategori = (TextView) vi.findViewById(R.id.nama_kategori_lokasi);
            namaKategori.setText(kategori.get("nama_kategori"));


            return vi;
        }
    }

    /**
     * Inner, non-static task so it can read SP and update the activity's views; doInBackground
     * does only the network call, and onPostExecute runs on the UI thread.
     */
    private class getrecommendedarea extends AsyncTask<String, String, String> {
        JSONObject json = null;
        JSONArray jlist = null;
        String strResponse = "";
        int count = 0;

        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // keyid is the only parameter sent; it comes from preferences and is empty when
                // nothing is stored.
                nameValuePairs.add(new BasicNameValuePair("keyid", SP.getString("keyid", "")));

                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                // Builds a synthetic failure response with the exception text under "msg", which
                // onPostExecute's exception branch shows.
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }

            return strResponse;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            try {
                Log.d(DEBUG_TAG, "jsonString : " + jsonString);

                // A non-JSON body raises JSONException, handled below; a NullPointerException
                // during parsing is reported as a connection failure.
                json = new JSONObject(jsonString);

                locationList = new ArrayList<HashMap<String, String>>();

                // The status must equal "success" exactly; a missing "status" key throws
                // JSONException.
                if (json.getString("status").equals("success")) {
                    jlist = json.getJSONArray("msg");

                    // An empty array hides the spinner, shows "Tidak ada data" and caches nothing.
                    if (jlist.length() > 0) {
                        SharedPreferences.Editor editor = SP.edit();
                        // Caches the raw array text, overwriting any previous value on each
                        // non-empty success.
                        editor.putString("recommendedarealist", json.getString("msg"));
                        editor.apply();

                        for (int i = 0; i < jlist.length(); i++) {
                            Log.d("perlist", jlist.getString(i));
                            // Every element must itself be a non-empty array, and its first object
                            // names the category; an empty inner array throws and aborts the whole
                            // list. Example: [[{"jenis_lokasi":"Kuliner",...},{...}]] gives one
                            // row titled "Kuliner" with two thumbnails.
                            String nama_kategori = jlist.getJSONArray(i).getJSONObject(0).getString("jenis_lokasi");
                            // The inner array is kept as text; ListLokasiAdapter parses it again
                            // when it draws the row.
                            String listdata = jlist.getString(i);

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("nama_kategori", nama_kategori);
                            map.put("listdata", listdata);

                            locationList.add(map);
                        }

                        listadapter = new ListLokasiAdapter(LokasiSekitarHotelActivity.this, locationList, SP);

                        ListView lvlokasi = (ListView) findViewById(R.id.listviewlokasi);
                        lvlokasi.setAdapter(listadapter);
                        pg.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                    } else {
                        Log.d(DEBUG_TAG, "msg : no data");

                        pg.setVisibility(View.GONE);
                        tv.setText("Tidak ada data");
                    }
                } else if (json.getString("status").equals("exception")) {
                    msg.MessageDialog(LokasiSekitarHotelActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                    pg.setVisibility(View.GONE);
                    tv.setText("Pengambilan data gagal");

                } else {
                    msg.MessageDialog(LokasiSekitarHotelActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                    pg.setVisibility(View.GONE);
                    tv.setText("Pengambilan data gagal");

                }
            } catch (JSONException e) {
                // Shows the parse error text itself in a dialog, then swaps the spinner for a
                // failure message.
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());

                msg.MessageDialog(LokasiSekitarHotelActivity.this, getResources().getString(R.string.app_name), "JSONException : " + e.toString());
                e.printStackTrace();

                pg.setVisibility(View.GONE);
                tv.setText("Pengambilan data gagal");
            } catch (NullPointerException e) {
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());

                msg.MessageDialog(LokasiSekitarHotelActivity.this, getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server\nCek pengaturan koneksi");
                e.printStackTrace();

                pg.setVisibility(View.GONE);
                tv.setText("Tidak bisa terhubung ke Server");
            }
        }
    }
}

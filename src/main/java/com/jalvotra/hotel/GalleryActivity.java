/*
 * Shows a grid of gallery pictures fetched from a web service and opens a full-screen slider when
 * one is tapped. onCreate builds the request URL from the saved "url_service" prefix and starts
 * the getgallery task. That task posts the stored "keyid" in the background, then parses the reply
 * on the main thread. On success the raw "msg" array is saved to the "gallerylist" preference
 * before the grid is filled, because GallerySlideActivity reads its slides from that preference
 * rather than from an extra. Each grid cell passes only its index, which stays valid as long as
 * the cached array and the grid come from the same reply.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class GalleryActivity extends AppCompatActivity {
    MessageDialog msg;
    private static final String DEBUG_TAG = "GalleryActivity";
    SharedPreferences SP;
    /**
     * Rebuilt from scratch on every reply in onPostExecute, with one map per gallery item holding
     * the keys "index", "title" and "gbr_gallery".
     */
    ArrayList<HashMap<String, String>> galleries;
    GalleryAdapter galleryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        SP = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        msg = new MessageDialog();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Gallery");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        String url_gallery = SP.getString("url_service", "");
        // The stored prefix is used as is, so it must already end with whatever separator the
        // service expects; an unset prefix leaves just "getgallery".
        url_gallery = url_gallery + "getgallery";
        new getgallery().execute(url_gallery);
    }

    /**
     * Runs one POST off the main thread and renders the reply on it; the fields hold the parsed
     * reply between the steps.
     */
    private class getgallery extends AsyncTask<String, String, String> {
        JSONObject json = null;
        JSONArray jlist = null;
        String strResponse = "";
        int count = 0;
        @Override
        protected void onPreExecute(){
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("keyid", SP.getString("keyid", "")));
                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including network errors, is turned into the same JSON shape the
                // server uses, with status "exception". JSONObject.quote escapes the message so
                // the string still parses and onPostExecute shows it in a dialog.
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            return strResponse;
        }


        @Override
        protected void onPostExecute(String jsonString) {
            // Both views stay visible until a non-empty list arrives. On an empty list only the
            // bar is hidden and the text changes; on an error both remain.
            ProgressBar pg = (ProgressBar) findViewById(R.id.progress1);
            TextView tv = (TextView) findViewById(R.id.txprogress);
            try {
                Log.d(DEBUG_TAG, "jsonString : " + jsonString);

                json = new JSONObject(jsonString);
                galleries = new ArrayList<HashMap<String,String>>();
                if (json.getString("status").equals("success")) {
                    jlist = json.getJSONArray("msg");

                    // The list is cached only when non-empty, so an empty reply leaves any
                    // previously cached list in place for the slider.
                    if (jlist.length() > 0) {
                        // cached for GallerySlideActivity
                        SharedPreferences.Editor editor = SP.edit();
                        editor.putString("gallerylist", json.getString("msg"));
                        editor.apply();
                        for (int i = 0; i < jlist.length(); i++){
                            JSONObject c = jlist.getJSONObject(i);
                            // Position in the reply array, so the third item gets "2", matching
                            // the page index the slider later opens.
                            final String index = String.valueOf(i);
                            String title = c.getString("title");
                            String gbr_gallery = c.getString("gbr_gallery");

                            HashMap<String,String> gallery = new HashMap<String, String>();

                            gallery.put("index",index);
                            gallery.put("title", title);
                            gallery.put("gbr_gallery", gbr_gallery);
                            galleries.add(gallery);

                        }
                        galleryAdapter = new GalleryAdapter(GalleryActivity.this, galleries);
                        GridView grid_gallery = (GridView) findViewById(R.id.gallerygridview);
                        grid_gallery.setAdapter(galleryAdapter);

                        pg.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                    } else {
                        Log.d(DEBUG_TAG, "msg : no data");
                        Toast.makeText(GalleryActivity.this,"No Data",Toast.LENGTH_SHORT).show();
                        pg.setVisibility(View.GONE);
                        tv.setText("Tidak ada data");
                    }
                } else if (json.getString("status").equals("exception")) {
                    // The exception status and every other non-success status both show the
                    // reply's "msg" text; if "msg" is absent, a JSONException is reported instead.
                    msg.MessageDialog(GalleryActivity.this,getResources().getString(R.string.app_name), json.getString("msg"));
                } else {
                    msg.MessageDialog(GalleryActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                }
            } catch (JSONException e) {
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());
                msg.MessageDialog(GalleryActivity.this, getResources().getString(R.string.app_name), "JSONException : " + e.toString());
                e.printStackTrace();
            } catch (NullPointerException e) {
                // A NullPointerException while handling the reply is reported to the user as a
                // failed connection.
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                msg.MessageDialog(GalleryActivity.this, getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server\nCek pengaturan koneksi");
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so it reaches the activity only through its own field; it binds a title and an image
     * per map and launches the slider when the image is tapped.
     */
    private static class GalleryAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<HashMap<String,String>> data;
        private LayoutInflater inflater = null;
        public ImageLoader imageLoader;

        public GalleryAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
            activity = a;
            data = d;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader=new ImageLoader(activity.getApplicationContext());
        }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the map, so callers wanting the item's data must
            // read the list.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi=convertView;
            // Recycled cells are reused as they are; their title, image and click listener are all
            // reset below, so no stale item data survives a rebind.
            if(convertView==null)
                vi = inflater.inflate(R.layout.list_gallery_item, null);

            TextView galtitle = (TextView) vi.findViewById(R.id.gallerytitle);
            ImageView galimg = (ImageView) vi.findViewById(R.id.galleryimg);
            HashMap<String, String> item = new HashMap<String, String>();
            item = data.get(position);

            galtitle.setText(item.get("title"));
            imageLoader.DisplayImage(item.get("gbr_gallery"), galimg);
            // Captured on each bind so a recycled view's listener opens the position that view
            // currently shows.
            final String pos = String.valueOf(position);
            galimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity.getApplicationContext(), GallerySlideActivity.class);
                    Bundle extras = new Bundle();
                    // Sent as a string; GallerySlideActivity turns it back into a page number with
                    // Integer.parseInt.
                    extras.putString("position", pos);
                    intent.putExtras(extras);

                    activity.startActivity(intent);
                }
            });

            return vi;
        }
    }
}

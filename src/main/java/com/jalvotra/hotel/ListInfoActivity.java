/*
 * Fetches the hotel's info entries from the web service and lists each one as a title with an
 * image. onCreate builds the endpoint from the "url_service" setting in the "BookingSetting"
 * preferences and starts getlistinfo. That task posts the stored "keyid" off the UI thread, then
 * parses the reply on the UI thread. On success it caches the raw "msg" array under "infolist" and
 * binds the rows to ListInfoAdapter. Tapping a row's image opens DetailInfoActivity with the row's
 * index. That index matches the cached array's index, because rows are built in array order.
 */
package com.jalvotra.hotel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotra.hotel.util.ImageLoader;
import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.SlideInfoAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListInfoActivity extends AppCompatActivity {

    /**
     * Dialog helper shared by every error branch of the task, so it must exist before the task
     * finishes.
     */
    MessageDialog msg;
    /**
     * Read for "url_service" and "keyid" and written with "infolist"; the task reaches it through
     * the outer instance.
     */
    SharedPreferences sharedpreferences;

    // Logcat tag
    private static final String DEBUG_TAG = "ListInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_info);

        // Initiate Actionbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("New Info");
        // Shows the up arrow; together with the next call it makes the home icon act as a
        // navigation button.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // get sharedpreferences
        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        msg = new MessageDialog();

        // building URL parameter
        String urlinfo = sharedpreferences.getString("url_service","") + "inhotelgetinfo";

        // The task looks up its progress views with findViewById when it is constructed, so it
        // must be created after setContentView, as here; created earlier, those fields would be
        // null. An AsyncTask runs execute only once, so each load needs a new instance.
        new getlistinfo().execute(urlinfo);
    }

    /**
     * One-shot loader: doInBackground returns the reply text and onPostExecute turns it into list
     * rows or an error dialog.
     */
    private class getlistinfo extends AsyncTask<String, String, String> {

        // parsing progress
        ProgressBar pg = (ProgressBar) findViewById(R.id.progress1);
        /**
         * Both progress views are hidden once rows are bound; on an empty array only the bar is
         * hidden and this text is replaced; on error replies both stay as they were.
         */
        TextView tvprogress = (TextView) findViewById(R.id.txprogress);

        // parsing json
        JSONObject json = null;
        JSONArray jlist = null;
        String strResponse = "";
        int count = 0;

        // info list
        ArrayList<HashMap<String, String>> infoList;
        ListInfoAdapter listadapter;
        ListView listinfo;

        // slider image
        SlideInfoAdapter slideInfoAdapter;
        ViewPager viewPager;
        Timer timer;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {

            // send the parameter to server
            try{
                // Only one pair, "keyid", is sent; the capacity of 2 is just a sizing hint.
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid","")));
                // The reply body is kept in strResponse and handed unchanged to onPostExecute.
                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure is turned into a JSON reply with status "exception", so
                // onPostExecute always gets a string to parse. The text goes in "msg".
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            return strResponse;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            try {
                // debug
                Log.d(DEBUG_TAG, "jsonString : " + jsonString);

                // The reply must be a JSON object whose "status" and "msg" are present; a missing
                // key throws JSONException, which the catch below shows as a dialog.
                json = new JSONObject(jsonString);
                infoList = new ArrayList<>();

                // Three outcomes: "success" builds the list, "exception" (set by doInBackground)
                // and any other status show "msg" in a dialog. On success "msg" must be an array,
                // or getJSONArray throws.
                if (json.getString("status").equals("success")) {

                    // Getting array of info
                    jlist = json.getJSONArray("msg");

                    // An empty array saves nothing, so "infolist" keeps whatever an earlier load
                    // stored.
                    if (jlist.length() > 0) {
                        // save to shared preferences
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        // Stores the whole array as JSON text before the loop, so the cache is
                        // updated even if a later element fails to parse; apply writes it in the
                        // background.
                        editor.putString("infolist", json.getString("msg"));
                        editor.apply();

                        // looping through All data
                        for (int i = 0; i < jlist.length(); i++) {
                            // Each element needs "id_info_inhotel", "nama_info" and "gbr_info";
                            // one missing key throws and abandons the whole list, so no rows are
                            // bound.
                            JSONObject c = jlist.getJSONObject(i);

                            // Storing each json item in variable
                            String id_info_inhotel = c.getString("id_info_inhotel");
                            String nama_info = c.getString("nama_info");
                            String gbr_info = c.getString("gbr_info");

                            // creating new HashMap
                            HashMap<String, String> info = new HashMap<String, String>();

                            info.put("id_info_inhotel", id_info_inhotel);
                            info.put("nama_info", nama_info);
                            info.put("gbr_info", gbr_info);

                            // adding HashList to ArrayList
                            infoList.add(info);
                        }

                        /*
                         * Updating parsed JSON data into ListView
                         */
                        listinfo = (ListView) findViewById(R.id.listviewinfo);

                        // The adapter keeps a reference to infoList, so row i shows jlist element
                        // i.
                        listadapter = new ListInfoAdapter(ListInfoActivity.this,
                                infoList
                        );

                        // set to listview
                        listinfo.setAdapter(listadapter);

                        pg.setVisibility(View.GONE);
                        tvprogress.setVisibility(View.GONE);
                    }
                    else {
                        // Empty result: the bar goes away but the text view stays, now showing the
                        // no-data message.
                        pg.setVisibility(View.GONE);
                        tvprogress.setText("Tidak Ada Data");
                    }
                } else if (json.getString("status").equals("exception")) {

                    // Here "msg" is the quoted exception text built in doInBackground.
                    msg.MessageDialog(ListInfoActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));

                } else {
                    msg.MessageDialog(ListInfoActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                }
            } catch (JSONException e) {
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());
                msg.MessageDialog(ListInfoActivity.this, getResources().getString(R.string.app_name), "JSONException : " + e.toString());
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                // Any NullPointerException during parsing or binding lands here and is shown as a
                // connection-settings message rather than its own text.
                msg.MessageDialog(ListInfoActivity.this, getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server\nCek pengaturan koneksi");
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so it reaches the activity only through the activity field it is given.
     */
    private static class ListInfoAdapter extends BaseAdapter {

        private Activity activity;
        private ArrayList<HashMap<String, String>> data;
        Spinner spkamar;
        private LayoutInflater inflater = null;
        /**
         * One loader per adapter, shared by all rows.
         */
        public ImageLoader imageLoader;

        public ListInfoAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
            activity = a;
            data = d;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = new ImageLoader(activity.getApplicationContext());
        }

        @Override
        public int getCount() {
            // Row count follows the list size; an empty list gives no rows.
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Position serves as both item and id, so a row is identified only by its index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list offers one and inflates a new one only when
            // convertView is null.
            View vi=convertView;
            if(convertView==null)
                vi = inflater.inflate(R.layout.list_info_item, null);

            TextView judulinfo = (TextView)vi.findViewById(R.id.iteminfojudul);
            ImageView gbrinfo = (ImageView)vi.findViewById(R.id.iteminfoimg);

            HashMap<String, String> info = new HashMap<>();
            // The map created on the line above is replaced at once by the list entry for this
            // position.
            info = data.get(position);

            // Setting all values in listview
            judulinfo.setText(info.get("nama_info"));
            // Loads the image named by "gbr_info" into this row's image view.
            imageLoader.DisplayImage(info.get("gbr_info"), gbrinfo);

            // Captured as a string because the detail screen receives it as a string extra under
            // "position_info"; for the third row this is "2".
            final String pos = String.valueOf(position);

            // Set on every bind, so a recycled view sends the current row's position and not that
            // of the row it showed before.
            gbrinfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // putting position
                    Intent intent = new Intent(activity.getApplicationContext(), DetailInfoActivity.class);
                    Bundle dataku = new Bundle();
                    dataku.putString("position_info", pos);
                    intent.putExtras(dataku);
                    activity.startActivity(intent);
                }
            });
            return vi;
        }
    }
}

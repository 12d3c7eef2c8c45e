/*
 * Shows a list of trending events fetched from the booking web service. onCreate builds the
 * service URL from the "url_service" base stored in the "BookingSetting" preferences and starts
 * getinhoteltrendingevent. That task POSTs the saved "keyid" off the main thread, then parses the
 * JSON reply on the main thread. A successful, non-empty "msg" array is copied into eventList as
 * one map per event and bound to ListEventAdapter. Every other outcome hides the progress bar and
 * shows a status caption, usually with a dialog. Tapping a row opens TrendingEventDetailActivity
 * with that event's fields as string extras.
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
import android.widget.TextView;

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

public class TrendingEventListActivity extends AppCompatActivity {

    private static final String DEBUG_TAG = "TrendingEventAct";
    /**
     * Opened in onCreate; the background task reads "keyid" from it and onPostExecute writes the
     * received event array back into it.
     */
    SharedPreferences SP;
    /**
     * tv and pg are the loading caption and indicator; onPostExecute hides pg in every branch and
     * either hides tv or reuses it for a status message.
     */
    TextView tv;
    ProgressBar pg;
    MessageDialog msg;
    /**
     * Rebuilt on each reply before the status is checked, so it stays empty unless the reply was a
     * success with data.
     */
    ArrayList<HashMap<String, String>> eventList;
    ListEventAdapter listadapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trending_event_list);

        // The calls below assume the activity theme supplies an action bar, since
        // getSupportActionBar is used without a null check.
        ActionBar actionBar = getSupportActionBar();
        // Enabling Up / Back navigation
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle("Trending Event");

        // msg, SP, pg and tv must all be set before the task starts, because onPostExecute uses
        // them when the reply arrives.
        msg=new MessageDialog();
        SP=getSharedPreferences("BookingSetting",MODE_PRIVATE);

        pg = (ProgressBar)findViewById(R.id.progress1);
        tv = (TextView)findViewById(R.id.txprogress);

        // The endpoint name is appended directly to the stored base, so the base must already end
        // with its path separator; a missing setting leaves only "inhotelgetevent".
        String url_service=SP.getString("url_service","")+"inhotelgetevent";

        Log.d("url_service",url_service);

        // The URL arrives in doInBackground as args[0].
        new getinhoteltrendingevent().execute(url_service);
    }

    /**
     * doInBackground runs the request on a worker thread, and onPostExecute handles the reply on
     * the UI thread, which is why every view and preference update lives there.
     */
    private class getinhoteltrendingevent extends AsyncTask<String, String, String>
    {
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
                nameValuePairs.add(new BasicNameValuePair("keyid",SP.getString("keyid","")));
                // Whatever the helper returns is handed unchanged to onPostExecute.
                strResponse=MyWebService.callHttpRequestGeneral(args[0],"POST",nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                // Any request failure is wrapped as {"status":"exception","msg":...} so
                // onPostExecute can handle it as JSON.
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }

            return strResponse;
        }
        @Override
        protected void onPostExecute(String jsonString) {
            try
            {
                Log.d(DEBUG_TAG, "jsonString : "+ jsonString);
                // A body that is not valid JSON ends up in the JSONException handler below.
                json = new JSONObject(jsonString);
                eventList = new ArrayList<HashMap<String, String>>();
                // Only the exact status "success" reads "msg" as an array; for every other status,
                // "msg" is shown as dialog text.
                if (json.getString("status").equals("success"))
                {
                    // getJSONArray throws JSONException if "msg" is not an array, and that is
                    // reported like a parse failure.
                    jlist=json.getJSONArray("msg");
                    if(jlist.length()>0)
                    {
                        //Save to SP
                        SharedPreferences.Editor editor = SP.edit();
                        // The raw array text is stored under the "fasilitaslist" key, replacing
                        // any earlier value; apply writes it asynchronously.
                        editor.putString("fasilitaslist", json.getString("msg"));
                        editor.apply();

                        // Every element must carry all six fields, because getString throws on a
                        // missing one. That aborts the loop through the JSONException handler
                        // before the adapter is set, so no partial list is shown.
                        for(int i = 0; i < jlist.length(); i++)
                        {
                            JSONObject c = jlist.getJSONObject(i);
                            String nama_event = c.getString("nama_event");
                            String alamat_event = c.getString("alamat_event");
                            String gbr_event = c.getString("gbr_event");
                            String tgl_mulai_event = c.getString("tgl_mulai_event");
                            String tgl_akhir_event = c.getString("tgl_akhir_event");
                            String deskripsi_event = c.getString("deskripsi_event");

                            HashMap<String, String> event = new HashMap<String, String>();
                            event.put("nama_event",nama_event);
                            event.put("alamat_event",alamat_event);
                            event.put("gbr_event",gbr_event);
                            event.put("tgl_mulai_event",tgl_mulai_event);
                            event.put("tgl_akhir_event",tgl_akhir_event);
                            event.put("deskripsi_event",deskripsi_event);

                            eventList.add(event);
                        }

                        // A new adapter is created for each reply and holds the same eventList
                        // reference.
                        listadapter=new ListEventAdapter(TrendingEventListActivity.this,eventList);
                        ListView lvevent=(ListView)findViewById(R.id.listviewevent);
                        lvevent.setAdapter(listadapter);

                        //Hide Progress/Message
                        pg.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                    }
                    else
                    {
                        // An empty array leaves the list view without an adapter and puts the
                        // no-data caption in tv.
                        Log.d(DEBUG_TAG, "msg : no data");
                        pg.setVisibility(View.GONE);
                        tv.setText("Tidak ada data");
                    }

                }
                else if(json.getString("status").equals("exception"))
                {
                    // The "exception" status is the one built in doInBackground when the request
                    // throws, so its "msg" is the exception text.
                    msg.MessageDialog(TrendingEventListActivity.this,getResources().getString(R.string.app_name),json.getString("msg"));
                    pg.setVisibility(View.GONE);
                    tv.setText("Pengambilan data gagal");
                }
                else
                {
                    // Any other status shows the server's "msg" the same way.
                    msg.MessageDialog(TrendingEventListActivity.this,getResources().getString(R.string.app_name),json.getString("msg"));
                    pg.setVisibility(View.GONE);
                    tv.setText("Pengambilan data gagal");
                }
            }
            catch(JSONException e)
            {
                Log.d(DEBUG_TAG, "JSONException : "+e.toString());
                // The parser's message is shown directly in the dialog.
                msg.MessageDialog(TrendingEventListActivity.this,getResources().getString(R.string.app_name),"JSONException : "+e.toString());
                e.printStackTrace();
                pg.setVisibility(View.GONE);
                tv.setText("Pengambilan data gagal");
            } catch(NullPointerException ne) {
                Log.d(DEBUG_TAG, "NullPointerException : "+ne.toString());
                // This case is reported as a failure to reach the server, with a fixed dialog and
                // caption rather than the exception text.
                msg.MessageDialog(TrendingEventListActivity.this,getResources().getString(R.string.app_name),"Tidak bisa terhubung ke server"+"\n"+"Cek pengaturan koneksi");
                ne.printStackTrace();
                pg.setVisibility(View.GONE);
                tv.setText("Tidak bisa terhubung ke Server");
            }
        }
    }

    /**
     * Maps each eventList entry to one row. getItem and getItemId return the position rather than
     * the map, so a caller needing the event must index data itself.
     */
    private static class ListEventAdapter extends BaseAdapter
    {
        private Activity activity;
        private ArrayList<HashMap<String, String>> data;
        private LayoutInflater inflater=null;
        public ImageLoader imageLoader;

        public ListEventAdapter(Activity act, ArrayList<HashMap<String, String>> items) {
            activity = act;
            data=items;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader=new ImageLoader(activity.getApplicationContext());
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View vi=convertView;
            // A recycled row is reused when the list supplies one. Its text, image and click
            // listener are all reassigned below, so nothing from the row's previous event remains.
            if(convertView==null)
                vi = inflater.inflate(R.layout.list_event_hotel, null);
            HashMap<String, String> item = new HashMap<String, String>();
            item = data.get(position);
            // Setting all values in listview
            TextView namaEvent = (TextView)vi.findViewById(R.id.list_event_nama);
            namaEvent.setText(item.get("nama_event"));

            TextView alamatEvent = (TextView)vi.findViewById(R.id.list_event_alamat);
            alamatEvent.setText(item.get("alamat_event"));

            ImageView imgEvent = (ImageView)vi.findViewById(R.id.list_event_img);
            // Each row's "gbr_event" value goes to the adapter's single ImageLoader, which is
            // built on the application context.
            imageLoader.DisplayImage(item.get("gbr_event"), imgEvent);

            // Captured for the click listener, so each row opens the event it currently shows.
            HashMap<String, String> finalItem = item;
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each extra key is the field name with an "x_" prefix, and all six fields are
                    // sent.
                    Intent in=new Intent(activity.getApplicationContext(), TrendingEventDetailActivity.class);
                    Bundle extras=new Bundle();
                    extras.putString("x_nama_event", finalItem.get("nama_event"));
                    extras.putString("x_tgl_mulai_event", finalItem.get("tgl_mulai_event"));
                    extras.putString("x_tgl_akhir_event", finalItem.get("tgl_akhir_event"));
                    extras.putString("x_alamat_event", finalItem.get("alamat_event"));
                    extras.putString("x_gbr_event", finalItem.get("gbr_event"));
                    extras.putString("x_deskripsi_event", finalItem.get("deskripsi_event"));

                    in.putExtras(extras);
                    activity.startActivity(in);
                }
            });

            return vi;
        }
    }
}

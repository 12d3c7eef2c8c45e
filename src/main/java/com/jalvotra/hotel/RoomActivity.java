/*
 * Shows a list of rooms, meeting rooms or restaurant entries, chosen by the "kategori" extra the
 * activity is started with. For "slideall" it parses a JSON array already stored in the
 * "BookingSetting" preferences on the UI thread. For every other category it posts the stored
 * "keyid" to the stored service base URL plus a category path on a background task, then parses
 * the reply on the UI thread. Both paths turn each array element into a string map, prefix the
 * image file name with the stored image base URL, and hand the list to ListRoomAdapter, which
 * binds rows and starts the detail or booking screen on taps. The progress bar and status text are
 * hidden once rows are shown, or replaced by a message when there is no data or parsing fails.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvotra.hotel.util.ImageLoader;
import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomActivity extends AppCompatActivity {

    /**
     * Replaced by a new list on every load; the adapter is given this same list object and reads
     * rows from it by position.
     */
    ArrayList<HashMap<String, String>> roomList;
    ListRoomAdapter listRoomAdapter;
    private static final String DEBUG_TAG = "RoomActivity";
    MessageDialog msg;
    /**
     * Opened in onCreate before the category switch, so both loading paths can read "url_service",
     * "url_image", "keyid" and "productlist" from it.
     */
    SharedPreferences SP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The activity needs a "kategori" extra: a null string in the switch below throws a
        // NullPointerException.
        String kategori = bundle.getString("kategori");

        msg = new MessageDialog();
        SP = getSharedPreferences("BookingSetting", MODE_PRIVATE);

        // Example: "meeting" sets the title "Meeting Room" and requests the "getroom/meeting"
        // path. Any unrecognised value falls to the default and loads "getroom/room". "slideall"
        // keeps the layout's own title.
        switch (kategori){
            case "slideall":
                displayall();
                break;
            case "meeting":
                //set action bar title
                actionBar.setTitle("Meeting Room");
                // The stored base is used as a plain prefix with nothing inserted, so its trailing
                // separator decides the final path. When "url_service" is not stored, the result
                // is just the relative "getroom/meeting".
                String urlroom  = SP.getString("url_service","")+"getroom/meeting";
                // An AsyncTask instance runs only once, so each load creates a new one.
                new getlistroom().execute(urlroom);
                break;
            case "fnb":
                //set action bar title
                actionBar.setTitle("Restaurant");
                String urlfnb = SP.getString("url_service","")+"getroom/fnb";
                new getlistroom().execute(urlfnb);
                break;
            default:
                //set action bar title
                actionBar.setTitle("Rooms");
                String urldefault = SP.getString("url_service","")+"getroom/room";
                new getlistroom().execute(urldefault);
        }


    }

    /**
     * Fills the list from the array cached under "productlist", without a network call. With
     * nothing stored, the empty string fails to parse as an array and the catch branch shows the
     * failure text.
     */
    private void displayall() {
        ProgressBar pg = (ProgressBar)this.findViewById(R.id.progress1);
        TextView tv = (TextView)this.findViewById(R.id.txprogress);
        try {
            String jsonString = SP.getString("productlist","");
            JSONArray jlist = new JSONArray(jsonString);
            roomList = new ArrayList<HashMap<String, String>>();
            // An empty array hides only the progress bar and leaves the status text visible with
            // the "no data" message.
            if(jlist.length() > 0){
                SharedPreferences.Editor editor = SP.edit();
                editor.apply();

                // Each element must have all seven keys; getString throws on the first one missing,
                // and then the whole list is dropped, not just that row.
                for (int i = 0; i< jlist.length(); i++){
                    JSONObject c = jlist.getJSONObject(i);

                    // Storing each json item in variable
                    String index = String.valueOf(i);
                    String kode_jenis = c.getString("kode_jenis");
                    String nama_jenis = c.getString("nama_jenis");
                    String gbr_utama = c.getString("gbr_utama");
                    String deskripsi = c.getString("deskripsi_jenis");
                    String today_disc = c.getString("today_disc");
                    String today_after = c.getString("today_after");

                    // creating new HashMap
                    HashMap<String, String> room = new HashMap<String, String>();
                    // adding each child node to HashMap key => value
                    room.put("index", index);
                    room.put("kode_jenis", kode_jenis);
                    room.put("nama_jenis", nama_jenis);
                    room.put("deskripsi", deskripsi);
                    room.put("today_disc", today_disc);
                    room.put("today_after", today_after);
                    room.put("tersedia", c.getString("tersedia"));
                    // Stores a full image URL, built as the "url_image" base followed by the file
                    // name from the JSON.
                    room.put("gbr_utama", SP.getString("url_image","") + gbr_utama);
                    Log.d("RoomActivity","ROOOOMMM :" + gbr_utama);
                    // adding HashList to ArrayList
                    roomList.add(room);
                }

                // A new adapter is built on each load with this activity, which it uses to inflate
                // rows and start screens.
                listRoomAdapter = new ListRoomAdapter(this, roomList);
                ListView lvroom = (ListView)findViewById(R.id.listviewroom);
                lvroom.setAdapter(listRoomAdapter);
                // Both indicators are hidden only when at least one row exists.
                pg.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
            }
            else {
                Log.d("RoomActivity","msg : no data");
                pg.setVisibility(View.GONE);
                tv.setText("Tidak ada data");
            }
        } catch (JSONException e) {
            Log.d("RoomActivity","JSONException : "+e.toString());
            // The dialog shows the raw exception text, followed by the status text below it.
            msg.MessageDialog(this,getResources().getString(R.string.app_name),"JSONException : "+e.toString());
            e.printStackTrace();
            pg.setVisibility(View.GONE);
            tv.setText("Pengambilan data gagal");
        }
    }


    /**
     * Static so it holds no hidden reference to the activity; the activity is passed in.
     */
    private static class ListRoomAdapter extends BaseAdapter{
        /**
         * The activity that inflates rows and launches the detail and booking screens.
         */
        private Activity activity;
        /**
         * The same list the activity built; getCount and getView index into it by position.
         */
        private ArrayList<HashMap<String,String>> data;
        private LayoutInflater inflater = null;
        public ImageLoader imageLoader;

        public ListRoomAdapter(Activity a, ArrayList<HashMap<String,String>> d){
            activity = a;
            data=d;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One loader per adapter, created from the application context and shared by every
            // row.
            imageLoader = new ImageLoader(activity.getApplicationContext());
        }

        public int getCount(){
            return data.size();
        }

        public Object getItem(int position){
            return position;
        }

        public long getItemId(int position){
            return position;
        }

        /**
         * Reuses convertView when the ListView passes one and inflates list_room_item otherwise.
         * Every visibility and listener is set again on each call, so a recycled row never keeps
         * the previous row's badge, button or tap target.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View vi = convertView;
            if (convertView == null){
                vi = inflater.inflate(R.layout.list_room_item,null);
            }

            HashMap<String, String> item = new HashMap<>();
            item = data.get(position);

            TextView roomname = (TextView)vi.findViewById(R.id.itemroomname);
            ImageView roomimg = (ImageView)vi.findViewById(R.id.itemroomimg);
            TextView textdiskon = (TextView)vi.findViewById(R.id.textdiskon);
            TextView textprice = (TextView)vi.findViewById(R.id.textprice);
            final Button booknow = (Button)vi.findViewById(R.id.btnbooknow);

            // "today_after" must parse as an int, and Integer.parseInt throws on text such as ""
            // or "150000.5". Example: "1500000" becomes "Rp. 1,500,000", with the grouping
            // separator taken from the default locale.
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            String strprice = "Rp. " + formatter.format(Integer.parseInt(item.get("today_after")));
            textprice.setText(strprice);
            // Only the exact text "0" hides the badge. Example: "15" shows "SAVE", then a line
            // break and "15%".
            if (!item.get("today_disc").equals("0")){
                String strdisc = "SAVE \n " + item.get("today_disc")+"%";
                textdiskon.setText(strdisc);
                textdiskon.setVisibility(View.VISIBLE);
            }
            else {textdiskon.setVisibility(View.GONE);}
            // Rows the server marks unavailable ("tersedia" "0") hide the book button.
            if (item.get("tersedia")==null||item.get("tersedia").equals("0")) {
                booknow.setVisibility(View.GONE);
            } else {booknow.setVisibility(View.VISIBLE);}
            roomname.setText(item.get("nama_jenis"));
            imageLoader.DisplayImage(item.get("gbr_utama"), roomimg);
            final String str_position = String.valueOf(position);
            // A final copy so the listeners capture this row's map. Because the listeners are
            // replaced on each bind, a recycled view opens the item it currently shows.
            final HashMap<String, String> finalItem = item;
            roomimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image opens DetailKamarActivity with the code, name, full image
                    // URL, description and discount as string extras.
                    Intent intent = new Intent(activity.getApplicationContext(), DetailKamarActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("VAR_KODE_JENIS", finalItem.get("kode_jenis"));
                    extras.putString("VAR_NAMA_JENIS", finalItem.get("nama_jenis"));
                    extras.putString("VAR_GBR_UTAMA", finalItem.get("gbr_utama"));
                    extras.putString("VAR_DESKRIPSI", finalItem.get("deskripsi"));
                    extras.putString("VAR_DISC",finalItem.get("today_disc"));
                    intent.putExtras(extras);
                    activity.startActivity(intent);
                }
            });

            booknow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping "book now" opens DataPemesanActivity for this room type, with the
                    // room count fixed at "1".
                    Intent in = new Intent(activity.getApplicationContext(), DataPemesanActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("VAR_KODE_JENIS", finalItem.get("kode_jenis"));
                    bundle.putString("VAR_NAMA_JENIS", finalItem.get("nama_jenis"));
                    bundle.putString("VAR_JML_ROOM", "1");
                    in.putExtras(bundle);
                    activity.startActivity(in);
                }
            });

            return vi;
        }

    }

    /**
     * Async task that fetches the room list from the given URL
     */
    private class getlistroom extends AsyncTask<String, String, String>{

        /**
         * Parse state for a single run; it is safe as fields only because each task instance
         * executes once.
         */
        JSONObject json = null;
        JSONArray jlist = null;
        String strResponse = "";
        int count = 0;


        protected void onPreExecute(){
        }
        protected String doInBackground(String... args){
            try {
                //Initialized NameValuePair
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Posts the stored "keyid", or an empty string when none is stored.
                nameValuePairs.add(new BasicNameValuePair("keyid",SP.getString("keyid", "")));
                //GET JSON DATA FROM URL
                strResponse= MyWebService.callHttpRequestGeneral(args[0],"POST",nameValuePairs);
            } catch (Exception e){
                e.printStackTrace();
                // JSONObject.quote escapes the exception text, so the built string stays valid JSON.
                strResponse =  "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            // onPostExecute receives either the server body or the {"status":"exception"} object
            // built above.
            return strResponse;
        }

        protected void onPostExecute(String jsonString){
            ProgressBar pg = (ProgressBar)findViewById(R.id.progress1);
            TextView tv = (TextView)findViewById(R.id.txprogress);

            try {
                Log.d(DEBUG_TAG, "jsonString : "+jsonString);
                // The reply must be a JSON object with a "status" field; a missing field throws a
                // JSONException and goes to the catch below.
                json = new JSONObject(jsonString);
                roomList = new ArrayList<HashMap<String, String>>();
                //check status
                if (json.getString("status").equals("success")){
                    // On success "msg" must be an array; if it holds a string, getJSONArray throws
                    // a JSONException.
                    jlist = json.getJSONArray("msg"); //ambil list kamar dari json properti msg

                    if(jlist.length() > 0){
                        //set roomlist to shared preferences
                        SharedPreferences.Editor editor = SP.edit();
                        // The raw array is cached under "roomlist", a different key from the
                        // "productlist" that displayall reads.
                        editor.putString("roomlist", json.getString("msg"));
                        // apply writes to storage asynchronously and does not block the UI thread.
                        editor.apply();

                        for (int i = 0; i< jlist.length(); i++){
                            JSONObject c = jlist.getJSONObject(i);

                            // Storing each json item in variable
                            String index = String.valueOf(i);
                            String kode_jenis = c.getString("kode_jenis");
                            String nama_jenis = c.getString("nama_jenis");
                            String gbr_utama = c.getString("gbr_utama");
                            String deskripsi = c.getString("deskripsi_jenis");
                            String today_disc = c.getString("today_disc");
                            String today_after = c.getString("today_after");

                            // creating new HashMap
                            HashMap<String, String> room = new HashMap<String, String>();
                            // adding each child node to HashMap key => value
                            room.put("index", index);
                            room.put("kode_jenis", kode_jenis);
                            room.put("nama_jenis", nama_jenis);
                            room.put("deskripsi", deskripsi);
                            room.put("today_disc", today_disc);
                            room.put("today_after", today_after);
                            room.put("tersedia", c.getString("tersedia"));
                            room.put("gbr_utama", SP.getString("url_image","") + gbr_utama);
                            Log.d(DEBUG_TAG,"ROOOOMMM :" + gbr_utama);
                            // adding HashList to ArrayList
                            roomList.add(room);
                        }

                        // RoomActivity.this is needed because the adapter takes the outer
                        // activity, not the task.
                        listRoomAdapter = new ListRoomAdapter(RoomActivity.this, roomList);
                        ListView lvroom = (ListView)findViewById(R.id.listviewroom);
                        lvroom.setAdapter(listRoomAdapter);
                        pg.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                    }
                    else {
                        Log.d(DEBUG_TAG,"msg : no data");
                        pg.setVisibility(View.GONE);
                        tv.setText("Tidak ada data");
                    }
                }

                else if (json.getString("status").equals("exception")){
                    msg.MessageDialog(RoomActivity.this,getResources().getString(R.string.app_name),json.getString("msg"));
                    pg.setVisibility(View.GONE);
                    tv.setText("Pengambilan data gagal");
                }
                else {
                    msg.MessageDialog(RoomActivity.this,getResources().getString(R.string.app_name),json.getString("msg"));
                    pg.setVisibility(View.GONE);
                    tv.setText("Pengambilan data gagal");
                }
            }

            catch (JSONException e){
                Log.d(DEBUG_TAG,"JSONException : "+e.toString());
                msg.MessageDialog(RoomActivity.this,getResources().getString(R.string.app_name),"JSONException : "+e.toString());
                e.printStackTrace();
                pg.setVisibility(View.GONE);
                tv.setText("Pengambilan data gagal");
            }

            catch (NullPointerException e){
                Log.d(DEBUG_TAG,"NullPointerException : "+e.toString());
                msg.MessageDialog(RoomActivity.this,getResources().getString(R.string.app_name),"Tidak bisa terhubung ke server\nCek pengaturan koneksi");
                e.printStackTrace();
                pg.setVisibility(View.GONE);
                tv.setText("Tidak bisa terhubung ke Server");
            }
        }
    }/* END ASYNCTASK getlistroom */

}

/*
 * Shows guest comments fetched from a web service in a list with pull-to-refresh. Opening the
 * screen and each swipe start a getlistcomment task, which POSTs the stored keyid with limit 10
 * and offset 0 to the "url_service" preference plus "getcomment". On the UI thread, the task
 * parses the JSON reply, caches the raw "msg" array in preferences and builds a ListCommentAdapter
 * with one map per comment. Scroll changes, listened to only between onStart and onStop, allow the
 * swipe gesture only while the first row is showing.
 */
package com.jalvotra.hotel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

public class CommentActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        ViewTreeObserver.OnScrollChangedListener   {

    private static final String DEBUG_TAG = "RoomActivity";
    SwipeRefreshLayout swipeRefreshLayout;
    MessageDialog msg;
    SharedPreferences SP;
    ListView listcomment;
    ListCommentAdapter listCommentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Guest Comment");

        msg = new MessageDialog();
        // The "BookingSetting" preferences supply url_service and keyid, and receive the cached
        // commentlist written after a successful fetch.
        SP = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        listcomment = (ListView) findViewById(R.id.listviewcomment);


        // With no url_service stored, the default "" leaves the URL as just "getcomment".
        String url_service = SP.getString("url_service", "") + "getcomment";
        new getlistcomment().execute(url_service);


        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posting defers the spinner and fetch until the layout's message queue runs this, after
        // onCreate has returned.
        swipeRefreshLayout.post(new Runnable() {

            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                fetchComment();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();

    }

    @Override
    public void onRefresh() {
        fetchComment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the listener is attached only while the activity
        // is visible.
        listcomment.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        listcomment.getViewTreeObserver().removeOnScrollChangedListener(this);
    }

    @Override
    public void onScrollChanged() {
        // With row 0 visible the swipe refreshes; once the list is scrolled so row 3 is first, the
        // gesture is disabled and a downward drag scrolls the list instead.
        if (listcomment.getFirstVisiblePosition() == 0)
            swipeRefreshLayout.setEnabled(true);
        else
            swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.comment_right, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the add-comment screen in place of this one.

        if (item.getItemId() == R.id.btn_add_comment) {
            // Finishing first takes this list off the back stack, so it is rebuilt, and fetches
            // again, when next opened.
            finish();
            Intent in = new Intent(this, CommentAddActivity.class);
            startActivity(in);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An AsyncTask instance can run only once, so each refresh creates a new task; the spinner it
     * turns on is turned off in onPostExecute.
     */
    private void fetchComment() {

        swipeRefreshLayout.setRefreshing(true);
        String url_service = SP.getString("url_service", "") + "getcomment";
        new getlistcomment().execute(url_service);

    }

    /**
     * Fetches on a background thread and binds on the UI thread; its fields live per task, and the
     * progress views are looked up when the task is constructed from the activity.
     */
    private class getlistcomment extends AsyncTask<String, String, String>
    {
        JSONObject json = null;
        JSONArray jlist = null;
        String strResponse = "";

        int count = 0;
        ArrayList<HashMap<String, String>> commentList;
        ListCommentAdapter listadapter;
        ProgressBar pg = (ProgressBar) findViewById(R.id.progress1);
        TextView tvprogress = (TextView) findViewById(R.id.txprogress);

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {

            try
            {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // keyid defaults to "" when absent, and the request is still sent.
                nameValuePairs.add(new BasicNameValuePair("keyid", SP.getString("keyid", "")));
                // Limit and offset are fixed, so every fetch returns at most the first ten
                // comments and refreshing never pages further.
                nameValuePairs.add(new BasicNameValuePair("limit", "10"));
                nameValuePairs.add(new BasicNameValuePair("offset", "0"));
                strResponse = MyWebService.callHttpRequestGeneral(
                        args[0], "POST", nameValuePairs);

            }
            catch (Exception e)
            {
                e.printStackTrace();
                // An exception is turned into JSON with status "exception" so onPostExecute takes
                // a single parse path; the exception text goes under "msg".
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }

            return strResponse;
        }

        @Override
        protected void onPostExecute(String jsonString)
        {
            // Cleared before parsing so the spinner stops even when parsing throws below.
            swipeRefreshLayout.setRefreshing(false);

            try
            {
                Log.d("ListPromo", "jsonString : " + jsonString);
                json = new JSONObject(jsonString);
                commentList = new ArrayList<HashMap<String, String>>();

                // "success" shows the list, "exception" comes from doInBackground's catch, and any
                // other status is shown as the server's msg in the same kind of dialog.
                if (json.getString("status").equals("success"))
                {
                    // If msg is not an array here, getJSONArray throws JSONException, which is
                    // reported by the catch below.
                    jlist = json.getJSONArray("msg");

                    if(jlist.length() > 0) {


                            // The raw array is cached before the items are read, so if an item
                            // lacks one of the four keys, getString throws after the cache is
                            // already written and the displayed list is left unchanged.
                            SharedPreferences.Editor editor = SP.edit();
                            editor.putString("commentlist", json.getString("msg"));
                            editor.apply();
                            for (int i = 0; i < jlist.length(); i++) {
                                JSONObject c = jlist.getJSONObject(i);

                                // Storing each json item in variable
                                String nama = c.getString("nama_member");
                                String tgl = c.getString("tgl_komentar");
                                String isi = c.getString("isi_komentar");
                                String foto = c.getString("foto_member");

                                HashMap<String, String> comment = new HashMap<String, String>();
                                comment.put("nama_member", nama);
                                comment.put("tgl_komentar", tgl);
                                comment.put("isi_komentar", isi);
                                comment.put("foto_member", foto);
                                commentList.add(comment);
                            }
                             // A new adapter replaces the old one, so the list shows only this
                             // fetch's rows, up to ten.
                             listadapter = new ListCommentAdapter(CommentActivity.this, commentList);
                             listcomment.setAdapter(listadapter);

                            pg.setVisibility(View.GONE);
                            tvprogress.setVisibility(View.GONE);
                        }
                    else
                    {
                        // An empty array sets no adapter, so rows from an earlier fetch stay on
                        // screen while the status text changes.
                        pg.setVisibility(View.GONE);
                        tvprogress.setText("Tidak Ada Data");
                    }
                }
                else if (json.getString("status").equals("exception"))
                {
                    msg.MessageDialog(CommentActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                }
                else {
                    msg.MessageDialog(CommentActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                }
            }
            catch (JSONException e)
            {
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());
                msg.MessageDialog(CommentActivity.this, getResources().getString(R.string.app_name), "JSONException : " + e.toString());
                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                // Any NullPointerException raised while handling the reply is reported as a
                // connection problem rather than with its own text.
                msg.MessageDialog(CommentActivity.this, getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server\nCek pengaturan koneksi");
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so it reaches the activity only through the reference passed in; the list it
     * receives is stored as given, not copied.
     */
    private static class ListCommentAdapter extends BaseAdapter
    {
        private Activity activity;
        private ArrayList<HashMap<String, String>> data;
        private LayoutInflater inflater=null;
        public ImageLoader imageLoader;

        public ListCommentAdapter(Activity a, ArrayList<HashMap<String, String>> items)
        {
            activity = a;
            data=items;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The image loader is built with the application context rather than the activity.
            imageLoader=new ImageLoader(activity.getApplicationContext());
        }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the comment map; rows are read through data
            // directly in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            // Recycled rows are reused and only new ones are inflated, always from the same
            // layout, so the four child lookups below find their views either way.
            if(convertView == null) vi = inflater.inflate(R.layout.list_comment_item, null);
            TextView namamember = (TextView) vi.findViewById(R.id.namamember);
            TextView tglcomment = (TextView) vi.findViewById(R.id.tglcomment);
            TextView isicomment = (TextView) vi.findViewById(R.id.isicomment);
            ImageView foto =(ImageView) vi.findViewById(R.id.fotomember);

            HashMap<String, String> comment = new HashMap<String, String>();
            comment = data.get(position);

            namamember.setText(comment.get("nama_member"));
            // Keeps the first 17 characters, so a 19-character value loses its last two; every
            // tgl_komentar must be at least 17 characters long, or substring throws
            // StringIndexOutOfBoundsException.
            tglcomment.setText(comment.get("tgl_komentar").substring(0,17));
            isicomment.setText(comment.get("isi_komentar"));


            // An empty photo value leaves the row without a picture.
            imageLoader.DisplayImage(comment.get("foto_member"), foto);

            final String useridmem = String.valueOf(position);

            return vi;
        }
    }

}

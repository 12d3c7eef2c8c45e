/*
 * Loads the hotel's emergency contacts from the web service and shows them as a list that opens
 * the phone dialer when tapped. onCreate reads the service base URL and key id from the
 * "BookingSetting" preferences and starts getinhotelemergencycontact. Its background step posts
 * the key id. Its UI-thread step parses the JSON reply, builds kontakList and hands it to
 * ListKontakAdapter. The progress bar and its text stay visible until the reply is handled; every
 * outcome hides the bar, and only a non-empty success also hides the text.
 */
package com.jalvotra.hotel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

public class EmergencyContactActivity extends AppCompatActivity {
	private static final String DEBUG_TAG = "EmgContactHotelAct";

	MessageDialog msg;
	/**
	 * Shared by onCreate and the task: it supplies url_service for the request and keyid for its
	 * body.
	 */
	SharedPreferences SP;

	ProgressBar pg;
	TextView tv;

	/**
	 * Rebuilt on each reply, with one map per contact under the keys nama_kontak and no_kontak;
	 * ListKontakAdapter reads it by position.
	 */
	ArrayList<HashMap<String, String>> kontakList;
	ListKontakAdapter listadapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emergency_contact);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("Emergency Contact");

		msg = new MessageDialog();
		SP = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

		pg = (ProgressBar) findViewById(R.id.progress1);
		tv = (TextView) findViewById(R.id.txprogress);

		// The endpoint name is appended directly to the stored base, so the stored base must end
		// with its own separator.
		String url_service = SP.getString("url_service", "") + "inhotelgetkontak";
		Log.d("url_service", url_service);
		// Started last so that msg, SP, pg and tv are all assigned before the task's callbacks
		// read them.
		new getinhotelemergencycontact().execute(url_service);
	}

	/**
	 * Not static, so its callbacks can use the activity's fields and findViewById; as with any
	 * AsyncTask, doInBackground runs off the UI thread and onPostExecute runs on it.
	 */
	private class getinhotelemergencycontact extends AsyncTask<String, String, String> {
		JSONObject json = null;
		JSONArray jlist = null;
		String strResponse = "";
		int count = 0;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				// Building Parameters
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// The only parameter posted is keyid, taken from the same preferences as the URL.
				nameValuePairs.add(new BasicNameValuePair("keyid", SP.getString("keyid", "")));

				// getting JSON string from URL
				strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
				// Errors are wrapped as JSON with status "exception" so onPostExecute takes a
				// single parsing path; the text goes under "msg".
				strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
			}
			// Returns either the server body or the exception JSON built above, so onPostExecute
			// always receives a string to parse.
			return strResponse;
		}

		@Override
		protected void onPostExecute(String jsonString) {
			try {
				Log.d(DEBUG_TAG, "jsonString : " + jsonString);
				// A reply that is not a JSON object, or one without "status", throws JSONException
				// and ends in the catch below.
				json = new JSONObject(jsonString);
				// Created before the status check, so the field is a fresh list even when no
				// contacts arrive.
				kontakList = new ArrayList<HashMap<String, String>>();
				// Only "success" fills the list; every other status shows the server's "msg" in a
				// dialog and replaces the progress bar with a failure text.
				if (json.getString("status").equals("success")) {
					jlist = json.getJSONArray("msg");
					// An empty array sets no adapter and replaces the progress text with a no-data
					// message.
					if (jlist.length()>0){
						SharedPreferences.Editor editor = SP.edit();
						editor.putString("fasilitaslist", json.getString("msg"));
						editor.apply();

						for (int i = 0; i < jlist.length(); i++) {
							// getString throws JSONException if either field is missing, which
							// aborts the whole list, not just this entry, because the adapter is
							// only set after the loop.
							JSONObject c = jlist.getJSONObject(i);
							// Storing each json item in variable
							String nama_kontak = c.getString("nama_kontak");
							String no_kontak = c.getString("no_kontak");

							HashMap<String, String> kontak = new HashMap<String, String>();
							kontak.put("nama_kontak", nama_kontak);
							kontak.put("no_kontak", no_kontak);
							kontakList.add(kontak);
						}
						// The adapter keeps this same list object and reads rows from it by
						// position.
						listadapter = new ListKontakAdapter(EmergencyContactActivity.this, kontakList);
						ListView lvkontak = (ListView) findViewById(R.id.listviewkontak);
						lvkontak.setAdapter(listadapter);
						pg.setVisibility(View.GONE);
						tv.setVisibility(View.GONE);
					}else {
						Log.d(DEBUG_TAG, "msg : no data");
						pg.setVisibility(View.GONE);
						tv.setText("Tidak ada data");
					}
				} else if (json.getString("status").equals("exception")) {
					// The exception branch and the general failure branch act the same way: they
					// show the reply's msg in a dialog and a failure text in place of the progress
					// bar.
					msg.MessageDialog(EmergencyContactActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
					pg.setVisibility(View.GONE);
					tv.setText("Pengambilan data gagal");
				} else {
					msg.MessageDialog(EmergencyContactActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
					pg.setVisibility(View.GONE);
					tv.setText("Pengambilan data gagal");
				}
			} catch (JSONException e) {
				// Reached when the reply is not JSON, lacks status or msg, or msg is not an array
				// on success; the dialog shows the parser's message.
				Log.d(DEBUG_TAG, "JSONException : " + e.toString());
				msg.MessageDialog(EmergencyContactActivity.this, getResources().getString(R.string.app_name), "JSONException : " + e.toString());
				e.printStackTrace();
				pg.setVisibility(View.GONE);
				tv.setText("Pengambilan data gagal");
			} catch (NullPointerException e) {
				// A NullPointerException while handling the reply is reported to the user as a
				// failure to reach the server.
				Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
				msg.MessageDialog(EmergencyContactActivity.this, getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server\nCek pengaturan koneksi");
				e.printStackTrace();
				pg.setVisibility(View.GONE);
				tv.setText("Tidak bisa terhubung ke Server");
			}
		}
	}


	/**
	 * Static, so it keeps its own Activity reference for inflating rows and starting the dialer;
	 * it only reads data by position and never changes it.
	 */
	private static class ListKontakAdapter extends BaseAdapter {
		private Activity activity;
		private ArrayList<HashMap<String, String>> data;
		private LayoutInflater inflater = null;
		public ImageLoader imageLoader;

		public ListKontakAdapter (Activity inactivity, ArrayList<HashMap<String, String>> indata) {
			activity = inactivity;
			data = indata;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(activity.getApplicationContext());
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the row's map.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// A row is inflated only when the ListView offers no recycled one. A reused row keeps
			// its old contents, so every text, icon and listener below is set again on each call.
			if (convertView==null){
				vi = inflater.inflate(R.layout.list_kontak_hotel, null);
			}

			HashMap<String, String> item = new HashMap<String, String>();
			item = data.get(position);

			TextView namaKontak = (TextView) vi.findViewById(R.id.list_kontak_nama);
			namaKontak.setText(item.get("nama_kontak"));

			TextView noKontak = (TextView) vi.findViewById(R.id.list_kontak_no);
			noKontak.setText(item.get("no_kontak"));

			ImageView imageView = (ImageView) vi.findViewById(R.id.icon);
			// Only this first test is case-sensitive; the others compare lowercased names. For
			// example, "Security" lowercases to "security" and gets the polisi icon. "hotel" fails
			// this test but reaches the final else, which also uses the hotel icon.
			if(item.get("nama_kontak").equals("Hotel"))
			{
				imageView.setImageResource(R.drawable.hotel);
			}
			else if (item.get("nama_kontak").toLowerCase().equals("polisi") || (item.get("nama_kontak").toLowerCase().equals("security")))
			{
				imageView.setImageResource(R.drawable.polisi);
			}

			else if (item.get("nama_kontak").toLowerCase().equals("pemadam kebakaran"))
			{
				imageView.setImageResource(R.drawable.pemadam);
			}
			else if (item.get("nama_kontak").toLowerCase().equals("rumah sakit"))
			{
				imageView.setImageResource(R.drawable.rumahsakit);
			}
			else if ((item.get("nama_kontak").toLowerCase().equals("ambulance") || (item.get("nama_kontak").toLowerCase().equals("ambulan"))))
			{
				imageView.setImageResource(R.drawable.ambulace);
			}
			else if (item.get("nama_kontak").toLowerCase().equals("pmi bandung") || (item.get("nama_kontak").toLowerCase().equals("pmi")))
			{
				imageView.setImageResource(R.drawable.pmi);
			}
			else if (item.get("nama_kontak").toLowerCase().equals("pdam bandung") || (item.get("nama_kontak").toLowerCase().equals("pdam")))
			{
				imageView.setImageResource(R.drawable.pdam);
			}
			else if (item.get("nama_kontak").toLowerCase().equals("pln bandung") || (item.get("nama_kontak").toLowerCase().equals("pln")))
			{
				imageView.setImageResource(R.drawable.pln);
			}
			else {
				imageView.setImageResource(R.drawable.hotel);
			}

			// A final copy that the anonymous click listener can capture.
			final HashMap<String, String> finalItem = item;
			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					// Builds a tel: URI from the raw number; ACTION_DIAL opens the dialer with the
					// number filled in and does not place the call.
					intent.setData(Uri.parse("tel:" + finalItem.get("no_kontak")));
					activity.startActivity(intent);
				}
			});

			return  vi;
		}
	}

}

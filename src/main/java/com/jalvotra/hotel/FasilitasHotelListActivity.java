/*
 * Loads the hotel's facilities from the web service and lists each one with its name, address and
 * image; tapping a row opens FasilitasHotelDetailActivity for it. onCreate reads url_service and
 * keyid from "BookingSetting" and starts getinhotelfasilitashotel. The task posts keyid in the
 * background, then parses the reply on the UI thread into fasilitasList, which
 * ListFasilitasAdapter renders. A non-empty success also saves the raw msg array in preferences
 * under "fasilitaslist". A tapped row copies its four fields into intent extras with an x_ prefix,
 * and the detail screen reads them back.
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

public class FasilitasHotelListActivity extends AppCompatActivity {
	private static final String DEBUG_TAG = "FasilitasHotelAct";

	MessageDialog msg;
	SharedPreferences SP;

	ProgressBar pg;
	TextView tv;

	/**
	 * One map per facility, with keys nama_fasilitas, alamat_fasilitas, gbr_fasilitas and
	 * deskripsi_fasilitas; both the row views and the detail extras read these keys.
	 */
	ArrayList<HashMap<String, String>> fasilitasList;
	ListFasilitasAdapter listadapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fasilitas_hotel_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("Fasilitas Hotel");

		msg = new MessageDialog();
		SP = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

		pg = (ProgressBar) findViewById(R.id.progress1);
		tv = (TextView) findViewById(R.id.txprogress);

		// The endpoint name is appended to the stored base URL as is, with no separator added.
		String url_service = SP.getString("url_service", "") + "inhotelgetfasilitashotel";
		Log.d("url_service", url_service);
		// Started after msg, SP, pg and tv are assigned, because the task's callbacks use all
		// four.
		new getinhotelfasilitashotel().execute(url_service);

		
	}

	/**
	 * Not static, so its callbacks can reach the activity's views, preferences and dialog helper.
	 */
	private class getinhotelfasilitashotel extends AsyncTask<String, String, String> {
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
				nameValuePairs.add(new BasicNameValuePair("keyid", SP.getString("keyid", "")));

				// getting JSON string from URL
				strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
				// Puts the error text under "msg", which the "exception" branch below shows.
				strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
			}
			return strResponse;
		}

		@Override
		protected void onPostExecute(String jsonString) {
			try {
				Log.d(DEBUG_TAG, "jsonString : " + jsonString);
				// Non-JSON text or a missing status throws JSONException, which is handled below.
				json = new JSONObject(jsonString);
				fasilitasList = new ArrayList<HashMap<String, String>>();
				if (json.getString("status").equals("success")) {
					jlist = json.getJSONArray("msg");
					// An empty array sets no adapter and replaces the progress text with the
					// no-data message.
					if (jlist.length()>0){
						SharedPreferences.Editor editor = SP.edit();
						// Saves the whole msg array, turned into JSON text, under "fasilitaslist".
						editor.putString("fasilitaslist", json.getString("msg"));
						editor.apply();

						for (int i = 0; i < jlist.length(); i++) {
							JSONObject c = jlist.getJSONObject(i);
							// Storing each json item in variable
							String nama_fasilitas = c.getString("nama_fasilitas");
							String alamat_fasilitas = c.getString("alamat_fasilitas");
							String gbr_fasilitas = c.getString("gbr_fasilitas");
							String deskripsi_fasilitas = c.getString("deskripsi_fasilitas");

							HashMap<String, String> fasilitas = new HashMap<String, String>();
							fasilitas.put("nama_fasilitas", nama_fasilitas);
							fasilitas.put("alamat_fasilitas", alamat_fasilitas);
							fasilitas.put("gbr_fasilitas", gbr_fasilitas);
							fasilitas.put("deskripsi_fasilitas", deskripsi_fasilitas);
							fasilitasList.add(fasilitas);
						}
						// Set only after every entry has parsed, so the ListView never receives a
						// partial list.
						listadapter = new ListFasilitasAdapter(FasilitasHotelListActivity.this, fasilitasList);
						ListView lvfasilitas = (ListView) findViewById(R.id.listviewfasilitas);
						lvfasilitas.setAdapter(listadapter);
						pg.setVisibility(View.GONE);
						tv.setVisibility(View.GONE);
					}else {
						Log.d(DEBUG_TAG, "msg : no data");
						pg.setVisibility(View.GONE);
						tv.setText("Tidak ada data");
					}
				} else if (json.getString("status").equals("exception")) {
					// The exception status and any other status are handled the same way: they
					// show msg in a dialog and a failure text.
					msg.MessageDialog(FasilitasHotelListActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
					pg.setVisibility(View.GONE);
					tv.setText("Pengambilan data gagal");
				} else {
					msg.MessageDialog(FasilitasHotelListActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
					pg.setVisibility(View.GONE);
					tv.setText("Pengambilan data gagal");
				}
			} catch (JSONException e) {
				// Covers text that is not JSON, a missing status or msg, or a msg that is not an
				// array on success.
				Log.d(DEBUG_TAG, "JSONException : " + e.toString());
				msg.MessageDialog(FasilitasHotelListActivity.this, getResources().getString(R.string.app_name), "JSONException : " + e.toString());
				e.printStackTrace();
				pg.setVisibility(View.GONE);
				tv.setText("Pengambilan data gagal");
			} catch (NullPointerException e) {
				// A NullPointerException while handling the reply is shown as a failure to connect
				// to the server.
				Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
				msg.MessageDialog(FasilitasHotelListActivity.this, getResources().getString(R.string.app_name), "Tidak bisa terhubung ke server\nCek pengaturan koneksi");
				e.printStackTrace();
				pg.setVisibility(View.GONE);
				tv.setText("Tidak bisa terhubung ke Server");
			}
		}
	}

	/**
	 * Static, so it holds its own Activity reference for inflating rows and starting the detail
	 * screen.
	 */
	private static class ListFasilitasAdapter extends BaseAdapter {
		private Activity activity;
		private ArrayList<HashMap<String, String>> data;
		private LayoutInflater inflater = null;
		public ImageLoader imageLoader;

		public ListFasilitasAdapter (Activity inactivity, ArrayList<HashMap<String, String>> indata) {
			activity = inactivity;
			data = indata;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// One ImageLoader per adapter, built from the application context; getView uses it for
			// each row's image.
			imageLoader = new ImageLoader(activity.getApplicationContext());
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

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// A row is inflated only when no recycled view is offered; a reused row has its texts,
			// image and listener set again below.
			if (convertView==null){
				vi = inflater.inflate(R.layout.list_fasilitas_hotel, null);
			}

			HashMap<String, String> item = new HashMap<String, String>();
			item = data.get(position);

			TextView namaFasilitas = (TextView) vi.findViewById(R.id.list_fasilitas_nama);
			namaFasilitas.setText(item.get("nama_fasilitas"));

			TextView alamatFasilitas = (TextView) vi.findViewById(R.id.list_fasilitas_alamat);
			alamatFasilitas.setText(item.get("alamat_fasilitas"));

			ImageView imgFasilitas = (ImageView) vi.findViewById(R.id.list_fasilitas_img);
			// Called on every bind with this row's URL, so a recycled row is asked for the image
			// of its new position.
			imageLoader.DisplayImage(item.get("gbr_fasilitas"), imgFasilitas );

			final HashMap<String, String> finalItem = item;
			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The application context only names the target class; starting the intent
					// from the activity opens the detail screen in this activity's task.
					Intent in = new Intent(activity.getApplicationContext(), FasilitasHotelDetailActivity.class);
					Bundle extras = new Bundle();

					// Each key gains an x_ prefix; FasilitasHotelDetailActivity reads exactly
					// these four keys.
					extras.putString("x_nama_fasilitas", finalItem.get("nama_fasilitas"));
					extras.putString("x_alamat_fasilitas", finalItem.get("alamat_fasilitas"));
					extras.putString("x_gbr_fasilitas", finalItem.get("gbr_fasilitas"));
					extras.putString("x_deskripsi_fasilitas", finalItem.get("deskripsi_fasilitas"));

					in.putExtras(extras);
					activity.startActivity(in);
				}
			});

			return  vi;
		}
	}

}

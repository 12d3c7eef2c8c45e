/*
 * Lists the user's past bookings with their payment status and opens the detail screen for
 * bookings that can still be acted on. getHistory posts the "booking_history" preference together
 * with "keyid" to the "getbookingstatusfromlist" service. The reply's statuses are translated to
 * English labels for display, while the raw status is kept for DetailPemesananActivity. A progress
 * dialog covers the request and is dismissed either in onPostExecute or in onDestroy, which also
 * cancels the task. Rows are shown in the reverse of the reply's order.
 */
package com.jalvotra.hotel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.TransparentProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryPemesananActivity extends AppCompatActivity {
    private MessageDialog msg;
    private TransparentProgressDialog progress;
    /**
     * Kept in a field so onDestroy can cancel the running request.
     */
    private getHistory historytask;
    private static final String DEBUG_TAG = "BookingHistory";
    SharedPreferences sharedpreferences;
    ListView listhistory;
    /**
     * Filled in onPostExecute and reversed once; click positions index into it, so it must stay in
     * the same order as the adapter built from it.
     */
    ArrayList<HashMap<String, String>> booklist;
    JSONArray jlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_pemesanan);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Booking History");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        booklist = new ArrayList<HashMap<String, String>>();
        msg = new MessageDialog();
        listhistory = (ListView) findViewById(R.id.listHistory);

        String url_service = sharedpreferences.getString("url_service", "");
        url_service = url_service + "getbookingstatusfromlist";
        historytask = new getHistory();
        historytask.execute(url_service);

        // Set before any data arrives; clicks can only happen once the adapter has rows.
        listhistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the code and the label from the row's views, not from booklist, so the
                // decision below follows the English label shown.
                String kodebooking = ((TextView)view.findViewById(R.id.hiskodebooking)).getText().toString();
                String status = ((TextView)view.findViewById(R.id.hisstatusbooking)).getText().toString();
                // Only these three labels open the detail screen; "Cancel" and any status the
                // mapping leaves untranslated show a toast instead.
                if (status.equals("Unpaid") || status.equals("Payment Complete") || status.equals("Waiting for Payment")) {
                    Intent in = new Intent(HistoryPemesananActivity.this, DetailPemesananActivity.class);
                    in.putExtra("kodebooking", kodebooking);
                    // Passes the raw server status from the map, not the label, for example "belum
                    // dibayar" rather than "Waiting for Payment".
                    in.putExtra("status", booklist.get(position).get("status"));
                    startActivity(in);
                } else {
                    Toast.makeText(HistoryPemesananActivity.this,"No Action",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The request's dialog and result belong to this screen; a recreated one asks again.
        historytask.cancel(true);
        if (progress != null && progress.isShowing()) progress.dismiss();
        super.onDestroy();
    }

    private class getHistory extends AsyncTask<String, String, String> {
        JSONObject json = null;
        JSONArray arr = null;
        String strResponse = "";
        String arrString = "";

        @Override
        protected void onPreExecute(){
            // Not cancelable by the user, so the screen stays covered until the reply arrives or
            // the activity is destroyed.
            progress = new TransparentProgressDialog(HistoryPemesananActivity.this, "Loading...", R.drawable.loading);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();

        }

        @Override
        protected String doInBackground(String... args) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);

                nameValuePairs.add(new BasicNameValuePair("keyid", sharedpreferences.getString("keyid", "")));
                // The stored string is sent unchanged; the service resolves the booking codes it
                // contains.
                nameValuePairs.add(new BasicNameValuePair("list", sharedpreferences.getString("booking_history", "")));
                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            return strResponse;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            if(progress.isShowing()){
                progress.dismiss();
            }
            Log.d(DEBUG_TAG, "jsonString : " + jsonString);
            try {
                json = new JSONObject(jsonString);

                if (json.getString("status").equals("success")) {
                    // "msg" is read as a string and parsed again, so the server may send the array
                    // either inline or as a JSON-encoded string.
                    arr = new JSONArray(json.getString("msg"));
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject booking = arr.getJSONObject(i);
                            HashMap<String, String> book = new HashMap<>();

                            String status = booking.getString("status_booking");
                            // The server's own status goes to DetailPemesanan, which maps it itself.
                            book.put("status", status);
                            // Folds "belum dibayar" in any letter case into the waiting state
                            // before translation, so "Belum Dibayar" ends up as "Waiting for
                            // Payment".
                            if (status.equalsIgnoreCase("belum dibayar")) {
                                status = "menunggu pembayaran";
                            }

                            // A status outside the four known values is shown exactly as the
                            // server sent it.
                            if (status.equals("belum dibayar")) {
                                status = "Unpaid";
                            } else if (status.equals("sudah dibayar")) {
                                status = "Payment Complete";
                            } else if (status.equals("menunggu pembayaran")) {
                                status = "Waiting for Payment";
                            } else if (status.equals("dibatalkan")) {
                                status = "Cancel";
                            }

                            book.put("kode_booking",booking.getString("kode_booking"));
                            book.put("status_booking",status);
                            book.put("tgl_booking",booking.getString("tgl_booking"));

                            booklist.add(book);
                        }
                        // Reversed only after every row is added; a reply of A, B, C is shown as
                        // C, B, A, and a click on position 0 maps to C.
                        Collections.reverse(booklist);

                        // Binds each map's three keys to the row's views by matching order; the
                        // click handler reads back two of these view ids.
                        ListAdapter adapter = new SimpleAdapter(HistoryPemesananActivity.this,
                                                booklist,
                                                R.layout.history_item,
                                                new String[] {
                                                             "kode_booking",
                                                              "status_booking",
                                                              "tgl_booking"
                                                },
                                                new int[] {
                                                          R.id.hiskodebooking,
                                                          R.id.hisstatusbooking,
                                                          R.id.histglbooking
                                                }
                        );
                        listhistory.setAdapter(adapter);
                    } else {
                        msg.MessageDialog(HistoryPemesananActivity.this, getResources().getString(R.string.app_name), "No Data Found");

                    }
                } else if (json.getString("status").equals("exception")) {
                    msg.MessageDialog(HistoryPemesananActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                } else {
                    msg.MessageDialog(HistoryPemesananActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));
                }
            } catch (JSONException e) {
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());
                msg.MessageDialog(HistoryPemesananActivity.this, getResources().getString(R.string.app_name), "JSONException : " + e.toString());
                e.printStackTrace();
            } catch (NullPointerException e) {
                // A NullPointerException while handling the reply is reported as a failure to
                // reach the server.
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                msg.MessageDialog(HistoryPemesananActivity.this, getResources().getString(R.string.app_name), "Could not connect to the server");
                e.printStackTrace();
            }
        }
    }

}

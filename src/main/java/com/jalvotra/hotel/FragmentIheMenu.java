/*
 * Builds a hotel menu screen with six tiles that each open an activity, plus a promo slideshow
 * loaded from a web service. onCreate gets the "BookingSetting" preferences, which hold the
 * service base URL and the keyid. onCreateView inflates the layout, wires the tiles and starts a
 * getslideimg task. The task posts the keyid in the background, parses the JSON reply on the UI
 * thread and fills the ViewPager. On a non-empty list it also starts a Timer that advances the
 * pages, and onDestroyView cancels both the task and the timer.
 */
package com.jalvotra.hotel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.SlideInfoAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentIheMenu extends Fragment {

    private static final String DEBUG_TAG = "FragmentIheMenu";
    ListView listView = null;

    MessageDialog msg;

    SharedPreferences SP;

    String urlinfo;

    /**
     * Kept as a field so onDestroyView can cancel the request and reach the timer it created.
     */
    getslideimg slidetask;

    public FragmentIheMenu() {
    }

    // Store the layout
    ViewPager Vimage, Vcek;
    /**
     * Shown when the service returns an empty list and hidden once slides are shown.
     */
    TextView Vloading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msg = new MessageDialog();

        // Private preferences shared with the rest of the booking flow; they supply "url_service"
        // and "keyid" to the task.
        SP = getActivity().getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vi = inflater.inflate(R.layout.fragment_ihe_menu, container, false);


        LinearLayout recommendedarea = (LinearLayout) vi.findViewById(R.id.ihe_menu_rec_area);
        LinearLayout fasilitashotel = (LinearLayout) vi.findViewById(R.id.ihe_menu_facility);
        LinearLayout eventhotel = (LinearLayout) vi.findViewById(R.id.ihe_menu_event);
        LinearLayout kontakhotel = (LinearLayout) vi.findViewById(R.id.ihe_menu_emgcontact);
        LinearLayout reviewhotel = (LinearLayout) vi.findViewById(R.id.ihe_menu_review);
        LinearLayout commenthotel = (LinearLayout) vi.findViewById(R.id.ihe_menu_comment);

        Vloading = (TextView) vi.findViewById(R.id.txtloadingpromo);

        Vimage = (ViewPager) vi.findViewById(R.id.vppromo);

        recommendedarea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LokasiSekitarHotelActivity.class);
                startActivity(intent);
            }
        });

        fasilitashotel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FasilitasHotelListActivity.class);
                startActivity(intent);
            }
        });

        kontakhotel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), EmergencyContactActivity.class);
                startActivity(intent);
            }
        });

        eventhotel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TrendingEventListActivity.class);
                startActivity(intent);
            }
        });

        reviewhotel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ReviewActivity.class);
                startActivity(intent);
            }
        });

        commenthotel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CommentActivity.class);
                startActivity(intent);
            }
        });


        // The suffix is appended as is, with no separator added, so the stored "url_service" value
        // must already end where the path continues; an unset value leaves only "inhotelgetinfo".
        String urlinfo = SP.getString("url_service", "") + "inhotelgetinfo";
        slidetask = new getslideimg();
        slidetask.execute(urlinfo);

        return vi;
    }

    @Override
    public void onDestroyView() {
        // The request and the slideshow belong to this view; onCreateView starts both again.
        slidetask.cancel(true);
        if (slidetask.timer != null) slidetask.timer.cancel();
        super.onDestroyView();
    }

    /**
     * Fetches the info list, then drives the slideshow; doInBackground runs off the UI thread and
     * onPostExecute runs on it, so views are touched only in the latter.
     */
    class getslideimg extends AsyncTask<String, String, String> {
        SlideInfoAdapter slideInfoAdapter;
        ArrayList<HashMap<String, String>> infoList;
        /**
         * Stays null unless a success reply carries at least one item, which is why onDestroyView
         * checks it before cancelling.
         */
        Timer timer;
        ViewPager viewPager;

        JSONObject json = null;
        JSONArray jlist = null;

        String strResponse = "";

        /**
         * Index of the next page the timer shows; each task instance starts at 0.
         */
        int count = 0;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {
            try {

                // Only the keyid pair is sent, read from preferences with an empty default.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("keyid", SP.getString("keyid", "")));

                // args[0] is the URL built in onCreateView.
                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);

            } catch (Exception e) {
                e.printStackTrace();
                // Wraps the failure as JSON with status "exception" so onPostExecute takes one
                // path; the exception text goes under "msg".
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }

            return strResponse;
        }

        /**
         * Every reply, including the wrapped exception, arrives here as a string and is routed on
         * its "status" value.
         */
        protected void onPostExecute(String result) {
            try {

                Log.d("FragmentIheMenu", "jsonString : " + result);

                // A body that is not JSON throws here and ends in the JSONException handler's
                // dialog.
                json = new JSONObject(result);
                infoList = new ArrayList<HashMap<String, String>>();

                // Checking for SUCCESS TAG
                String status = json.getString("status");

                if (status.equals("success")) {

                    jlist = json.getJSONArray("msg");

                    Log.d("FragmentIheMenu", "jsonStringssssssssssssssss : " + jlist);

                    // An empty array shows the loading text and hides the pager instead of
                    // starting a slideshow.
                    if (jlist.length() > 0) {
                        SharedPreferences.Editor editor = SP.edit();

                        // The raw array text is saved under "infolist" with apply, which writes to
                        // disk asynchronously.
                        String infolist = json.getString("msg");
                        editor.putString("infolist", infolist);
                        editor.apply();

                        for (int i = 0; i < jlist.length(); i++) {
                            JSONObject c = jlist.getJSONObject(i);

                            // getString throws if any item lacks one of these keys, which drops
                            // the whole list into the JSONException handler.
                            String id_info_inhotel = c.getString("id_info_inhotel");
                            String nama_info = c.getString("nama_info");
                            String gbr_info = c.getString("gbr_info");

                            HashMap<String, String> info = new HashMap<String, String>();

                            info.put("id_info_inhotel", id_info_inhotel);
                            info.put("nama_info", nama_info);
                            info.put("gbr_info", gbr_info);

                            infoList.add(info);
                        }

                        viewPager = Vimage;
                        // The adapter receives one map per item, keyed by the same three field
                        // names.
                        slideInfoAdapter = new SlideInfoAdapter(getActivity(), infoList);

                        viewPager.setVisibility(View.VISIBLE);
                        viewPager.setAdapter(slideInfoAdapter);

                        // Each successful response starts its own Timer; onDestroyView cancels it
                        // with the view it moves.
                        timer = new Timer();
                        // The first tick comes after 500 ms, then one every 2000 ms on the timer's
                        // own thread.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                // getActivity returns null once the fragment is detached; ticks
                                // are then skipped, but the timer keeps running until it is
                                // cancelled.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // count walks 0..length-1 then wraps. With 3 items the
                                            // pages shown are 0,1,2,0,1,2...: the reset branch
                                            // shows page 0 itself and moves count on to 1.
                                            if (count < jlist.length()) {
                                                viewPager.setCurrentItem(count);
                                                count++;
                                            } else {
                                                count = 0;
                                                viewPager.setCurrentItem(count);
                                                count++;
                                            }
                                        }
                                    });
                                }
                            }
                        }, 500, 2000);

                        Vloading.setVisibility(View.GONE);
                    } else {
                        Vloading.setVisibility(View.VISIBLE);
                        Vimage.setVisibility(View.GONE);
                    }
                } else if (status.equals("exception")) {
                    String msg2 = json.getString("msg");
                    msg.MessageDialog(getActivity(), getResources().getString(R.string.app_name), msg2);
                } else {
                    String msg2 = json.getString("msg");
                    msg.MessageDialog(getActivity(), getResources().getString(R.string.app_name), msg2);
                }

            } catch (JSONException e) {

                Log.d("FragmentIheMenu", "JSONException : " + e.toString());
                msg.MessageDialog(getActivity(), getResources().getString(R.string.app_name), "JSONException : " + e.toString());

                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.d("FragmentIheMenu", "NullPointerException : " + e.toString());
                e.printStackTrace();
            }
        }
    }
}

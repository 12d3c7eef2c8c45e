/*
 * Runs the reservation screen, which shows and edits the check-in and check-out dates stored in
 * the "BookingSetting" preferences. They live under "tgldatang" and "tglpergi" as dd/MM/yyyy
 * strings, beside the night count "lamainap". The check-in row opens SelectDateFragment, whose
 * onDateSet stores a new check-in and a check-out "lamainap" days later. The check-out row opens a
 * 1 to 11 night picker that recomputes "tglpergi" from "tgldatang". The static vi and SP let the
 * static dialog fragment and setTampilanTgl2 reach the current view and preferences, so onCreate
 * and onCreateView must have run before either is used.
 */
package com.jalvotra.hotel;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotra.hotel.util.MessageDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FragmentReservasi extends Fragment {

    /**
     * Static so static code can find the date TextViews; each onCreateView replaces it with the
     * newest layout.
     */
    static View vi;
    MessageDialog msg;
    SimpleDateFormat dateFormatter;

    // Store the layout
    ListView listView = null;
    // Store datas
    static SharedPreferences SP;
    /**
     * Index 0 is blank so a 1-based month number indexes directly, for example "03" parses to 3
     * and gives "Mar".
     */
    static private String[] arrMonth = {"", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    int mYear, mMonth, mDay;
    /**
     * Maps the picker's zero-based month to two digits, for example index 2 gives "03".
     */
    private String[] arrMonthNum = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    /**
     * Stores the picked check-in and a check-out exactly one day later, ignoring "lamainap".
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener1 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;

            // For day 5 and monthOfYear 2 this yields "05/03/" followed by the year; the LPad on
            // the month is a no-op because the table entries already have two digits.
            String sdate = LPad("" + mDay, "0", 2) + "/" + LPad("" + arrMonthNum[mMonth], "0", 2) + "/" + mYear;

            SharedPreferences.Editor editor = SP.edit();
            editor.putString("tgldatang", sdate);
            // The check-in text updates at once, before the edits are committed.
            setTampilanTgl2("checkin", sdate);

            try {
                Date date2 = dateFormatter.parse(sdate);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(date2);
                // Calendar rolls over month and year ends, so the last day of a month moves to the
                // 1st of the next.
                cal2.add(Calendar.DATE, 1);

                editor.putString("tglpergi", dateFormatter.format(cal2.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // commit writes synchronously, so later reads of SP see the new dates.
            editor.commit();
        }
    };

    public FragmentReservasi() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msg = new MessageDialog();
        // Assigns the static SP again on every onCreate.
        SP = getActivity().getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        // The pattern matches the stored strings, and Locale.US keeps parsing independent of the
        // device locale.
        dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    }

    /**
     * Static nested dialog fragment, so it holds no reference to the outer fragment and reaches
     * state only through the static SP, vi and setTampilanTgl2.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private SimpleDateFormat dateFormatter;
        Date date;
        /**
         * Read when the instance is built, which happens on each check-in click, so it picks up
         * the latest committed check-in.
         */
        String tgl = SP.getString("tgldatang", "");

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar calendar = Calendar.getInstance();

            dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            try {
                date = dateFormatter.parse(tgl);
            } catch (ParseException e) {
                e.printStackTrace();
            }


            calendar.setTime(date);

            // The picker opens on the stored check-in date; Calendar.MONTH is zero-based, as
            // DatePickerDialog expects.
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH);
            int dd = calendar.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, yy, mm, dd);

        }

        public void onDateSet(DatePicker view, int yy, int mm, int dd) {

            populateSetDate(yy, mm + 1, dd);

            // The picker month is zero-based, hence the +1; for example mm 0 becomes "01".
            String sdate = LPad("" + dd, "0", 2) + "/" + LPad("" + (mm + 1), "0", 2) + "/" + yy;

            SharedPreferences.Editor editor = SP.edit();
            editor.putString("tgldatang", sdate);
            setTampilanTgl2("checkin", sdate);

            try {
                // The stay length defaults to one night when none has been stored.
                Integer jmlmalam = Integer.parseInt(SP.getString("lamainap", "1"));

                Date date2 = dateFormatter.parse(sdate);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(date2);
                // Adds the stay length in days, for example 3 nights from the 30th of a 30-day
                // month gives the 3rd of the next month.
                cal2.add(Calendar.DATE, jmlmalam);

                setTampilanTgl2("checkout", dateFormatter.format(cal2.getTime()));
                editor.putString("tglpergi", dateFormatter.format(cal2.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            editor.commit();

        }

        public void populateSetDate(int year, int month, int day) {

        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored in the static field before setTampilanTgl2 runs below, since that method looks up
        // views through vi.
        vi = inflater.inflate(R.layout.fragment_reservasi, container, false);

        // Starts at tomorrow, but the night picker resets it to the check-in date before each use.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, 1);

        // Both rows show the stored dates.
        setTampilanTgl2("checkin", SP.getString("tgldatang", ""));
        setTampilanTgl2("checkout", SP.getString("tglpergi", ""));

        TextView jmlMalam = (TextView) vi.findViewById(R.id.jml_malam);
        // The " Malam" suffix matches the labels offered in the night picker.
        jmlMalam.setText(SP.getString("lamainap", "1") + " Malam");

        Button btnbook = (Button) vi.findViewById(R.id.fragmentbtnbook);
        btnbook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getCekRoom(vi);
            }
        });

        RelativeLayout relci = (RelativeLayout) vi.findViewById(R.id.reltglcheckin);
        RelativeLayout relco = (RelativeLayout) vi.findViewById(R.id.reltglcheckout);

        relci.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        // The check-out row gets a listener only if this layout contains it.
        if (relco != null) {
            relco.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Instantiate an AlertDialog.Builder with its constructor
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    View convertView = inflater.inflate(R.layout.list_night, null);
                    builder.setView(convertView);
                    builder.setTitle("Pilih Periode");

                    // List position 0 to 10 maps to 1 to 11 nights.
                    final String night[] = {"1 Malam", "2 Malam", "3 Malam", "4 Malam", "5 Malam", "6 Malam", "7 Malam", "8 Malam", "9 Malam", "10 Malam", "11 Malam"};
                    ArrayAdapter<String> nightAdapter = new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_list_item_1, night);

                    listView = (ListView) convertView.findViewById(R.id.listviewnight);
                    listView.setAdapter(nightAdapter);

                    builder.setCancelable(true);

                    builder.setNegativeButton("Cancel", null);

                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                            // The check-in is read fresh on each pick, so a check-in changed after
                            // opening the dialog is honoured.
                            String tgldatang = SP.getString("tgldatang", "");
                            try {
                                Date dtin = dateFormatter.parse(tgldatang);
                                cal.setTime(dtin);
                                // For example position 2 adds 3 days to the check-in.
                                cal.add(Calendar.DATE, position + 1);

                                SharedPreferences.Editor editor = SP.edit();
                                // The night count is kept too, so a later check-in pick keeps it.
                                editor.putString("tglpergi", dateFormatter.format(cal.getTime()));
                                editor.putString("lamainap", String.valueOf(position + 1));
                                editor.commit();

                                TextView jmlMalam = (TextView) vi.findViewById(R.id.jml_malam);
                                jmlMalam.setText(String.valueOf(position + 1) + " Malam");

                                setTampilanTgl2("checkout", dateFormatter.format(cal.getTime()));
                                dialog.dismiss();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            });
        }

        return vi;
    }

    /**
     * Prepends spad while the index counts up from the current length to len, so "7" with len 2
     * becomes "07" and strings already that long come back unchanged.
     */
    private static String LPad(String s, String spad, int len) {
        String sret = s;
        int i;
        for (i = sret.length(); i < len; i++)
            sret = spad + sret;
        return sret;
    }

    /**
     * Shows a dd/MM/yyyy date as weekday, day, month abbreviation and year in the check-in or
     * check-out TextView of vi. It cuts fixed character positions, so tanggal must have exactly
     * that shape, and a jenis other than "checkin" or "checkout" changes nothing.
     */
    public static void setTampilanTgl2(String jenis, String tanggal) {

        SimpleDateFormat inFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = inFormat.parse(tanggal);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // "EEEE" gives the full weekday name in the device's default locale.
        SimpleDateFormat outFormat = new SimpleDateFormat("EEEE");
        String nmhari = outFormat.format(date);

        if (jenis.equals("checkin")) {
            // parseInt drops the leading zero, so "05" is shown as "5".
            String stgl = "" + Integer.parseInt(tanggal.substring(0, 2));
            String sbln = arrMonth[Integer.parseInt(tanggal.substring(3, 5))];
            String sthn = tanggal.substring(6, 10);

            TextView citgl = (TextView) vi.findViewById(R.id.tglcheckin);
            String strcheckin = nmhari + ", " + stgl + " " + sbln + " " + sthn;
            citgl.setText(strcheckin);
        } else if (jenis.equals("checkout")) {
            String stgl = "" + Integer.parseInt(tanggal.substring(0, 2));
            String sbln = arrMonth[Integer.parseInt(tanggal.substring(3, 5))];
            String sthn = tanggal.substring(6, 10);

            TextView cotgl = (TextView) vi.findViewById(R.id.text_checkout);
            String strcheckout = "Check-Out: " + nmhari + ", " + stgl + " " + sbln + " " + sthn;
            cotgl.setText(strcheckout);
        }
    }

    /**
     * Checks that check-out is not before check-in and that check-in is not before today. If both
     * hold it saves the person count and opens CekRoomActivity with the two dates; otherwise it
     * shows a message, and a parse failure is only printed.
     */
    public void getCekRoom(View view) {

        Intent intent = new Intent(getActivity(), CekRoomActivity.class);

        // The person count is fixed at "1", both stored and passed along.
        String person = "1";
        String tgldatang = SP.getString("tgldatang", "");
        String tglpergi = SP.getString("tglpergi", "");

        try {
            // Formatting and re-parsing today drops the time of day, so a check-in equal to today
            // compares as 0 and is accepted.
            Date dtnow = dateFormatter.parse(dateFormatter.format(new Date()));

            Date dt1 = dateFormatter.parse(tgldatang);
            Date dt2 = dateFormatter.parse(tglpergi);

            // check tanggal
            Log.d("Tgl Compare", String.valueOf(dt2.compareTo(dt1)));
            Log.d("Tgl Compare Now: ", String.valueOf(dt1.compareTo(dtnow)));

            // Only a strictly earlier check-out is rejected; equal dates pass.
            if (dt2.compareTo(dt1) < 0) {
                msg.MessageDialog(getActivity(), getResources().getString(R.string.app_name), "Tgl Check Out harus lebih besar dari Tgl Check In");
            } else {
                if (dt1.compareTo(dtnow) < 0) {
                    msg.MessageDialog(getActivity(), getResources().getString(R.string.app_name), "Tgl Check In harus lebih besar dari Tgl Hari Ini");
                } else {
                    SharedPreferences.Editor editor = SP.edit();
                    editor.putString("jmlperson", person);
                    editor.commit();

                    Bundle extras = new Bundle();
                    // The extras carry the same strings that are stored in preferences.
                    extras.putString("VAR_TGLDATANG", tgldatang);
                    extras.putString("VAR_TGLPERGI", tglpergi);
                    extras.putString("VAR_PERSON", person);

                    intent.putExtras(extras);

                    startActivity(intent);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

}

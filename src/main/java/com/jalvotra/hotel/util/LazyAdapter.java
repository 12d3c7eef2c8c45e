/*
 * Binds each map in data to a list row. The row shows "nama_jenis", "hargabefore" struck through,
 * the "diskon" percent, "hargaafter", the "gbr_utama" image and a spinner of counts from 1 to
 * "stok". Each row's spinner listener records the chosen count in the shared spin array at that
 * row's position, and the row's button later reads the same slot. Tapping the image opens
 * DetailKamarActivity. Tapping the button opens DataPemesanActivity with "kode_jenis",
 * "nama_jenis" and the stored count.
 */
package com.jalvotra.hotel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotra.hotel.DataPemesanActivity;
import com.jalvotra.hotel.DetailKamarActivity;
import com.jalvotra.hotel.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    /**
     * Holds the latest spinner choice per row position as a 1-based count string. It has slots for
     * positions 0 to 99, and only CustomOnItemSelectedListener writes to it.
     */
    public String[] spin;
    public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        spin = new String[100];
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View vi=convertView;
        // On recycled rows, the text, spinner adapter and listeners are replaced on every call, so
        // only spin carries state between positions.
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_cekroom_item, null);

        //controls
        TextView namajenis = (TextView)vi.findViewById(R.id.nama_jenis);
        TextView hargabefore = (TextView)vi.findViewById(R.id.hargabefore);
        TextView diskon = (TextView)vi.findViewById(R.id.diskon);
        TextView hargaafter = (TextView)vi.findViewById(R.id.hargaafter);
        ImageView imageurl = (ImageView)vi.findViewById(R.id.list_image);
        Button btnpesan = (Button)vi.findViewById(R.id.btnpesan);
        // The strike-through flag is ORed into the existing paint flags so other flags stay set;
        // reapplying it on a recycled row changes nothing.
        hargabefore.setPaintFlags(hargabefore.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        HashMap<String, String> daftarkamar = new HashMap<String, String>();
        daftarkamar = data.get(position);

        //format angka
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        Integer myNum = Integer.parseInt(daftarkamar.get("hargabefore"));
        Integer myNum2 = Integer.parseInt(daftarkamar.get("hargaafter"));
        String pricebefore = formatter.format(myNum);
        String priceafter = formatter.format(myNum2);

        String diskonstr = "";
        String pricebeforestr = "Rp. "+pricebefore;
        String priceafterstr = "Rp. "+priceafter;
        // A label such as "-15%" for "15" appears only when the value is not "0", empty or the
        // text "null". Otherwise the label is set to "", which also clears it on a recycled row.
        if(!daftarkamar.get("diskon").equals("0") && !daftarkamar.get("diskon").equals("") && !daftarkamar.get("diskon").isEmpty()
                && daftarkamar.get("diskon")!=null && !daftarkamar.get("diskon").equals("null"))
            diskonstr = "-"+daftarkamar.get("diskon")+"%";

        namajenis.setText(daftarkamar.get("nama_jenis"));
        diskon.setText(diskonstr);
        hargabefore.setText(pricebeforestr);
        hargaafter.setText(priceafterstr);
        if(!daftarkamar.get("stok").equals("1")) {
            String jmltersedia = daftarkamar.get("stok")+" Kamar tersedia";
        }
        imageLoader.DisplayImage(daftarkamar.get("gbr_utama"), imageurl);

        //spinner
        final Spinner spkamar=(Spinner) vi.findViewById(R.id.spinnerJmlKamar);
        ArrayList<String> listkamar=new ArrayList<String>();

        // With a "stok" of "3", the spinner offers "1", "2" and "3"; the upper bound is reparsed
        // on each iteration.
        for(int i=1;i<=Integer.parseInt(daftarkamar.get("stok"));i++)
        {
            listkamar.add(Integer.toString(i));
        }
        ArrayAdapter<String> kamaradapter = new ArrayAdapter<String>(activity.getApplicationContext(), R.layout.custom_spinner_item, listkamar);
        spkamar.setAdapter(kamaradapter);
        // The listener is tied to this row's position, so a selection updates spin at the position
        // the spinner is currently showing.
        spkamar.setOnItemSelectedListener(new CustomOnItemSelectedListener(position));

        // Captured so both click handlers read the map of the row they were created for.
        HashMap<String, String> finalItem = daftarkamar;
        imageurl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(activity.getApplicationContext(), DetailKamarActivity.class);
                Bundle extras=new Bundle();
                extras.putString("VAR_KODE_JENIS", finalItem.get("kode_jenis"));
                extras.putString("VAR_NAMA_JENIS", finalItem.get("nama_jenis"));
                extras.putString("VAR_GBR_UTAMA", finalItem.get("gbr_utama"));
                extras.putString("VAR_DESKRIPSI", finalItem.get("deskripsi"));

                intent.putExtras(extras);

                activity.startActivity(intent);
            }
        });

        btnpesan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Integer jmlroom = Integer.parseInt((String) spkamar.getSelectedItem());
                Intent in=new Intent(activity.getApplicationContext(),DataPemesanActivity.class);
                Bundle extras=new Bundle();
                extras.putString("VAR_KODE_JENIS",finalItem.get("kode_jenis"));
                extras.putString("VAR_NAMA_JENIS",finalItem.get("nama_jenis"));
                // The count sent is the one the listener stored for this position, not a value
                // read from the spinner here. A position whose spinner has never reported a
                // selection sends null.
                extras.putString("VAR_JML_ROOM",spin[position]);

                Log.d("JML", "position:"+position+",jmlroom:"+spin[position]);

                in.putExtras(extras);
                activity.startActivity(in);
            }
        });
        return vi;
    }

    /**
     * Stores selections by row position rather than by spinner, so a recycled spinner writes to
     * the slot of whichever position it was last bound to.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private int posi;
        public CustomOnItemSelectedListener(int position)
        {
            posi = position;
        }
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            Log.d("POS", String.valueOf(pos));
            // pos is the 0-based spinner index, so choosing the third entry stores "3".
            spin[posi] = String.valueOf(pos+1);
            Log.d("JMLONSelect", "posisi:"+posi+",jmlroom:"+spin[posi]);
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg) {
        }
    }
}

/*
 * Shows one nearby place's details, passed in as "x_"-prefixed string extras, in text views and an
 * image loaded by ImageLoader.
 */
package com.jalvotra.hotel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotra.hotel.util.ImageLoader;

public class LokasiSekitarDetailActivity extends AppCompatActivity {

    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lokasi_sekitar_detail);


        // Initiate Actionbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Loader used below to fetch the place image.
        imageLoader=new ImageLoader(this);

        // get almost data from Lokasi Sekitar list
        Intent intent = getIntent();
        // The caller must supply extras; if there are none, getExtras gives null and the next call
        // throws. A missing key just yields null text.
        Bundle dataku = intent.getExtras();
        String nama_lokasi = dataku.getString("x_nama_lokasi");
        String alamat_lokasi = dataku.getString("x_alamat_lokasi");
        String jarak_lokasi = dataku.getString("x_jarak_lokasi");
        String deskripsi_lokasi = dataku.getString("x_deskripsi_lokasi");
        String gbr_lokasi = dataku.getString("x_gbr_lokasi");

        // show location details
        TextView namaLokasi = (TextView)findViewById(R.id.detail_nama_lokasi);
        // These asserts only run when assertions are enabled; otherwise a missing view fails at
        // setText.
        assert namaLokasi != null;
        namaLokasi.setText(nama_lokasi);

        TextView alamatLokasi = (TextView)findViewById(R.id.detail_alamat_lokasi);
        assert alamatLokasi != null;
        alamatLokasi.setText(alamat_lokasi);

        TextView jarakLokasi = (TextView)findViewById(R.id.detail_jarak_lokasi);
        assert jarakLokasi != null;
        jarakLokasi.setText(jarak_lokasi);

        TextView titleLokasi = (TextView)findViewById(R.id.detail_title_lokasi);
        assert titleLokasi != null;
        // The title view shows the place name too, the same value as the name view.
        titleLokasi.setText(nama_lokasi);

        TextView descLokasi = (TextView)findViewById(R.id.detail_deskripsi_lokasi);
        assert descLokasi != null;
        descLokasi.setText(deskripsi_lokasi);

        ImageView gbrLokasi = (ImageView)findViewById(R.id.detail_gbr_lokasi);
        // Loads the image named by "x_gbr_lokasi" into the detail image view; no null check is
        // made on this view.
        imageLoader.DisplayImage(gbr_lokasi, gbrLokasi);
    }

}

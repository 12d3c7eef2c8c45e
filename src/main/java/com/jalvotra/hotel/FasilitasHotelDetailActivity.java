/*
 * Shows one hotel facility: its name, used as both title and name, along with its address, its
 * description and an image that ImageLoader loads from a URL string. The four values arrive as
 * intent extras under the x_ keys that ListFasilitasAdapter puts. Two layouts act as buttons. The
 * call layout starts EmergencyContactActivity and the map layout starts
 * LokasiSekitarHotelActivity, and neither passes on this facility's data.
 */
package com.jalvotra.hotel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotra.hotel.util.ImageLoader;

public class FasilitasHotelDetailActivity extends AppCompatActivity {
	
	ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fasilitas_hotel_detail);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// Built with this activity as context; DisplayImage below uses it to load gbr_fasilitas
		// into the image view.
		imageLoader = new ImageLoader(this);

		Intent intent= getIntent();
		// The screen expects to be opened with the four x_ extras, since each value is read from
		// this bundle.
		Bundle extras = intent.getExtras();

		String nama_fasilitas = extras.getString("x_nama_fasilitas");
		String alamat_fasilitas = extras.getString("x_alamat_fasilitas");
		String deskripsi_fasilitas = extras.getString("x_deskripsi_fasilitas");
		String gbr_fasilitas = extras.getString("x_gbr_fasilitas");

		TextView namaFasilitas = (TextView) findViewById(R.id.detail_nama_fasilitas);
		namaFasilitas.setText(nama_fasilitas);

		TextView alamatFasilitas = (TextView) findViewById(R.id.detail_alamat_fasilitas);
		alamatFasilitas.setText(alamat_fasilitas);

		TextView titleFasilitas = (TextView) findViewById(R.id.detail_title_fasilitas);
		// The same name fills both the title view and the name view.
		titleFasilitas.setText(nama_fasilitas);

		TextView descFasilitas = (TextView) findViewById(R.id.detail_deskripsi_fasilitas);
		descFasilitas.setText(deskripsi_fasilitas);

		ImageView gbrFasilitas = (ImageView) findViewById(R.id.detail_gbr_fasilitas);
		imageLoader.DisplayImage(gbr_fasilitas, gbrFasilitas);

		LinearLayout callFasilitas = (LinearLayout) findViewById(R.id.detail_fasilitas_call);
		LinearLayout mapFasilitas = (LinearLayout) findViewById(R.id.detail_fasilitas_map);
		callFasilitas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FasilitasHotelDetailActivity.this, EmergencyContactActivity.class);
				FasilitasHotelDetailActivity.this.startActivity(intent);
			}
		});
		mapFasilitas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FasilitasHotelDetailActivity.this, LokasiSekitarHotelActivity.class);
				FasilitasHotelDetailActivity.this.startActivity(intent);
			}
		});
	}
}

/*
 * Shows one event's details taken entirely from the "x_" extras of the starting intent, and loads
 * only the event image from the network. The event name fills both the title view and the name
 * view, and the period is shown as "start - end". The activity needs extras: getExtras returns
 * null when none were put, and the first getString call then throws.
 */
package com.jalvotra.hotel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotra.hotel.util.ImageLoader;

public class TrendingEventDetailActivity extends AppCompatActivity {

    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trending_event_detail);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String nama_event = extras.getString("x_nama_event");
        String alamat_event = extras.getString("x_alamat_event");
        String tgl_mulai_event = extras.getString("x_tgl_mulai_event");
        String tgl_akhir_event = extras.getString("x_tgl_akhir_event");
        String gbr_event = extras.getString("x_gbr_event");
        String deskripsi_event = extras.getString("x_deskripsi_event");

        TextView titleEvent = (TextView) findViewById(R.id.detail_title_event);
        titleEvent.setText(nama_event);

        TextView namaEvent = (TextView) findViewById(R.id.detail_nama_event);
        namaEvent.setText(nama_event);

        TextView alamatEvent = (TextView) findViewById(R.id.detail_alamat_event);
        alamatEvent.setText(alamat_event);

        TextView periodeEvent = (TextView) findViewById(R.id.detail_periode_event);
        // A missing date extra is concatenated as the text "null", for example "null - end".
        periodeEvent.setText(tgl_mulai_event+" - "+tgl_akhir_event);

        TextView descEvent = (TextView) findViewById(R.id.detail_deskripsi_event);
        descEvent.setText(deskripsi_event);

        // Built with the activity as context, unlike the adapters, which pass the application
        // context.
        imageLoader = new ImageLoader(this);
        ImageView gbrEvent = (ImageView) findViewById(R.id.detail_gbr_event);
        imageLoader.DisplayImage(gbr_event,gbrEvent);
    }
}

/*
 * Fills the room detail screen from the string extras of the launching Intent. The room name goes
 * to both the action-bar title and a text view, and the description goes to a text view. The main
 * picture is fetched through ImageLoader, and the discount label is either filled or hidden.
 */
package com.jalvotra.hotel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotra.hotel.util.ImageLoader;

/**
 * Shows one room type from the extras of the row that was tapped.
 */
public class DetailKamarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_kamar);
        Bundle extras = getIntent().getExtras();
        getSupportActionBar().setTitle(extras.getString("VAR_NAMA_JENIS"));

        ((TextView) findViewById(R.id.detailkamarnama)).setText(extras.getString("VAR_NAMA_JENIS"));
        ((TextView) findViewById(R.id.detailkamardesk)).setText(extras.getString("VAR_DESKRIPSI"));
        new ImageLoader(this).DisplayImage(extras.getString("VAR_GBR_UTAMA"), (ImageView) findViewById(R.id.detailkamarimg));

        // Same rule as the availability list: no discount label for "0", "" or "null".
        String disc = extras.getString("VAR_DISC");
        TextView txtdisc = (TextView) findViewById(R.id.detailkamardisc);
        if (disc == null || disc.equals("0") || disc.equals("") || disc.equals("null")) {
            txtdisc.setVisibility(View.GONE);
        } else {
            // A value such as "15" is shown as "-15%"; in this branch the label keeps the
            // visibility set in its layout.
            txtdisc.setText("-" + disc + "%");
        }
    }
}

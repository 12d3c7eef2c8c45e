/*
 * Shows the location screen's layout and nothing more; its image loader and preferences fields are
 * declared but never set.
 */
package com.jalvotra.hotel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalvotra.hotel.util.ImageLoader;

public class LokasiActivity extends AppCompatActivity {

    ImageLoader imageLoader;
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lokasi);
    }

}

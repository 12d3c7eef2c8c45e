package com.jalvotra.hotel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The home screen reached after a booking: the reservation panel (FragmentReservasi) and the
 * in-hotel menu (FragmentIheMenu), both placed by its layout.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fragments are declared in the layout, so this screen adds none of them in code.
        setContentView(R.layout.activity_home);
    }
}

/*
 * Shows a receipt for a completed payment and offers a button back to the home screen. Every value
 * is read from the "BookingSetting" preferences that earlier booking steps wrote. Amounts are
 * formatted with thousands grouping and prefixed with "Rp. ".
 */
package com.jalvotra.hotel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

public class InvoiceActivity extends AppCompatActivity {
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Pembayaran Berhasil");

        // Groups thousands with the default locale's separator and shows no decimals; 1500000
        // becomes "1,500,000" in an English locale.
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        TextView txtkodebooking = (TextView) findViewById(R.id.invkodebooking);
        TextView txtperiode = (TextView) findViewById(R.id.invperiodetgl);
        TextView txtnama = (TextView) findViewById(R.id.invnamapemesan);
        TextView txtemail = (TextView) findViewById(R.id.invemailpemesan);
        TextView txtnotelp = (TextView) findViewById(R.id.invnotelppemesan);
        TextView txtnamajenis = (TextView) findViewById(R.id.invnamajenis);
        TextView txtjmlkamar = (TextView) findViewById(R.id.invjmlroom);
        TextView txttotalbayar = (TextView) findViewById(R.id.invtotalbayar);
        TextView txtnomdiskon = (TextView) findViewById(R.id.invdiskon);
        TextView txtsubtotal = (TextView) findViewById(R.id.invsubtotal);

        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        txtkodebooking.setText(sharedpreferences.getString("kode_booking",""));
        // Shown as arrival date, then " - ", then departure date, as the strings were stored.
        txtperiode.setText(sharedpreferences.getString("tgldatang","") + " - " + sharedpreferences.getString("tglpergi",""));
        txtnama.setText(sharedpreferences.getString("namapemesan",""));
        txtemail.setText(sharedpreferences.getString("emailpemesan",""));
        txtnotelp.setText(sharedpreferences.getString("notelppemesan",""));
        txtnamajenis.setText(sharedpreferences.getString("nama_jenis",""));
        txtjmlkamar.setText(sharedpreferences.getString("jml_room","") + " Kamar");
        // These three keys must hold whole-number strings; Integer.parseInt throws
        // NumberFormatException on the empty default or on a value beyond int range, which ends
        // onCreate.
        int subtotal = Integer.parseInt(sharedpreferences.getString("subtotal",""));
        int nomdiskon = Integer.parseInt(sharedpreferences.getString("nomdiskon",""));
        int totalbayar = Integer.parseInt(sharedpreferences.getString("grandtotal",""));
        txtsubtotal.setText("Rp. " + formatter.format(subtotal));
        txtnomdiskon.setText("Rp. " + formatter.format(nomdiskon));
        txttotalbayar.setText("Rp. " + formatter.format(totalbayar));
    }

    /**
     * Starts HomeActivity without any intent flags and without finishing this screen.
     */
    public void goHome(View view) {
        Intent in = new Intent(InvoiceActivity.this, HomeActivity.class);
        startActivity(in);
    }

}

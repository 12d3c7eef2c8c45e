/*
 * Builds the booking confirmation from the "BookingSetting" preferences and the payment method
 * passed as the VAR_METODE_BAYAR extra. onCreate fills the guest and stay fields, then turns each
 * night's price into a row and sums price times room count. The totals are written back to the
 * same preferences before the pay button can be used. If the price list cannot be parsed, the
 * button is disabled and the error is shown. toPembayaran picks the next screen from the method
 * name.
 */
package com.jalvotra.hotel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotra.hotel.util.MessageDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;

/**
 * The booking confirmation: the guest's data, the price of each night from "listharga" and the
 * totals. It stores "subtotal", "nomdiskon" and "grandtotal" for the payment screens and the
 * invoice, then opens the payment screen of the chosen method.
 */
public class KonfirmasiActivity extends AppCompatActivity {
    /**
     * Holds the guest and stay data read in onCreate and receives the computed totals.
     */
    SharedPreferences sharedpreferences;
    /**
     * Kept as a field because the click handler toPembayaran reads it after onCreate.
     */
    String metodebayar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konfirmasi);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Konfirmasi Pemesanan");

        metodebayar = getIntent().getExtras().getString("VAR_METODE_BAYAR");
        sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        // Groups thousands and drops decimals, e.g. 1250000 becomes "1,250,000"; the separator
        // symbol follows the default locale.
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        ((TextView) findViewById(R.id.konfnamapemesan)).setText(sharedpreferences.getString("namapemesan", ""));
        ((TextView) findViewById(R.id.konfemailpemesan)).setText(sharedpreferences.getString("emailpemesan", ""));
        ((TextView) findViewById(R.id.konfnotelppemesan)).setText(sharedpreferences.getString("notelppemesan", ""));
        ((TextView) findViewById(R.id.konfnamajenis)).setText(sharedpreferences.getString("nama_jenis", ""));
        ((TextView) findViewById(R.id.konfperiodetgl)).setText(sharedpreferences.getString("tgldatang", "") + " - " + sharedpreferences.getString("tglpergi", ""));
        ((TextView) findViewById(R.id.konfjmlroom)).setText(sharedpreferences.getString("jml_room", "") + " Kamar");
        ((TextView) findViewById(R.id.konfmetodebayar)).setText(metodebayar);

        try {
            // "listharga" is {"list":[{"tanggal":..., "harga":...}, ...]}: one entry per night,
            // the price of one room.
            JSONArray list = new JSONObject(sharedpreferences.getString("listharga", "")).getJSONArray("list");
            // A missing key counts as one room.
            int jmlroom = Integer.parseInt(sharedpreferences.getString("jml_room", "1"));
            LinearLayout listharga = (LinearLayout) findViewById(R.id.konflistharga);
            int subtotal = 0;
            for (int i = 0; i < list.length(); i++) {
                JSONObject malam = list.getJSONObject(i);
                int harga = malam.getInt("harga");
                // Example: a night priced 350000 with 2 rooms adds 700000 to the subtotal.
                subtotal += harga * jmlroom;
                TextView row = new TextView(this);
                // Each row shows the date, the room count and the one-room price, e.g. "... 2 x
                // Rp. 350,000".
                row.setText(malam.getString("tanggal") + "   " + jmlroom + " x Rp. " + formatter.format(harga));
                listharga.addView(row);
            }
            // No screen enters a voucher ("voucher" is always "false"), so there is no discount.
            int nomdiskon = 0;
            int grandtotal = subtotal - nomdiskon;

            // commit() writes synchronously, so the totals are stored before the user can tap the
            // pay button and the next screens read them.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("subtotal", String.valueOf(subtotal));
            editor.putString("nomdiskon", String.valueOf(nomdiskon));
            editor.putString("grandtotal", String.valueOf(grandtotal));
            editor.commit();

            ((TextView) findViewById(R.id.konfsubtotal)).setText("Rp. " + formatter.format(subtotal));
            ((TextView) findViewById(R.id.konfdiskon)).setText("Rp. " + formatter.format(nomdiskon));
            ((TextView) findViewById(R.id.konftotalbayar)).setText("Rp. " + formatter.format(grandtotal));
        } catch (JSONException e) {
            // With no valid price list no totals were stored, so blocking the pay button keeps the
            // payment screens from reading missing or earlier totals.
            findViewById(R.id.btnkonfbayar).setEnabled(false);
            new MessageDialog().MessageDialog(this, getResources().getString(R.string.app_name), "JSONException : " + e.toString());
        }
    }

    /**
     * Layout click handler: cards go to PembayaranCcActivity, the virtual accounts to their own
     * screens.
     */
    public void toPembayaran(View view) {
        Class<?> next;
        // Matching ignores case; any method other than the three named ones, including an unknown
        // name, falls through to BniVaActivity.
        if (metodebayar.equalsIgnoreCase("Kartu Kredit") || metodebayar.equalsIgnoreCase("Bni Debit Online")) {
            next = PembayaranCcActivity.class;
        } else if (metodebayar.equalsIgnoreCase("Bank Transfer")) {
            next = BankTransferActivity.class;
        } else {
            next = BniVaActivity.class;
        }
        startActivity(new Intent(this, next));
    }
}

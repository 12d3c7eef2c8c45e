/*
 * Opens each tile of the home screen's in-hotel menu and checks the list it shows and the detail
 * or action one row leads to. The open helper taps a tile and takes the screen that tap starts;
 * waits on text keep each check until the server's data is drawn. Lists built by adapters are read
 * through getView with no recycled view, so rows outside the visible area are read too.
 */
package com.jalvotra.hotel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.jalvotra.hotel.Screens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-hotel menu of the home screen and the lists and details it opens. */
@RunWith(RobolectricTestRunner.class)
public class InHotelMenuTest {

    /**
     * Each call opens a fresh home screen before tapping the tile.
     */
    private static Activity open(int tile, Class<? extends Activity> screen) {
        openHome().findViewById(tile).performClick();
        return follow(screen);
    }

    /**
     * Each category row becomes "Category: place place …", built from the category name and the
     * names in its horizontal list, so the order of categories and of places inside each is
     * checked in one comparison.
     */
    @Test
    public void nearbyPlacesComeOneRowPerCategoryAndOpenTheirDetail() {
        Activity places = open(R.id.ihe_menu_rec_area, LokasiSekitarHotelActivity.class);
        waitForText(places, "Wisata");
        List<String> rows = new ArrayList<>();
        ListView list = (ListView) places.findViewById(R.id.listviewlokasi);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View category = list.getAdapter().getView(i, null, list);
            String row = textIn(category, R.id.nama_kategori_lokasi) + ":";
            // The horizontal list keeps its items inside a single child group, which is why the
            // names are read from child 0.
            ViewGroup thumbs = (ViewGroup) ((ViewGroup) category.findViewById(R.id.horizontallistlokasi)).getChildAt(0);
            for (int j = 0; j < thumbs.getChildCount(); j++) row += " " + textIn(thumbs.getChildAt(j), R.id.nama_lokasi);
            rows.add(row);
        }
        assertEquals(asList("Wisata: Gedung Sate Jalan Braga", "Kuliner: Warung Batagor Kingsley", "Belanja: Pasar Baru"), rows);

        ((View) waitForText(places, "Jalan Braga").getParent()).performClick();
        Activity place = follow(LokasiSekitarDetailActivity.class);
        assertEquals("Jalan Braga", text(place, R.id.detail_title_lokasi));
        assertEquals("Jl. Braga", text(place, R.id.detail_alamat_lokasi));
        assertEquals("2 km", text(place, R.id.detail_jarak_lokasi));
        assertEquals("Jalan tua dengan kafe, galeri dan bangunan art deco.", text(place, R.id.detail_deskripsi_lokasi));
    }

    /**
     * A facility row opens its detail, which shows the location and description of that facility.
     */
    @Test
    public void facilityRowOpensItsDetail() {
        Activity facilities = open(R.id.ihe_menu_facility, FasilitasHotelListActivity.class);
        rowOf(waitForText(facilities, "Pusat Kebugaran")).performClick();
        Activity facility = follow(FasilitasHotelDetailActivity.class);
        assertEquals("Lantai 5", text(facility, R.id.detail_alamat_fasilitas));
        assertEquals("Alat fitness lengkap, buka 24 jam untuk tamu hotel.", text(facility, R.id.detail_deskripsi_fasilitas));
    }

    /**
     * An event row opens its detail, with the venue, the date range and the description.
     */
    @Test
    public void eventRowOpensItsDetailWithDatesAndDescription() {
        Activity events = open(R.id.ihe_menu_event, TrendingEventListActivity.class);
        rowOf(waitForText(events, "Festival Kuliner Bandung")).performClick();
        Activity event = follow(TrendingEventDetailActivity.class);
        assertEquals("Lapangan Gasibu", text(event, R.id.detail_alamat_event));
        assertEquals("01/08/2026 - 03/08/2026", text(event, R.id.detail_periode_event));
        assertEquals("Ratusan stan makanan khas Jawa Barat.", text(event, R.id.detail_deskripsi_event));
    }

    /**
     * Tapping the police row asks the dialer for its number without calling; then each row's icon
     * is read back as the drawable resource it was made from, so the right icon for each kind of
     * contact is checked in list order.
     */
    @Test
    public void emergencyContactsShowTheIconOfTheirKindAndOpenTheDialer() {
        Activity contacts = open(R.id.ihe_menu_emgcontact, EmergencyContactActivity.class);
        rowOf(waitForText(contacts, "Polisi")).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:110", dial.getDataString());

        ListView list = (ListView) contacts.findViewById(R.id.listviewkontak);
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            icons.add(shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        }
        // Hotel, Polisi, Ambulance, Pemadam Kebakaran, Rumah Sakit, PMI, PDAM and PLN Bandung
        assertEquals(asList(R.drawable.hotel, R.drawable.polisi, R.drawable.ambulace, R.drawable.pemadam,
                R.drawable.rumahsakit, R.drawable.pmi, R.drawable.pdam, R.drawable.pln), icons);
    }

    /**
     * The review page is loaded as HTML data into the WebView, so the test waits until such a load
     * has happened and then searches its HTML; the progress text must be hidden by then.
     */
    @Test
    public void reviewPageShowsTheHotelsReviews() {
        Activity review = open(R.id.ihe_menu_review, ReviewActivity.class);
        WebView page = (WebView) review.findViewById(R.id.webreview);
        waitFor("the review page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Review Hotel Kenanga Bandung") && html.contains("Nyaman dan bersih"));
        assertEquals(View.GONE, review.findViewById(R.id.txprogress).getVisibility());
    }

    private static String textIn(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

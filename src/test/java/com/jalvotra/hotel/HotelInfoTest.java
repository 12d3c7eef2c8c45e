/*
 * Follows the hotel's own pages: the drawer's profile and gallery items, and the promo slideshow
 * on the start screen down to a booking. Each test taps a view, takes the screen that tap starts
 * with follow, and waits for text that arrives from the server before checking fields. The booking
 * step checks only the started intent's extras, compared with the dates the promo detail shows.
 */
package com.jalvotra.hotel;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.jalvotra.hotel.Screens.*;
import static org.junit.Assert.assertEquals;

/** The hotel's own pages reached from the home screen's drawer and promo slideshow. */
@RunWith(RobolectricTestRunner.class)
public class HotelInfoTest {

    /**
     * The profile's text comes after load, so the hotel name is waited for first; the map image
     * loads on its own and is polled separately. The location screen is then started directly with
     * an intent from the profile.
     */
    @Test
    public void drawerOpensHotelProfileWithItsLocationAndMap() {
        drawer(launchApp(), R.id.nav_profil_hotel);
        Activity profile = follow(ProfilHotelActivity.class);
        waitForText(profile, "Hotel Kenanga Bandung");
        assertEquals("Jl. Kenanga No. 12\nBandung 40115", text(profile, R.id.labelalamat));
        assertEquals("022-4201234", text(profile, R.id.labelnotelp));
        assertEquals("Stasiun Bandung 3 km, halte bus di depan hotel", text(profile, R.id.txtransport));
        assertEquals("Bandara Husein Sastranegara 6 km", text(profile, R.id.txbandara));
        ImageView map = (ImageView) profile.findViewById(R.id.gbrhotel);
        waitFor("the map image", () -> map.getDrawable() != null);

        Activity location = start(LokasiActivity.class, new Intent(profile, LokasiActivity.class));
        waitForText(location, "Lokasi Hotel");
    }

    /**
     * Tapping the Deluxe Room cell opens three full-screen slides at item 1. Only the page whose
     * left edge equals the pager's scroll offset is in view; with page width w and item 1 that is
     * the page at w, and tapping its picture must toast the photo's caption.
     */
    @Test
    public void galleryPhotoOpensFullScreenSlidesAtThatPhoto() {
        drawer(launchApp(), R.id.nav_gallery);
        Activity gallery = follow(GalleryActivity.class);
        View cell = (View) waitForText(gallery, "Deluxe Room").getParent();
        waitForText(gallery, "Lobi");
        cell.findViewById(R.id.galleryimg).performClick();

        Activity slides = follow(GallerySlideActivity.class);
        ViewPager pager = (ViewPager) slides.findViewById(R.id.galleryviewpager);
        // Three photos in the gallery, and the tapped one is second, hence item 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        waitFor("the slides", () -> pager.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) page.findViewById(R.id.picture).performClick();
        }
        assertEquals("Deluxe Room", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The booking dates sent come from the detail's two date fields, so the test compares against
     * what the detail screen shows rather than fixed dates.
     */
    @Test
    public void promoSlideLeadsToOffersThenDetailThenBooking() {
        MainActivity main = launchApp();
        ((View) waitForText(main, "Liburan Keluarga").getParent()).performClick();

        Activity offers = follow(ListPromoActivity.class);
        View row = (View) waitForText(offers, "Liburan Keluarga").getParent();
        row.findViewById(R.id.itempromoimg).performClick();

        Activity detail = follow(DetailPromoActivity.class);
        assertEquals("Liburan Keluarga", text(detail, R.id.promodetailjudul));
        assertEquals("01/06/2025 - 31/12/2027", text(detail, R.id.promodetailperiode));
        assertEquals("Family Suite hemat 15%, sarapan untuk empat orang.", text(detail, R.id.promodetaildesk));
        detail.findViewById(R.id.promodetailbooknow).performClick();

        Intent book = nextStarted();
        assertEquals(CekRoomActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(text(detail, R.id.tglbooking1), book.getStringExtra("VAR_TGLDATANG"));
        assertEquals(text(detail, R.id.tglbooking2), book.getStringExtra("VAR_TGLPERGI"));
        assertEquals("1", book.getStringExtra("VAR_PERSON"));
    }
}

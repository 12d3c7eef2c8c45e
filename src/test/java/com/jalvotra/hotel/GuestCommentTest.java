/*
 * Drives the comment screens as a guest would, from the home screen's comment tile to the list and
 * the add form, with the Screens helpers doing the waiting and the following of started screens.
 * Small private helpers open the list and the form and type into the login, registration and
 * comment forms; the tests chain them. A list check reads the first row of R.id.listviewcomment,
 * which is null until rows exist, so waits on it poll until the server's answer is shown. Comment
 * texts carry System.nanoTime() so that each run looks for a text no earlier run has posted.
 */
package com.jalvotra.hotel;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotra.hotel.util.MyWebService;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.jalvotra.hotel.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Guest comments, member login or registration, and a new comment. */
@RunWith(RobolectricTestRunner.class)
public class GuestCommentTest {

    /**
     * Opens the home screen, taps its comment tile and returns the comment list screen that the
     * tap starts.
     */
    private static CommentActivity comments() {
        openHome().findViewById(R.id.ihe_menu_comment).performClick();
        return (CommentActivity) follow(CommentActivity.class);
    }

    /**
     * Returns null while the list has no child views yet, so a waitFor on a non-null result holds
     * until the first answer from the server has been drawn.
     */
    private static String firstComment(Activity comments) {
        ListView list = (ListView) comments.findViewById(R.id.listviewcomment);
        return list.getChildCount() == 0 ? null : textIn(list.getChildAt(0), R.id.isicomment);
    }

    private static String textIn(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The add form is reached through the list's options menu item, not through a view in the
     * layout.
     */
    private static CommentAddActivity addComment(CommentActivity comments) {
        shadowOf(comments).clickMenuItem(R.id.btn_add_comment);
        return (CommentAddActivity) follow(CommentAddActivity.class);
    }

    /**
     * Only presses login; the caller waits for the outcome, since the answer arrives after the
     * click returns.
     */
    private static void login(CommentAddActivity form, String email, String password) {
        type(form, R.id.username, email);
        type(form, R.id.password, password);
        form.findViewById(R.id.btn_login).performClick();
    }

    private static void register(CommentAddActivity form, String name, String email, String password, String again) {
        type(form, R.id.regnama, name);
        type(form, R.id.regemail, email);
        type(form, R.id.regpassword, password);
        type(form, R.id.regkonfpassword, again);
        form.findViewById(R.id.btn_daftar).performClick();
    }

    private static void comment(CommentAddActivity form, String email, String text) {
        type(form, R.id.komenemail, email);
        type(form, R.id.komenisi, text);
        form.findViewById(R.id.btn_submit).performClick();
    }

    /**
     * Checks the list order and the pull to refresh: a comment posted straight to the server after
     * the list has loaded must appear as the new first row only after onRefresh.
     */
    @Test
    public void commentsListNewestFirstAndPullingRefreshesThem() throws Exception {
        CommentActivity comments = comments();
        waitFor("the comments", () -> firstComment(comments) != null);
        ListView list = (ListView) comments.findViewById(R.id.listviewcomment);
        // Only the length of the first row's date text is checked, not its value, so the assertion
        // does not depend on when that comment was posted.
        assertEquals(17, textIn(list.getChildAt(0), R.id.tglcomment).length());
        View withPhoto = rowOf(waitForText(comments, "Sarapannya enak, kamarnya bersih."));
        ImageView photo = (ImageView) withPhoto.findViewById(R.id.fotomember);
        // The member photo is filled in after the row is drawn, so it is polled for rather than
        // read at once.
        waitFor("the member's photo", () -> photo.getDrawable() != null);

        // The nanoTime suffix makes this text unique, so seeing it in the first row proves the
        // refresh fetched this very comment and not one from an earlier run.
        String news = "Pelayanan cepat " + System.nanoTime();
        MyWebService.callHttpRequestGeneral("https://booking.example/app/api/postcomment", "POST", Arrays.asList(
                new BasicNameValuePair("keyid", "hk-7f3a91c2"), new BasicNameValuePair("idm", "2"),
                new BasicNameValuePair("komentar", news), new BasicNameValuePair("platform", "android")));
        comments.onRefresh(); // what SwipeRefreshLayout calls when the list is pulled down
        waitFor("the refreshed comments", () -> news.equals(firstComment(comments)));
        // The comment was posted with idm "2", and the list is expected to name that member Sari
        // Dewi.
        assertEquals("Sari Dewi", textIn(list.getChildAt(0), R.id.namamember));
        // Sari has no photo: the row recycled from Budi's shows none
        assertNull(((ImageView) list.getAdapter().getView(0, withPhoto, list).findViewById(R.id.fotomember)).getDrawable());
    }

    /**
     * After a good login the comment form takes the member's email over; sending then closes the
     * form, shows the success message and opens the list, where the new comment comes first.
     */
    @Test
    public void memberLogsInThenHisNewCommentIsListed() {
        CommentAddActivity form = addComment(comments());
        login(form, "budi@example.com", "budi123");
        waitForText(form, "Login Berhasil !");
        assertEquals("budi@example.com", ((EditText) form.findViewById(R.id.komenemail)).getText().toString());

        String mine = "Kamar tenang, cocok untuk kerja " + System.nanoTime();
        type(form, R.id.komenisi, mine);
        form.findViewById(R.id.btn_submit).performClick();
        // Sending finishes the form, so isFinishing marks the point where the server has answered.
        waitFor("the comment to be sent", form::isFinishing);
        assertEquals("Komentar berhasil dikirim", dialogMessage());

        // The list reached after sending is the one the form started, not the one opened at the
        // start of the test.
        Activity comments = follow(CommentActivity.class);
        waitFor("the new comment", () -> mine.equals(firstComment(comments)));
        assertEquals("Budi Santoso", textIn(((ListView) comments.findViewById(R.id.listviewcomment)).getChildAt(0), R.id.namamember));
    }

    /**
     * A wrong password leaves the comment form hidden; each bad registration (empty email,
     * differing confirmation, malformed email, an email already used) is refused with its own
     * message, and only a fresh email signs the guest in.
     */
    @Test
    public void loginAndRegistrationAreCheckedBeforeTheGuestIsSignedIn() {
        CommentAddActivity form = addComment(comments());
        login(form, "budi@example.com", "salah");
        waitForText(form, "Email atau password salah");
        assertEquals(View.GONE, form.findViewById(R.id.formkomentar).getVisibility());

        form.findViewById(R.id.linkdaftar).performClick();
        register(form, "Dewi", "", "rahasia", "rahasia");
        assertEquals("form belum lengkap", dialogMessage());
        register(form, "Dewi", "dewi@example.com", "rahasia", "rahasi4");
        assertEquals("Password dan konfirmasi tidak sama", dialogMessage());
        register(form, "Dewi", "dewi.example.com", "rahasia", "rahasia");
        // A malformed email is marked on the field itself and also reported with a toast, unlike
        // the two earlier cases, which use a dialog.
        assertEquals("Email tidak valid", ((EditText) form.findViewById(R.id.regemail)).getError().toString());
        assertEquals("Terdapat kesalahan pada data inputan anda", ShadowToast.getTextOfLatestToast());
        register(form, "Dewi", "sari@example.com", "rahasia", "rahasia");
        waitForText(form, "Email sari@example.com sudah terdaftar");

        // A new email per run, since an email registered once would be refused as already taken on
        // the next run.
        String email = "dewi" + System.nanoTime() + "@example.com";
        register(form, "Dewi: Tamu", email, "rahasia", "rahasia");
        waitForText(form, "Login Berhasil !");
        assertEquals(View.VISIBLE, form.findViewById(R.id.formkomentar).getVisibility());
        assertEquals(email, ((EditText) form.findViewById(R.id.komenemail)).getText().toString());
    }

    /**
     * Empty text or empty email is refused at once with a dialog; text of spaces only passes that
     * check but is refused after it, and no screen is started.
     */
    @Test
    public void commentFormNeedsTextAndEmail() {
        CommentAddActivity form = addComment(comments());
        login(form, "sari@example.com", "sari123");
        waitForText(form, "Login Berhasil !");

        comment(form, "sari@example.com", "");
        assertEquals("form belum lengkap", dialogMessage());
        comment(form, "", "Bagus");
        assertEquals("form belum lengkap", dialogMessage());
        comment(form, "sari@example.com", "   ");
        waitForText(form, "Komentar kosong");
        assertNull(nextStarted());
    }
}

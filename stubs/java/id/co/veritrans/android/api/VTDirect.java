// Stand-in for the Veritrans card payment SDK (a billing service that cannot be had). It answers
// unpaid: getToken fails, unless a test's own call to handOutToken makes it hand out a token.
package id.co.veritrans.android.api;

import id.co.veritrans.android.api.VTInterface.ITokenCallback;
import id.co.veritrans.android.api.VTModel.VTCardDetails;
import id.co.veritrans.android.api.VTModel.VTToken;

public class VTDirect {
    private static VTToken testToken;
    private VTCardDetails card_details;

    /** For tests only: the token (and 3-D Secure page) that later getToken calls hand out. */
    public static void handOutToken(VTToken token) {
        testToken = token;
    }

    public void setCard_details(VTCardDetails card_details) {
        this.card_details = card_details;
    }

    public void getToken(ITokenCallback callback) {
        if (testToken == null) {
            callback.onError(new Exception("Card payment service unavailable: the card was not charged"));
        } else {
            callback.onSuccess(testToken);
        }
    }
}

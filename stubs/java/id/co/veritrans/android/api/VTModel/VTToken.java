// Stand-in for the Veritrans card payment SDK's token (a billing service that cannot be had).
package id.co.veritrans.android.api.VTModel;

public class VTToken {
    private final String token_id;
    private final String redirect_url;

    public VTToken(String token_id, String redirect_url) {
        this.token_id = token_id;
        this.redirect_url = redirect_url;
    }

    public String getToken_id() {
        return token_id;
    }

    public String getRedirect_url() {
        return redirect_url;
    }
}

// Stand-in for the Veritrans card payment SDK's token callback (a billing service that cannot be had).
package id.co.veritrans.android.api.VTInterface;

import id.co.veritrans.android.api.VTModel.VTToken;

public interface ITokenCallback {
    void onSuccess(VTToken token);

    void onError(Exception ex);
}

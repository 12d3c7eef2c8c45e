// Stand-in for the Veritrans card payment SDK's card details (a billing service that cannot be had).
package id.co.veritrans.android.api.VTModel;

public class VTCardDetails {
    String card_number, card_cvv, bank, gross_amount;
    int card_exp_month, card_exp_year;
    boolean secure;

    public void setCard_number(String card_number) { this.card_number = card_number; }

    public void setCard_cvv(String card_cvv) { this.card_cvv = card_cvv; }

    public void setCard_exp_month(int card_exp_month) { this.card_exp_month = card_exp_month; }

    public void setCard_exp_year(int card_exp_year) { this.card_exp_year = card_exp_year; }

    public void setBank(String bank) { this.bank = bank; }

    public void setSecure(boolean secure) { this.secure = secure; }

    public void setGross_amount(String gross_amount) { this.gross_amount = gross_amount; }
}

package com.jalvotra.hotel.util;

/**
 * A spinner entry: the value (a month number for the card expiry) and the text shown.
 */
public class CustomSpinner {
    public int id;
    private final String num;
    private final String label;

    public CustomSpinner(int id, String num, String label) {
        this.id = id;
        this.num = num;
        this.label = label;
    }

    @Override
    public String toString() {
        // A spinner whose adapter shows toString() displays this. For example, num "03" and label
        // "Mar" give "03 Mar".
        return num + " " + label;
    }
}

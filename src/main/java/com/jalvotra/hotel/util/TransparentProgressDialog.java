/*
 * Builds a title-less dialog whose transparent window holds the image above the text. show()
 * starts an endless one-second rotation of the image each time the dialog appears.
 */
package com.jalvotra.hotel.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A see-through blocking overlay with a turning loading image and a text.
 */
public class TransparentProgressDialog extends Dialog {
    private final ImageView image;

    public TransparentProgressDialog(Context context, String message, int drawableRes) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        image = new ImageView(context);
        image.setImageResource(drawableRes);
        layout.addView(image);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        layout.addView(text);
        setContentView(layout);
    }

    @Override
    public void show() {
        super.show();
        // A pivot of 0.5 relative to itself turns the image about its own centre; the animation is
        // rebuilt on each show, so it restarts after a dismiss.
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1000);
        image.startAnimation(anim);
    }
}

/*
 * Feeds a ViewPager with one page per map in data, each showing "nama_info" as a caption over the
 * "gbr_info" image. instantiateItem inflates and attaches a page and returns that view as its key
 * object. isViewFromObject compares against that key, and destroyItem removes it. Tapping a page
 * opens ListInfoActivity with the page position as a string extra.
 */
package com.jalvotra.hotel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotra.hotel.ListInfoActivity;
import com.jalvotra.hotel.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SlideInfoAdapter extends PagerAdapter {
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader;

    public SlideInfoAdapter(Activity a, ArrayList<HashMap<String, String>> d)
    {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        Log.d("PageAdapter", "intialized");
    }

    @Override
    public int getCount() {
        return data.size();
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is the page's own root view, so an identity check is enough; the cast requires
        // the root of slide_info_item to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }
    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        // Inflated with attachToRoot set to false so the page is added to the container exactly
        // once, below.
        View vi = inflater.inflate(R.layout.slide_info_item, container, false);

        HashMap<String, String> daftarslideinfo = new HashMap<String, String>();
        daftarslideinfo = data.get(position);

        Log.d("PageAdapter", "gbr info: "+daftarslideinfo.get("gbr_info"));

        //for text-overlay
        TextView txtinfo = (TextView)vi.findViewById(R.id.infocaption);
        txtinfo.setText(daftarslideinfo.get("nama_info"));

        //for images
        ImageView imginfo = (ImageView)vi.findViewById(R.id.infoimg);
        imageLoader.DisplayImage(daftarslideinfo.get("gbr_info"), imginfo);

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), ListInfoActivity.class);
                Bundle extras=new Bundle();
                // The position is sent as text, for example "2" for the third slide, rather than
                // the slide's data.
                extras.putString("position_info", String.valueOf(position));

                intent.putExtras(extras);

                activity.startActivity(intent);
            }
        });

        // The page must already be in the container when it is returned to the pager.
        container.addView(vi);
        return vi;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added, using the same RelativeLayout cast.
        container.removeView((RelativeLayout) object);
    }



}

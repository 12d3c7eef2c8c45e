/*
 * Pages through a list of product maps, reading only "nama_jenis" and "gbr_utama" from each.
 * instantiateItem inflates a page, adds it to the container, and returns the view itself as the
 * page key. isViewFromObject compares against that key, and destroyItem removes the same view
 * again.
 */
package com.jalvotra.hotel;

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

import com.jalvotra.hotel.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pager of product slides; each page shows one product's name and image, and a tap opens the full
 * cached list.
 */
public class SlideProductAdapter extends PagerAdapter {


    private Activity activity;
    private ArrayList<HashMap<String,String>> data;
    private LayoutInflater inflater = null;
    public ImageLoader imageLoader;

    public SlideProductAdapter(Activity a, ArrayList<HashMap<String, String>> d){
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
        Log.d("PageAdapter","intialized");
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast requires the root of slide_promo_item to be a RelativeLayout, or a
        // ClassCastException is thrown.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false, so the explicit addView below is what places the page
        // in the pager.
        View vi = inflater.inflate(R.layout.slide_promo_item, container, false);
        HashMap<String, String> item = new HashMap<>();

        item = data.get(position);
        Log.d("PageAdapter","gbr product: "+item.get("gbr_utama"));
        TextView txtpromo = (TextView) vi.findViewById(R.id.promocaption);
        txtpromo.setText(item.get("nama_jenis"));
        ImageView imgpromo = (ImageView)vi.findViewById(R.id.promoimg);
        imageLoader.DisplayImage(item.get("gbr_utama"), imgpromo);

        // Every page starts the same screen, whatever its position: RoomActivity in "slideall"
        // mode, which lists the "productlist" cache.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), RoomActivity.class);
                Bundle extras = new Bundle();
                extras.putString("kategori","slideall"); //bawa parameter kategori display all
                intent.putExtras(extras);
                activity.startActivity(intent);
            }
        });
        container.addView(vi);
        return vi;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes exactly the view that instantiateItem returned as this page's key.
        container.removeView((RelativeLayout) object);
    }
}

/*
 * Pages through the gallery images one per screen, starting at the index passed in by
 * GalleryActivity. The slides are not fetched here: onCreate reads the JSON array that
 * GalleryActivity cached under "gallerylist". This screen therefore shows nothing unless that list
 * has been stored. The inner adapter inflates each page on demand, loads its "gbr_gallery" image
 * and shows the item's title in a toast when tapped.
 */
package com.jalvotra.hotel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvotra.hotel.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GallerySlideActivity extends Activity {
    JSONObject json;
    JSONArray jlist;
    SharedPreferences SP;
    ImageLoader imageLoader;
    ViewPager viewPager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_slide);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The extra must be present; an empty string keeps the pager on page 0.
        String position = extras.getString("position");

        imageLoader = new ImageLoader(GallerySlideActivity.this);

        SP = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        String gallerylist = SP.getString("gallerylist", "");
        jlist = null;
        // With no cached list the pager never gets an adapter and stays empty.
        if (!gallerylist.equals("")) {
            try {
                jlist = new JSONArray(gallerylist);
                if (jlist.length() > 0) {
                    for (int i = 0; i < jlist.length(); i++) {
                        JSONObject c = jlist.getJSONObject(i);
                    }
                }

                Log.d("GALLERY SLIDE", String.valueOf(jlist.length()));

                viewPager = (ViewPager) findViewById(R.id.galleryviewpager);
                GallerySlideAdapter gslideadapter = new GallerySlideAdapter(jlist);
                viewPager.setAdapter(gslideadapter);

                // Called after setAdapter because the pager needs the page count; "2", for
                // example, opens the third slide.
                if(!position.equals(""))
                    viewPager.setCurrentItem(Integer.parseInt(position));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An inner class, so it shares the activity's imageLoader and can build toasts against it; it
     * reads the same JSONArray the activity parsed.
     */
    private class GallerySlideAdapter extends PagerAdapter{

        public JSONArray slides;

        private LayoutInflater inflater;

        public GallerySlideAdapter(JSONArray slides) {
            this.slides = slides;
        }

        @Override
        public int getCount() {
            return slides.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own root view, the object instantiateItem returns.
            return view == object;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) GallerySlideActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(R.layout.gallery_slide_item, container, false);
            ImageView img  = (ImageView) viewLayout.findViewById(R.id.picture);
            try {
                final JSONObject finalItem = slides.getJSONObject(position);
                imageLoader.DisplayImage(finalItem.getString("gbr_gallery"), img);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Toast.makeText(GallerySlideActivity.this, finalItem.getString("title"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The page is added to the container only when its item parses; a failing item
                // still returns its view, unattached.
                container.addView(viewLayout);

            } catch (JSONException e) {
                e.printStackTrace();
            }



            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page root that instantiateItem returned as the key.
            container.removeView((LinearLayout) object);
        }
    }
}

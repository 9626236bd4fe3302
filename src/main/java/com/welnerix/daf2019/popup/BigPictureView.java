/*
 * Shows image URLs as full-screen pages that swipe left and right, and closes when the exit button
 * is tapped. The list is read once in onCreate and shared with the adapter. The adapter builds one
 * ImageView per page when the pager asks for it, starts loading that page's URL into it, and drops
 * it when the pager releases it.
 */
package com.welnerix.daf2019.popup;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welnerix.Moudle.ImageCenterV2;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.R;

import java.util.ArrayList;

/** Full-screen pictures: swipes through the URLs of the "Images" extra; the close button goes back. */
public class BigPictureView extends DafActivity {
    ArrayList<String> Images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.big_picture_view);

        // A missing extra becomes an empty list, so getCount returns 0 and the pager shows nothing
        // instead of failing on null.
        Images = getIntent().getStringArrayListExtra("Images");
        if (Images == null)
            Images = new ArrayList<String>();

        ViewPager vp_images = (ViewPager) findViewById(R.id.vp_images);
        vp_images.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return Images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The key object of each page is the ImageView that instantiateItem returns, so
                // comparing identity is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(activity);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageCenterV2.Loader(activity, Images.get(position), iv);
                // The view must be attached here, because the pager only shows what
                // instantiateItem added to the container.
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Reverses instantiateItem, so only the pages the pager keeps stay attached.
                container.removeView((View) object);
            }
        });

        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

/*
 * Shows the four tutorial images from ids as swipeable pages in a ViewPager. The adapter decodes a
 * page's bitmap when the pager creates that page and keeps it in bmps by position. When the page
 * is destroyed it recycles the bitmap and nulls the entry, so only pages the pager holds keep
 * decoded bitmaps. onCreate applies the styled theme and an orange action bar unless the "holo"
 * preference is true. The theme must be set before super.onCreate to take effect.
 */
package com.garralio.mp3amplifier;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class TutorialActivity extends SherlockFragmentActivity {
	private int[] ids = { R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3, R.drawable.tutorial4 };

	private class ContentPagerAdapter extends PagerAdapter {
		Map<Integer, Bitmap> bmps = new HashMap<Integer, Bitmap>();

		@Override
		public void destroyItem(View collection, int position, Object object) {
			ImageView view = (ImageView) object;
			// The image is cleared before recycling so the view never draws a recycled bitmap. The
			// entry becomes null rather than being removed, and instantiateItem treats null like a
			// missing key and decodes again.
			view.setImageResource(0);
			((ViewPager) collection).removeView((View) object);
			
			if (bmps.containsKey(position) && bmps.get(position)!=null) {
				bmps.get(position).recycle();
				bmps.put(position, null);
			}
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return ids.length;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageView imageView = new ImageView(getApplicationContext());
			imageView.findViewById(R.id.img);
			
			Map<String, String> mm = new HashMap<String, String>();
			mm.put("index", String.valueOf(position));
			// An event with the page index is logged each time the pager creates a page, including
			// re-creation after swiping back.
			FlurryAgent.logEvent("CheckImage", mm);
			
			Bitmap bmp;
			if (bmps.containsKey(position) && bmps.get(position)!=null) {
				bmp = bmps.get(position);
			} else {
				bmp = BitmapFactory.decodeResource(getResources(), ids[position]);
				bmps.put(position, bmp);
			}
			
			imageView.setImageBitmap(bmp);

			((ViewPager) container).addView(imageView);
			return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the ImageView itself, so an identity comparison matches it.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("holo", false))
			setTheme(R.style.Theme_Styled);
		
		super.onCreate(savedInstanceState);


		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("holo", false))
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(0xff, 0x88, 0)));

		setContentView(R.layout.tutorial);

		ViewPager vp = (ViewPager) findViewById(R.id.imgpager);
		vp.setAdapter(new ContentPagerAdapter());
	}
}

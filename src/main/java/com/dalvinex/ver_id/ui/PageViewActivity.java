package com.dalvinex.ver_id.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Activity showing pages in a {@link ViewPager}. Subclasses supply the pages and are told which
 * page is selected, the first one included.
 */
public abstract class PageViewActivity extends AppCompatActivity {

    private ViewPager viewPager;

    /**
     * @return Number of pages
     */
    protected abstract int getPageCount();

    /**
     * @param container Pager the page will be added to
     * @param position Page index
     * @return The page's view, not yet added to the container
     */
    protected abstract View createPageView(ViewGroup container, int position);

    /**
     * Called when a page is selected, and for the first page when the activity is created
     * @param position Page index
     */
    public abstract void onPageSelected(int position);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewPager = new ViewPager(this);
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return getPageCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = createPageView(container, position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PageViewActivity.this.onPageSelected(position);
            }
        });
        setContentView(viewPager);
        onPageSelected(viewPager.getCurrentItem());
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}

/*
 * Pages through the three tips using views built by TipFragment.createView. A Next menu item
 * advances one page and becomes Done on the last page, where it closes the activity. Each page
 * selection sets the "tip N of 3" title and invalidates the menu, so onPrepareOptionsMenu relabels
 * the item.
 */
package com.dalvinex.ver_id.ui;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalvinex.ver_id.R;

public class TipsActivity extends PageViewActivity {
    @Override
    protected int getPageCount() {
        // Must stay in step with the three cases TipFragment handles, since any higher position
        // would repeat the first tip.
        return 3;
    }

    @Override
    protected View createPageView(ViewGroup container, int position) {
        return TipFragment.createView(getLayoutInflater(), container, position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tips, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            // On the last page, position 2, the item finishes the activity; otherwise it
            // smooth-scrolls to the next page.
            if (getViewPager().getCurrentItem() >= getPageCount() - 1) {
                finish();
            } else {
                getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (getViewPager().getCurrentItem() == getPageCount() - 1) {
            menu.findItem(R.id.action_next).setTitle(R.string.done);
        } else {
            menu.findItem(R.id.action_next).setTitle(R.string.next);
        }
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        if (getSupportActionBar() != null) {
            switch (position) {
                case 1:
                    getSupportActionBar().setTitle(R.string.tip_2_of_3);
                    break;
                case 2:
                    getSupportActionBar().setTitle(R.string.tip_3_of_3);
                    break;
                default:
                    getSupportActionBar().setTitle(R.string.tip_1_of_3);
            }
        }
        invalidateOptionsMenu();
    }
}

/*
 * Builds a tabbed attendance screen whose tabs depend on the stored user type and on the type
 * extra from the starting intent. onCreate inflates the layout, fills a ViewPager through
 * setupViewPager, links the TabLayout to it and draws 1-pixel black dividers between the tabs. The
 * inner adapter keeps fragments and titles in two parallel lists indexed by page position.
 */
package welberia.salaryconnect.activities.distributor;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.fragments.Attendance_foswise;
import welberia.salaryconnect.fragments.Attendance_summary_old;
import welberia.salaryconnect.fragments.Attendance_summary_old_tm;
import welberia.salaryconnect.fragments.Attendance_tmwise;

import java.util.ArrayList;
import java.util.List;

public class Tab_attendance_summary extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_tabtopachievers, frameLayout);
        tv_head.getLayoutParams().height = 0;
        tv_head.getLayoutParams().width = 0;


        tv_head.setText(getIntent().getStringExtra("type"));

       viewPager = (ViewPager) findViewById(R.id.viewpager);
       // The pager gets its adapter first, so setupWithViewPager below can create one tab per
       // page, titled through getPageTitle.
       setupViewPager(viewPager);

       tabLayout = (TabLayout) findViewById(R.id.tabs);
       tabLayout.setupWithViewPager(viewPager);

       tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorPrimary));
       tabLayout.setSelectedTabIndicatorHeight(5);
       // Child 0 of the TabLayout is treated as the LinearLayout that holds the tabs. A 1x1
       // drawable set as its middle divider draws a one-pixel line between neighbouring tabs.
       LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
       tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
       GradientDrawable drawable = new GradientDrawable();
       drawable.setColor(getResources().getColor(R.color.black));
       drawable.setSize(1, 1);
       tabStrip.setDividerDrawable(drawable);

    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // utype E or F with type TL gives the _tm summary and Attendance_tmwise. Any other case
        // gives Attendance_summary_old, plus a second tab titled by utype: C Champ wise, D Shop
        // wise, E TL wise, F RM wise. Any other utype leaves a single tab. For example, utype D
        // with an empty type gives Attendance summary and Shop wise attendance. The type extra is
        // read only for utype E or F, and there it must be non-null.
        if(get_spdata(getApplicationContext(),"utype").equalsIgnoreCase("E") && getIntent().getStringExtra("type").equalsIgnoreCase("TL")){
            adapter.addFragment(new Attendance_summary_old_tm(), "Attendance summary");
            adapter.addFragment(new Attendance_tmwise(), "TL wise attendance");
        }else if(get_spdata(getApplicationContext(),"utype").equalsIgnoreCase("F") && getIntent().getStringExtra("type").equalsIgnoreCase("TL")){
            adapter.addFragment(new Attendance_summary_old_tm(), "Attendance summary");
            adapter.addFragment(new Attendance_tmwise(), "TL wise attendance");
        }else {
            adapter.addFragment(new Attendance_summary_old(), "Attendance summary");
            if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("C")) {
                adapter.addFragment(new Attendance_foswise(), "Champ wise attendance");
            } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("D")) {
                adapter.addFragment(new Attendance_foswise(), "Shop wise attendance");
            } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("E")) {
                adapter.addFragment(new Attendance_foswise(), "TL wise attendance");
            } else if (get_spdata(getApplicationContext(), "utype").equalsIgnoreCase("F")) {
                adapter.addFragment(new Attendance_foswise(), "RM wise attendance");
            }
        }

        viewPager.setAdapter(adapter);
    }

    /**
     * Pages keep the order in which they were added. getItem and getPageTitle index both lists by
     * the same position, so they stay aligned only while addFragment is the one place that adds to
     * them.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


}

/*
 * Builds the main screen: a ViewPager whose adapter creates one fragment per tab and names each
 * tab from TITLES. The adapter's count, titles and fragments all follow the same position index.
 */
package com.normefen.raatvideoshd;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The launcher: shows the tabs in a ViewPager, titled by its PagerTabStrip.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The order must match the switch in getItem: index 0 is the live cricket tab and index 3 is
     * the kids tab.
     */
    private static final int[] TITLES = {R.string.tab_live_cricket, R.string.tab_movies, R.string.tab_news, R.string.tab_kids};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter keeps the fragments it has created and calls getItem only when a
        // position has none yet.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new TabFragmentLiveCricket();
                    case 1:
                        return new TabFragmentMovies();
                    case 2:
                        return new TabFragmentNews();
                    // Catches position 3, the last tab; getCount keeps positions within 0 to 3.
                    default:
                        return new TabFragmentKids();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
    }
}

/*
 * Shows the tutorial pages in a pager with one shared advance button that steps through them. On
 * the last page the button writes the TUTORIAL_SHOWN flag to the GALRARA preferences, starts
 * MainActivity and closes the tutorial. The tutorial therefore ends only through that button, and
 * the flag is written only at the end.
 */
package com.galrara.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galrara.fragments.TutorialPage1Fragment;
import com.galrara.fragments.TutorialPage2Fragment;
import com.galrara.utils.Shared.PrefKey;

/**
 * First-run tutorial: two pages in a pager. The advance button moves to the next page; on the
 * last page it stores TUTORIAL_SHOWN and opens MainActivity.
 */
public class AppTutorialActivity extends FragmentActivity {

    private ViewPager viewPager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds the advance button, which TutorialPage2Fragment looks up in this
        // activity, so it is set before the pager creates the pages.
        setContentView(R.layout.activity_app_tutorial);

        viewPager = (ViewPager) findViewById(R.id.viewPagerTutorial);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 gives the first page and any other position gives the second, which
                // with a count of 2 means only position 1.
                return position == 0 ? new TutorialPage1Fragment() : new TutorialPage2Fragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        findViewById(R.id.buttonTutorialAdvance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advance();
            }
        });
    }

    private void advance() {
        // Example: on page 0, next is 1 and 1 < 2, so the pager moves. On page 1, next is 2, which
        // is not below 2, so the tutorial ends.
        int next = viewPager.getCurrentItem() + 1;
        if (next < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(next);
        } else {
            // commit writes synchronously, so the flag is stored before MainActivity starts and
            // can read it.
            getSharedPreferences(PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE).edit()
                    .putBoolean(PrefKey.TUTORIAL_SHOWN.getValue(), true).commit();
            MainActivity.start(this);
            // Finishing removes the tutorial from the back stack, so Back from MainActivity does
            // not return to it.
            finish();
        }
    }
}

/*
 * Drives a fresh install from the launcher through the tutorial to the registration screen.
 * MainActivity finishes at once and starts AppTutorialActivity. The test then pages through its
 * ViewPager and checks the advance button's delayed reveal on the second page. The final click
 * returns to MainActivity, which starts BackgroundService and then RegisterActivity1. Each next
 * activity is built by hand from the intent Robolectric recorded, because the shadow application
 * only records starts. The main looper is idled explicitly so that the posted page changes and
 * reveals run.
 */
package com.galrara.app;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galrara.fragments.TutorialPage1Fragment;
import com.galrara.fragments.TutorialPage2Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher shows the tutorial on the first run, then registration while no number is stored. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void tutorialThenRegistration() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class, launch).create();
        // With no number stored, MainActivity finishes during create, so create() alone is enough
        // to observe it.
        assertTrue(launcher.get().isFinishing());

        // getNextStartedActivity pops the recorded intent, so each call hands back the next start
        // exactly once.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppTutorialActivity.class.getName(), next.getComponent().getClassName());
        AppTutorialActivity tutorial = Robolectric.buildActivity(AppTutorialActivity.class, next).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewPagerTutorial);
        View advance = tutorial.findViewById(R.id.buttonTutorialAdvance);
        assertTrue(tutorial.getSupportFragmentManager().getFragments().get(0) instanceof TutorialPage1Fragment);

        advance.performClick();
        // Idling lets the page change and fragment creation posted by the click run before the
        // pager and fragments are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tutorial.getSupportFragmentManager().getFragments().get(1) instanceof TutorialPage2Fragment);
        // the second page hides the button, then reveals it
        assertEquals(View.INVISIBLE, advance.getVisibility());
        // The button is visible after four seconds of looper time, so a single visit's reveal
        // delay is at most 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, advance.getVisibility());
        // back on the page, away and back again within the delays: the last visit's delays hold
        for (int visit = 0; visit < 2; visit++) {
            pager.setCurrentItem(0, false);
            pager.setCurrentItem(1, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Trace: the visits happen at 0 s and 1 s of the loop, and this idle ends 3.5 s after the
        // last visit and 4.5 s after the first. A still hidden button shows the first visit's
        // reveal (at most 4 s) was dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.INVISIBLE, advance.getVisibility());
        // One more second, 4.5 s after the last visit, lets that visit's own reveal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, advance.getVisibility());

        advance.performClick();
        // On the last page the advance button ends the tutorial instead of paging on.
        assertTrue(tutorial.isFinishing());
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs the full create, start and resume, and that is when the service and the
        // registration screen are started. They are read from separate queues, services and
        // activities.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertEquals(BackgroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(RegisterActivity1.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Running the screen through its remaining lifecycle ends it before the next test.
        main.pause().stop().destroy();
    }
}

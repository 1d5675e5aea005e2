/*
 * Tutorial page that animates its countries list: on each onStart, the scroll view scrolls down to
 * the bottom of the text over 7000 ms, and a task queued 7500 ms ahead scrolls it back to the top
 * over another 7000 ms. Touching the text calls stopScrolling, which cancels whichever animators
 * exist and removes the queued upward task.
 */
package com.galrara.fragments;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galrara.app.R;

public class TutorialPage1Fragment extends Fragment {
    private View rootView = null;
    private ScrollView scrollView = null;
    private TextView countriesText = null;

    /**
     * Created inside the posted runnable, so it stays null until that runs; stopScrolling checks
     * for null before cancelling.
     */
    private ObjectAnimator scrollToBottomAnimator = null;
    private ObjectAnimator scrollToTopAnimator = null;
    /**
     * Kept so stopScrolling can remove it from the scroll view's queue before it runs.
     */
    private Runnable scrollToTopTask = null;

    /**
     * Length of each scroll animation; the upward task waits this plus 500 ms.
     */
    private final int SCROLL_DURATION_MS = 7000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tutorial_page_1, container, false);

        countriesText = (TextView)rootView.findViewById(R.id.textViewTutScreenCountries);
        countriesText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stopScrolling();

                // Returning false lets the touch carry on to normal handling, so the user can
                // scroll by hand once the animation stops.
                return false;
            }
        });

        scrollView = (ScrollView)rootView.findViewById(R.id.scrollViewTutScreenCountries);

        return rootView;
    }

    private void scrollToBottom() {
        // Posted to the scroll view's queue, so countriesText.getBottom() is read when the
        // runnable runs rather than during onStart.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Animates the ScrollView's scrollY property from its current value to the text's
                // bottom edge.
                scrollToBottomAnimator = ObjectAnimator.ofInt(
                        scrollView, "scrollY", countriesText.getBottom());

                scrollToBottomAnimator.setDuration(SCROLL_DURATION_MS).start();
            }
        });
    }

    private void scheduleScrollToTop() {
        scrollToTopTask = new Runnable() {
            @Override
            public void run() {
                scrollToTopAnimator = ObjectAnimator.ofInt(
                        scrollView, "scrollY", countriesText.getTop());

                scrollToTopAnimator.setDuration(SCROLL_DURATION_MS).start();
            }
        };
        // The 7500 ms delay starts the upward scroll about half a second after the downward one
        // ends.
        scrollView.postDelayed(scrollToTopTask, SCROLL_DURATION_MS + 500);
    }

    private void startScrolling() {
        scrollToBottom();
        scheduleScrollToTop();
    }

    private void stopScrolling() {
        if (scrollToBottomAnimator != null) {
            scrollToBottomAnimator.cancel();
        }

        // The pending task is removed either way: after a restart a new one waits even though an
        // earlier one already made the upward animator.
        if (scrollToTopAnimator != null) {
            scrollToTopAnimator.cancel();
        }
        scrollView.removeCallbacks(scrollToTopTask);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each onStart starts a new down-and-up cycle.
        startScrolling();
    }
}

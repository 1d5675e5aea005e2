package com.galrara.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrara.app.R;

/**
 * Each time the page becomes visible, hides the time-limit text and the advance button, then
 * reveals the text after 2 s and the button after 4 s.
 */
public class TutorialPage2Fragment extends Fragment {
    private View rootView = null;
    private Button advanceButton = null;
    private TextView timeLimitText = null;

    private final int TEXT_REVEAL_DELAY_MS = 2000;

    private final Handler handler = new Handler();

    public TutorialPage2Fragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tutorial_page_2, container, false);

        timeLimitText = (TextView)rootView.findViewById(R.id.textViewTimeLimit);

        // Looked up from getActivity(), not from rootView, so the button is not part of this fragment's own
        // layout.
        advanceButton = (Button)getActivity().findViewById(R.id.buttonTutorialAdvance);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Runnables posted by an earlier call are dropped, so each reveal waits its full delays.
        handler.removeCallbacksAndMessages(null);
        if (isVisibleToUser) {
            /*
             * Fragment visible, schedule staged reveal
             */

            /*
             * Hide text and advance button
             */
            advanceButton.setVisibility(View.INVISIBLE);
            timeLimitText.setVisibility(View.INVISIBLE);

            /*
             * Schedule reveal of time limit text
             */
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timeLimitText.setVisibility(View.VISIBLE);
                }
            }, TEXT_REVEAL_DELAY_MS);

            /*
             * Schedule reveal of advance button
             */
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    advanceButton.setVisibility(View.VISIBLE);
                }
            }, TEXT_REVEAL_DELAY_MS * 2);
        }
    }
}

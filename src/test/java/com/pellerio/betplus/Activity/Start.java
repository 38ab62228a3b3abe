package com.pellerio.betplus.Activity;

import android.view.View;

import com.pellerio.betplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: Robolectric, the app's host here, starts the screen with the code given
 * as -Dcode, lets time run and prints each text that it shows. When the button shows, it taps it
 * once as a user would. README.md gives the command; Maven's default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AnalysisActivity activity = AnalysisActivityTest.open(System.getProperty("code"), System.out::println, 1000).get();
        AnalysisActivityTest.idle(12000);
        View button = activity.findViewById(R.id.analysis_button);
        if (button.getVisibility() == View.VISIBLE) {
            System.out.println("[the button shows; tapping it]");
            button.performClick();
        }
    }
}

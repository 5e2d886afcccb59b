/*
 * Shows a three-slide onboarding walkthrough built on the AppIntro library. Each slide is an
 * IntroFragment that shares one layout and background color but has its own image, and either the
 * skip or the done button closes the screen.
 */
package ez.ezprice2.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

import ez.ezprice2.R;

public class IntroActivity extends AppIntro {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides appear in the order they are added. Each call packs the layout, image and color
        // resource ids into the fragment's arguments, so the fragment can rebuild itself after
        // being recreated.
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_my, R.drawable.intro_01, R.color.ezgray74));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_my, R.drawable.intro_02, R.color.ezgray74));
        addSlide(IntroFragment.newInstance(R.layout.fragment_intro_my, R.drawable.intro_03, R.color.ezgray74));

        showSkipButton(true);
        setProgressButtonEnabled(true);

        setColorDoneText(getResources().getColor(R.color.ezorange));
        setDoneText("開始使用");
        setSkipText("跳過");
        setSeparatorColor(getResources().getColor(R.color.eztransparent));
        setVibrate(false);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skip and done both only finish the activity, so leaving early and completing the slides
        // end the same way.
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}

package kr.solrivo.spellcreative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app as the phone would: launches SplashScreen, lets its thread run, starts the screen it
 * asked for and prints what the main screen loaded. Left out of the plain test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppTest.sign(RuntimeEnvironment.getApplication());
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AppTest.await(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashScreen started " + next.getComponent().getShortClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowPostWebView web = Shadow.extract(main.appView);
        System.out.println("MainActivity posted " + web.postedData + " to " + web.postedUrl);
    }
}

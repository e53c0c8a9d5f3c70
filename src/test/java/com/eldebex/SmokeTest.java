package com.eldebex;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.eldebex.Login_Join.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void welcome() {
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("Log in", ((Button) a.findViewById(R.id.b_welcome_login)).getText().toString());
    }
}

package ca.zalvorio.hattrick;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;


import ca.zalvorio.hattrick.ui.WelcomeActivity;

@RunWith(HostTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        assertNotNull(App.mDaoSession);
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.create_account));
    }
}

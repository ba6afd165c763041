package com.brivalor.stdapp;

import static org.junit.Assert.assertEquals;


import com.brivalor.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartShowsTheLastStationsNowPlaying() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        assertEquals("Now playing", activity.getSupportActionBar().getTitle().toString());
    }
}

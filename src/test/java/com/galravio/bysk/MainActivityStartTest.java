/*
 * Starts the host and checks the activity's first state: the splash is shown, the web view has
 * loaded the bundled index.html, the live area is laid out, the live pager has three pages and the
 * playback pager two, and the playback layout holds its surface view.
 */
package com.galravio.bysk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void opensWithSplashPageAndVideoAreas() {
        AppHost host = AppHost.start();
        MainActivity activity = host.activity;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals("file:///android_asset/index.html", shadowOf(host.webView).getLastLoadedUrl());
        View realtime = activity.findViewById(R.id.layout_realtime);
        assertEquals(View.VISIBLE, realtime.getVisibility());
        // A height above zero shows the host has already laid the activity out.
        assertTrue(realtime.getHeight() > 0);
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.realtime_video_viewpager)).getAdapter().getCount());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.playback_viewpager)).getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.layout_playback).findViewById(R.id.playback_sv) != null);
    }
}

/*
 * Robolectric tests of the app's first screens. They check that StartActivity, with an NVRService
 * bound, starts the WelcomeTeaching tutorial. They also check that the tutorial pages through five
 * titled pages, then opens NVRListActivity, and that a second tutorial opens the list at once. The
 * service controller is kept in a field so tearDown can destroy it before TestHost settles.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashSet;
import java.util.Set;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.VMobile.Service.NVRService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set only by the test that binds the service and null in the other test, hence the null check
     * in tearDown.
     */
    private ServiceController<NVRService> service;

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
        TestHost.settle();
    }

    @Test
    public void startOpensTheTutorialOnceTheServiceConnects() {
        service = TestHost.bindNVRService();
        Robolectric.buildActivity(StartActivity.class).setup();

        // The assertNotNull turns a missing next activity into a named failure instead of a
        // NullPointerException on getComponent.
        Intent next = TestHost.nextStartedActivity(10000);
        assertNotNull("StartActivity opened nothing", next);
        assertEquals(WelcomeTeaching.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tutorialShowsFivePagesThenTheAddNVRListAndOnlyOnce() {
        WelcomeTeaching tutorial = Robolectric.buildActivity(WelcomeTeaching.class).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.qbu_tutorial_pager);
        Button next = (Button) tutorial.findViewById(R.id.qbu_tutorial_next);
        assertEquals(5, pager.getAdapter().getCount());

        Set<String> titles = new HashSet<String>();
        for (int i = 0; i < 5; i++) {
            // Called with a condition that is already true and a zero wait before each page is
            // checked.
            TestHost.waitFor(() -> true, 0);
            assertEquals(i, pager.getCurrentItem());
            // The pager can hold neighbouring pages as children too, so titles go into a set. Five
            // clicks through five pages must leave exactly five distinct titles.
            for (int c = 0; c < pager.getChildCount(); c++)
                titles.add(((TextView) pager.getChildAt(c).findViewById(R.id.qbu_tutorial_title)).getText().toString());
            next.performClick();
        }
        assertEquals(5, titles.size());
        Intent started = TestHost.nextStartedActivity(1000);
        assertEquals(NVRListActivity.class.getName(), started.getComponent().getClassName());

        // a second start skips the tutorial
        Robolectric.buildActivity(WelcomeTeaching.class).setup();
        // A second WelcomeTeaching is expected to start NVRListActivity straight away, with no
        // paging.
        assertEquals(NVRListActivity.class.getName(),
                TestHost.nextStartedActivity(1000).getComponent().getClassName());
    }
}

/*
 * Robolectric smoke test that resources resolve through the R class: it checks the package name,
 * one formatted string, that both R classes give the same id, and that the detail layout inflates
 * with its share button.
 */
package com.evlalor.mylightningtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;

import com.evlalor.mylightningtrackerpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appResourcesResolveThroughGeneratedR() {
        Context context = RuntimeEnvironment.getApplication();
        // The theme is set before inflating so themed attributes in the layout can resolve.
        context.setTheme(R.style.AppTheme);
        assertEquals("com.evlalor.mylightningtrackerpro", context.getPackageName());
        // The argument is formatted into the string: "5" gives "5 km away".
        assertEquals("5 km away", context.getString(R.string.km_away, "5"));
        assertEquals(R.string.ok, com.evlalor.mylightningtracker.R.string.ok);
        View detail = View.inflate(context, R.layout.activity_detail, null);
        assertNotNull(detail.findViewById(R.id.lightningShareButton));
    }
}

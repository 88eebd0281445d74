package com.evlalor.mylightningtracker.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.maps.android.clustering.ClusterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;
import java.util.TreeSet;

import models.StrikeItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static Set<Long> shownIds(MainActivity activity) {
        Set<Long> ids = new TreeSet<>();
        if (activity.clusterManager == null) return ids;
        for (ClusterItem item : activity.clusterManager.getAlgorithm().getItems()) {
            ids.add(((StrikeItem) item).getStrike().getId());
        }
        return ids;
    }

    @Test
    public void recentStrikesFromTheServerAppearOnTheMap() throws Exception {
        try (Harness harness = new Harness("{\"strikes\":[{\"id\":1,\"lat\":40.0,\"lng\":-100.0,\"age\":60},"
                + "{\"id\":2,\"lat\":40.2,\"lng\":-100.3,\"age\":300},{\"id\":3,\"lat\":41.0,\"lng\":-99.0,\"age\":2400}]}")) {
            Harness.locateAt(40.1, -100.1);
            ActivityController<MainActivity> controller = Harness.launchMain();
            MainActivity activity = controller.get();
            Harness.idleUntil(() -> shownIds(activity).size() >= 2, 10000);
            assertEquals(new TreeSet<>(java.util.Arrays.asList(1L, 2L)), shownIds(activity));
            assertTrue(harness.server.requests().get(0).contains("get-current.php?showTime=20"));
        }
    }
}

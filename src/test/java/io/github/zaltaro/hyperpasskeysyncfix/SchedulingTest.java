package io.github.zaltaro.hyperpasskeysyncfix;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    /**
     * Reads the running count of sync requests that the shadow recorded for this account and
     * authority, so later tests compare before-and-after values.
     */
    static int syncRequests() {
        return ShadowContentResolver.getStatus(Device.ACCOUNT, Device.AUTHORITY).syncRequests;
    }

    @Test
    public void onCreateSchedulesThePeriodicSyncAndAStartupRequest() throws Exception {
        new Device(3);
        // The start-up request is not made during construction; it appears only after idling, so
        // it is posted or delayed.
        assertEquals(0, syncRequests());
        Device.idle(1500);
        assertEquals(1, syncRequests());
        var periodic = ContentResolver.getPeriodicSyncs(Device.ACCOUNT, Device.AUTHORITY);
        assertEquals(1, periodic.size());
        // A periodic sync's period is in seconds, so 900 is fifteen minutes.
        assertEquals(900, periodic.get(0).period);
    }

    @Test
    public void onlyALocalStatusUpdateOfTheSummaryForcesARequest() throws Exception {
        Device device = new Device(3);
        device.createPasskey("github.com", "alice", "com.github.android");
        Device.idle(1500);
        device.sync();
        // This baseline is taken after the passkey and its sync, so the later asserts measure only
        // the effect of each update.
        int requests = syncRequests();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        ContentValues rename = new ContentValues();
        rename.put("displayName", "bob");
        // With no selection, every summary row is updated, and one row means the passkey's row was
        // the only one.
        assertEquals(1, resolver.update(Device.SUMMARY, rename, null, null));
        Device.idle(1500);
        assertEquals(requests, syncRequests());

        ContentValues edit = new ContentValues();
        edit.put("localStatus", 1);
        resolver.update(Device.SUMMARY, edit, null, null);
        Device.idle(1500);
        assertEquals(requests + 1, syncRequests());
    }
}

/*
 * Robolectric tests of the cloud service hooks on a simulated device, whose constructor argument
 * is the MasterKey version the key box reports. One test checks that the FIDO gate stops modern
 * initialization and logs the skip. The other checks that the key box gives the version only to
 * the passwords app's UID, while still answering the Binder interface query.
 */
package io.github.zaltaro.hyperpasskeysyncfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class CloudServiceHooksTest {
    @Test
    public void fidoGateSkipsModernInitialization() throws Exception {
        Device device = new Device(3);
        Class<?> fido = device.cloudService.classLoader.loadClass("com.miui.cloudservice.FidoInit");
        // Calls the gate's static method with no receiver; false means initialization was skipped.
        assertFalse((boolean) Device.call(fido, null, "modernInitialized"));
        assertTrue(ModuleStartTest.log().contains("Skipped modern FIDO initialization in CloudService"));
    }

    @Test
    public void keyBoxAnswersTheVersionToPasswordsAlone() throws Exception {
        Device device = new Device(7);
        assertEquals(7, device.keyBoxVersion(Device.PASSWORDS_UID));
        // A caller with the ASM's UID is refused with SecurityException instead of getting a
        // version.
        assertThrows(SecurityException.class, () -> device.keyBoxVersion(Device.ASM_UID));

        IBinder keyBox = device.cloudService.services.get("com.miui.cloudservice.KeyBoxService");
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        // The standard interface query still succeeds on the hooked key box and writes its
        // descriptor into the reply.
        assertTrue(keyBox.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals("com.miui.keybox.IMiCloudKeyBoxService", reply.readString());
    }
}

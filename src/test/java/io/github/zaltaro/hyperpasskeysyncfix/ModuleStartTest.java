/*
 * Robolectric tests of how the module starts in each process. ACTIVE is the system property that
 * records which backend claimed the hooks. log() reads the module's messages in the order they
 * were logged, and ready() replays a package-ready event through a fresh CloudSyncModule. The
 * tests check that every process starts once and that a second start in the same process only logs
 * a skip. They also check that a failed install releases the claim and removes the hooks it had
 * already added.
 */
package io.github.zaltaro.hyperpasskeysyncfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.Device;
import standin.host.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class ModuleStartTest {
    /**
     * Holds the active backend's name once a start has succeeded, and is unset after a failed one.
     */
    static final String ACTIVE = "io.github.sampledev.hyperpasskeysyncfix.activeBackend";

    static List<String> log() {
        // Only messages under the module's tag count; their order is the order they were logged.
        return ShadowLog.getLogsForTag("XiaomiCloudSyncTest").stream().map(item -> item.msg).toList();
    }

    static void ready(String packageName, ClassLoader classLoader) {
        // A new module instance each time, so a repeated start can only learn of the earlier claim
        // through the system property.
        new CloudSyncModule().onPackageReady(StandInHost.readyParam(packageName, classLoader));
    }

    @Test
    public void startsInEachProcessAndASecondBackendSkips() throws Exception {
        Device device = new Device(3);
        assertTrue(log().containsAll(List.of("Passkey sync hooks active in com.miui.cloudservice (lsposed)",
                "Passkey sync hooks active in com.miui.passwords (lsposed)",
                "Passkey sync hooks active in com.miui.passwords:sync (lsposed)")));
        // After entering the cloud service process, the property must hold the backend's name.
        device.cloudService.enter();
        assertEquals("lsposed", System.getProperty(ACTIVE));
        // Clearing the log before the second start leaves only that start's lines. The exact-list
        // check then proves it logged the skip and nothing else.
        ShadowLog.clear();
        ready("com.miui.cloudservice", device.cloudService.classLoader);
        assertEquals(List.of("Passkey sync hooks already active via lsposed; skipping lsposed in com.miui.cloudservice"),
                log());
    }

    @Test
    public void anApkLackingATargetFailsAndReleasesTheClaim() throws Exception {
        StandInHost host = StandInHost.fromBuild();
        // The FIDO ASM's APK run as the cloud service process has none of the cloud targets.
        StandInHost.AppProcess process = host.launch("com.fido.asm", "com.miui.cloudservice", Device.CLOUD_UID);
        // The ASM's class loader under the cloud service's package name fails target resolution.
        // This shows as the first log line and a cleared property.
        ready("com.miui.cloudservice", process.classLoader);
        assertTrue(log().toString(), log().get(0).startsWith("Incompatible hook targets in com.miui.cloudservice"));
        assertNull(System.getProperty(ACTIVE));
    }

    @Test
    public void aFailedInstallRemovesTheHooksItAlreadyAdded() throws Exception {
        Device device = new Device(3);
        ClassLoader apk = device.passwords.classLoader;
        // Delegates everything to the passwords APK's loader except classes whose names end in
        // ".PrivacyDataProvider", so only that target goes missing.
        ClassLoader lacksProvider = new ClassLoader(apk) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.endsWith(".PrivacyDataProvider")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        Method onCreate = apk.loadClass("com.miui.passwords.PasswordsApp").getDeclaredMethod("onCreate");
        Field registry = standin.host.Hooks.class.getDeclaredField("HOOKS");
        registry.setAccessible(true);
        List<?> hookers = (List<?>) ((Map<?, ?>) registry.get(null)).get(onCreate);
        assertEquals(1, hookers.size());

        // The onCreate hook goes in first; the provider's update is then missing.
        StandInHost.fromBuild().launch("com.fido.asm", "com.miui.passwords", Device.PASSWORDS_UID);
        ShadowLog.clear();
        ready("com.miui.passwords", lacksProvider);
        assertTrue(log().toString(), log().get(0).startsWith("Incompatible hook targets in com.miui.passwords"));
        // Still one hooker after the failed start means the onCreate hook it had added was taken
        // out again.
        assertEquals(1, hookers.size());
        assertNull(System.getProperty(ACTIVE));
    }
}

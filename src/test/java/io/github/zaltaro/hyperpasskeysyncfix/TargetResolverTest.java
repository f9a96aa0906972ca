package io.github.zaltaro.hyperpasskeysyncfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class TargetResolverTest {
    /** The HookRuntime that the module hands its installer. */
    static HookRuntime runtime() throws Exception {
        // Reads the installer field of a new CloudSyncModule, then the runtime field of that
        // installer; setAccessible allows the reads whatever the fields' access. A renamed field
        // makes getDeclaredField throw and fails both tests.
        Field installer = CloudSyncModule.class.getDeclaredField("installer");
        installer.setAccessible(true);
        Field runtime = PasskeySyncInstaller.class.getDeclaredField("runtime");
        runtime.setAccessible(true);
        return (HookRuntime) runtime.get(installer.get(new CloudSyncModule()));
    }

    /**
     * Gives "declaring class.method", for example com.miui.cloudservice.FidoInit.init, so asserts
     * compare full names; overloads give the same string.
     */
    static String name(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    @Test
    public void findsTheCloudTargetsInTheStandInApk() throws Exception {
        // The 5 given to Device is the MasterKey version the key bag must answer below as 5L.
        Device device = new Device(5);
        var targets = TargetResolver.resolveCloud(device.cloudService.classLoader, runtime());
        assertEquals(List.of("com.miui.cloudservice.FidoInit.init"), targets.cloudGateDeopt().stream()
                .map(TargetResolverTest::name).toList());
        assertEquals("com.miui.cloudservice.FidoInit.isModernFidoSupported", name(targets.supportsFido()));
        // The context getter is invoked with a null receiver, so it must be static; its result is
        // the argument of the account lookup.
        Object context = targets.cloudAppContext().invoke(null);
        assertEquals(Device.ACCOUNT, targets.accountLookup().invoke(null, context));
        // The key bag getter is also invoked with a null receiver, and its result is the receiver
        // of the version call, which takes the account name.
        Object keyBag = targets.keyBagServiceGetter().invoke(null);
        assertEquals(5L, targets.keyBagMasterKeyVersion().invoke(keyBag, Device.ACCOUNT.name));
        assertEquals("com.miui.cloudservice.KeyBoxService.onTransact", name(targets.keyBoxOnTransact()));
    }

    @Test
    public void findsThePasswordsTargetsInTheStandInApk() throws Exception {
        Device device = new Device(3);
        var targets = TargetResolver.resolvePasswordsSync(device.passwordsSync.classLoader, runtime());
        // A null receiver makes this a static field read; assertSame then proves the Application's
        // class came from the device's Passwords class loader, not the test's.
        Object application = targets.passwordsAppField().get(null);
        assertSame(device.passwordsSync.classLoader, application.getClass().getClassLoader());
        assertEquals(Device.ACCOUNT, targets.accountLookup().invoke(null, application));
        assertEquals(Boolean.TRUE, targets.bridgeTargets().switchEnabled().invoke(null));
        // The cloud environment object must yield a non-null thread-local field chain.
        assertNotNull(TargetResolver.findThreadLocalFieldChain(targets.cloudEnvGetter().invoke(null)));
        assertEquals("com.miui.passwords.sync.PasswordsSyncAdapter.onPerformSync", name(targets.onPerformSync()));
        // Exactly one deopt caller is expected, and it is syncFido.
        assertEquals(List.of("com.miui.passwords.sync.FidoSyncManager.syncFido"), targets.deoptCallers().stream()
                .map(TargetResolverTest::name).toList());
        // The three FIDO steps must resolve in the order download, upload, expire.
        assertEquals(List.of("download", "upload", "expire"), List.of(targets.fidoSyncDownload().getName(),
                targets.fidoSyncUpload().getName(), targets.fidoSyncExpired().getName()));
        assertEquals("com.miui.passwords.fido.CredentialPassCallback.onTransact",
                name(targets.nativeCallbackOnTransact()));
        // The creator field is static and must hold a Parcelable.Creator.
        assertTrue(targets.bridgeTargets().keyInfoCreator().get(null) instanceof android.os.Parcelable.Creator);
    }
}

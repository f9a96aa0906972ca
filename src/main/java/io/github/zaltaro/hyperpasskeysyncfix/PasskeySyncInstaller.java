/*
 * Installs method hooks so passkeys sync through an older cloud-sync path, in three processes: the
 * cloud service process, the passwords app's ":sync" process and the passwords app's main process.
 * Installation proceeds only for the first package, and a backend first claims a shared system
 * property so that a second backend loaded alongside it skips installation. In the cloud process,
 * the FIDO support check is forced to false and one binder transaction returns the key master
 * version to verified callers. In the sync process, the stock FIDO download is replaced by a
 * PasskeyBridge sync that reuses the account and SyncResult captured from onPerformSync, and
 * native deletion callbacks are recorded. In the main process, sync requests are scheduled after
 * startup and after credential status updates.
 */
package io.github.zaltaro.hyperpasskeysyncfix;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PasskeySyncInstaller {
    private static final String TAG = "XiaomiCloudSyncTest";
    private static final String ACTION_BASE = "dev.localtest.xiaomicloudsync";
    /**
     * Both keys are written and both are checked, so a backend that looks only at the older key
     * name still sees the claim.
     */
    private static final String ACTIVE_BACKEND_KEY = "io.github.sampledev.hyperpasskeysyncfix.activeBackend";
    private static final String LEGACY_ACTIVE_BACKEND_KEY = ACTION_BASE + ".activeBackend";
    private static final String CLOUD = "com.miui.cloudservice";
    static final String PASSWORDS = "com.miui.passwords";
    private static final String FIDO_ASM = "com.fido.asm";
    private static final String FIDO_CALLBACK = "com.miui.credential.ICredentialPassService";

    private final HookRuntime runtime;
    /**
     * Makes the skipped-initialization message appear once per process, however often the gate is
     * called.
     */
    private final AtomicBoolean gateLogged = new AtomicBoolean();
    /**
     * True while a delayed request is pending. requestSoon calls made before the runnable resets
     * it are dropped.
     */
    private final AtomicBoolean syncRequested = new AtomicBoolean();
    /**
     * Holds the account and SyncResult of the onPerformSync running on this thread. It is null
     * outside that call, which lets the download hook tell a stock sync from any other caller.
     */
    private final ThreadLocal<ScheduledSync> stockSync = new ThreadLocal<>();
    /**
     * Set only while PasskeyBridge runs, so the account lookup hook checks accounts only during a
     * bridge sync.
     */
    private final ThreadLocal<Account> legacyAccount = new ThreadLocal<>();

    /**
     * The last account given a periodic sync, so addPeriodicSync is not repeated. It is cleared
     * when sync is off, so turning sync back on adds the periodic sync again.
     */
    private Account periodicAccount;
    private volatile Handler mainHandler;
    /**
     * Cached once a chain is found. A null result from discovery is not cached, so discovery runs
     * again on the next sync.
     */
    private volatile Field[] tokenFieldChain;
    private volatile boolean tokenChainResolved;

    public PasskeySyncInstaller(HookRuntime runtime) {
        this.runtime = runtime;
    }

    public void onPackageReady(boolean firstPackage, String packageName, ClassLoader classLoader) {
        if (!firstPackage) return;

        // The process name separates the ":sync" process from the main process of the same
        // package.
        String process = Application.getProcessName();
        boolean cloudService = CLOUD.equals(packageName) && CLOUD.equals(process);
        boolean passwordsSync = PASSWORDS.equals(packageName) && (PASSWORDS + ":sync").equals(process);
        boolean passwordsApp = PASSWORDS.equals(packageName) && PASSWORDS.equals(process);
        if (!cloudService && !passwordsSync && !passwordsApp) return;

        String backend = runtime.backendName();
        // Locking the process-wide Properties object makes the check and the claim one atomic step
        // for every backend in this process.
        synchronized (System.getProperties()) {
            String active = System.getProperty(ACTIVE_BACKEND_KEY);
            if (active == null) active = System.getProperty(LEGACY_ACTIVE_BACKEND_KEY);
            if (active != null) {
                runtime.log(Log.WARN, TAG, "Passkey sync hooks already active via " + active
                        + "; skipping " + backend + " in " + process);
                return;
            }
            System.setProperty(ACTIVE_BACKEND_KEY, backend);
            System.setProperty(LEGACY_ACTIVE_BACKEND_KEY, backend);
        }

        // Stays false unless every hook was installed and activated. The finally block then drops
        // the claim so another backend can try.
        boolean active = false;
        // If setup fails before activate, closing the group removes every hook already installed.
        // After activate the handle list is empty, so close does nothing.
        try (HookGroup hooks = new HookGroup()) {
            if (cloudService) {
                TargetResolver.CloudTargets targets = TargetResolver.resolveCloud(classLoader, runtime);
                registerCloudGate(targets, hooks);
                registerVersionReader(targets, hooks);
            } else if (passwordsSync) {
                TargetResolver.PasswordsSyncTargets targets = TargetResolver.resolvePasswordsSync(classLoader, runtime);
                registerPasskeySync(targets, hooks);
                registerNativeEvents(targets, hooks);
            } else {
                registerScheduling(classLoader, hooks);
            }
            hooks.activate();
            active = true;
            runtime.log(Log.INFO, TAG, "Passkey sync hooks active in " + process + " ("
                    + backend + ")");
        } catch (ReflectiveOperationException | IOException e) {
            runtime.log(Log.WARN, TAG, "Incompatible hook targets in " + process + ": " + e);
        } catch (RuntimeException | LinkageError e) {
            logFailure("Hook setup in " + process, e);
        } finally {
            if (!active) releaseBackend(backend);
        }
    }

    /**
     * Clears only keys that still hold this backend's name, so a claim made by another backend is
     * left in place.
     */
    private static void releaseBackend(String backend) {
        synchronized (System.getProperties()) {
            if (backend.equals(System.getProperty(ACTIVE_BACKEND_KEY))) {
                System.clearProperty(ACTIVE_BACKEND_KEY);
            }
            if (backend.equals(System.getProperty(LEGACY_ACTIVE_BACKEND_KEY))) {
                System.clearProperty(LEGACY_ACTIVE_BACKEND_KEY);
            }
        }
    }

    private void registerCloudGate(TargetResolver.CloudTargets targets, HookGroup hooks) {
        // Deoptimization is best effort. A failure is logged and installation continues.
        for (Method method : targets.cloudGateDeopt()) {
            safeDeoptimize(method);
        }
        // Returns false without calling the original, so the caller takes the non-FIDO path.
        hooks.intercept(targets.supportsFido(), chain -> {
            if (gateLogged.compareAndSet(false, true)) {
                runtime.log(Log.INFO, TAG, "Skipped modern FIDO initialization in CloudService");
            }
            return false;
        });
    }

    private void registerVersionReader(TargetResolver.CloudTargets targets, HookGroup hooks) {
        Method cloudAppContext = targets.cloudAppContext();
        Method accountLookup = targets.accountLookup();
        Method keyServiceAccessor = targets.keyBagServiceGetter();
        Method keyVersionReader = targets.keyBagMasterKeyVersion();
        hooks.intercept(targets.keyBoxOnTransact(), chain -> {
            // Transaction code used to request the KeyBox master key version
            if ((int) chain.getArg(0) != PasskeyBridge.TA_VERSION_TRANSACTION) {
                return chain.proceed();
            }

            Parcel data = (Parcel) chain.getArg(1);
            Parcel reply = (Parcel) chain.getArg(2);
            Context context = (Context) cloudAppContext.invoke(null);
            int callingUid = Binder.getCallingUid();
            // Rejects the call unless a reply parcel exists, the caller's uid is the passwords
            // package's uid, and the caller's signature matches this process's. The
            // SecurityException is thrown from inside onTransact.
            if (reply == null || !callerIs(context, callingUid, PASSWORDS)
                    || context.getPackageManager()
                    .checkSignatures(android.os.Process.myUid(), callingUid) != PackageManager.SIGNATURE_MATCH) {
                throw new SecurityException("Unauthorized KeyBox version request");
            }

            // Checks the interface token and that no extra data follows, as generated binder stubs
            // do.
            data.enforceInterface("com.miui.keybox.IMiCloudKeyBoxService");
            data.enforceNoDataAvail();
            // The lookups run under this process's own identity. The finally block restores the
            // caller's identity even when a lookup fails.
            long identity = Binder.clearCallingIdentity();
            // Stays 0 when there is no account, no key service or the read fails. The reply still
            // reports success with that value.
            long version = 0L;
            try {
                Account account = (Account) accountLookup.invoke(null, context);
                if (account != null) {
                    Object keyService = keyServiceAccessor.invoke(null);
                    if (keyService != null) {
                        version = (long) keyVersionReader.invoke(keyService, account.name);
                    }
                }
            } catch (Exception | LinkageError e) {
                logFailure("KeyBox version read", e);
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
            // Standard reply layout: a no-exception marker followed by the long. Returning true
            // marks the transaction as handled.
            reply.writeNoException();
            reply.writeLong(version);
            return true;
        });
    }

    private void registerPasskeySync(TargetResolver.PasswordsSyncTargets targets, HookGroup hooks) {
        Method accountLookup = targets.accountLookup();
        Field passwordsField = targets.passwordsAppField();
        Method cloudEnvironment = targets.cloudEnvGetter();
        hooks.intercept(targets.onPerformSync(), chain -> {
            // Arguments 0 and 4 are the Account and SyncResult of the sync adapter's
            // onPerformSync. They are removed in finally so a later call on the same pooled thread
            // cannot see stale values.
            stockSync.set(new ScheduledSync((Account) chain.getArg(0), (SyncResult) chain.getArg(4)));
            try {
                return chain.proceed();
            } finally {
                stockSync.remove();
            }
        });
        hooks.intercept(accountLookup, chain -> {
            Object account = chain.proceed();
            Account expected = legacyAccount.get();
            // During a bridge sync, a different account (or null) throws and aborts that sync.
            if (expected != null && !expected.equals(account)) {
                throw new SecurityException("Xiaomi account changed during passkey sync");
            }
            return account;
        });
        for (Method method : targets.deoptCallers()) safeDeoptimize(method);
        hooks.intercept(targets.fidoSyncDownload(), chain -> {
            ScheduledSync scheduled = stockSync.get();
            // Outside a captured stock sync this returns null without running the original
            // download.
            if (scheduled == null || scheduled.account == null || scheduled.result == null) return null;
            SyncResult result = scheduled.result;
            try {
                // The thread's cached request token is saved and cleared so the bridge starts
                // without it. Afterwards, any token the bridge cached is discarded and the saved
                // one is put back, if there was one.
                ThreadLocal<Object> tokenCache = resolveRequestTokenCache(cloudEnvironment);
                Object originalToken = tokenCache != null ? tokenCache.get() : null;
                legacyAccount.set(scheduled.account);
                if (tokenCache != null) tokenCache.remove();
                PasskeyBridge.Report report;
                try {
                    report = new PasskeyBridge((Application) passwordsField.get(null),
                            targets.bridgeTargets()).sync(scheduled.account);
                } finally {
                    legacyAccount.remove();
                    if (tokenCache != null) {
                        tokenCache.remove();
                        if (originalToken != null) tokenCache.set(originalToken);
                    }
                }
                if (report != null) {
                    runtime.log(Log.INFO, TAG, "Legacy passkey sync uploaded=" + report.uploaded
                            + " restored=" + report.restored + " deleted=" + report.deleted
                            + " pending=" + report.pending + " received=" + report.received
                            + " conflicts=" + report.conflicts + " retry=" + report.retry);
                    // morePages is ORed into moreRecordsToGet. A retry counts as an I/O exception,
                    // which the sync framework treats as a soft error to retry.
                    result.moreRecordsToGet |= report.morePages;
                    if (report.retry) result.stats.numIoExceptions++;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the sync stats unchanged.
                Thread.currentThread().interrupt();
            } catch (Exception | LinkageError e) {
                result.stats.numIoExceptions++;
                logFailure("Legacy passkey sync", e);
            }
            return null;
        });
        // Upload and expiry become no-ops, so the stock FIDO path does none of its own work during
        // sync.
        hooks.intercept(targets.fidoSyncUpload(), chain -> null);
        hooks.intercept(targets.fidoSyncExpired(), chain -> null);
    }

    /**
     * Finds the ThreadLocal behind the environment object through a cached field chain. Any
     * failure returns null, which the caller treats as no token cache.
     */
    private ThreadLocal<Object> resolveRequestTokenCache(Method cloudEnv) {
        try {
            Object environment = cloudEnv.invoke(null);
            if (environment == null) return null;
            if (!tokenChainResolved) {
                Field[] chain = TargetResolver.findThreadLocalFieldChain(environment);
                if (chain == null) return null;
                tokenFieldChain = chain;
                tokenChainResolved = true;
            }
            return tokenFieldChain == null ? null
                    : TargetResolver.readThreadLocal(environment, tokenFieldChain);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    private void registerNativeEvents(TargetResolver.PasswordsSyncTargets targets, HookGroup hooks) {
        Method accountLookup = targets.accountLookup();
        Field passwordsField = targets.passwordsAppField();
        hooks.intercept(targets.nativeCallbackOnTransact(), chain -> {
            // Only the first transaction code, on a binder whose descriptor is the credential
            // callback and whose caller is the FIDO ASM package, is inspected. Every other call
            // goes straight to the original.
            if ((int) chain.getArg(0) != IBinder.FIRST_CALL_TRANSACTION) {
                return chain.proceed();
            }
            Object target = chain.getThisObject();
            if (!(target instanceof Binder) || !FIDO_CALLBACK.equals(((Binder) target).getInterfaceDescriptor())) {
                return chain.proceed();
            }
            Application application;
            try {
                application = (Application) passwordsField.get(null);
                if (!callerIs(application, Binder.getCallingUid(), FIDO_ASM)) {
                    return chain.proceed();
                }
                // The removal is read before the original runs. If reading fails, the original
                // still runs but no removal is recorded.
                noteNativeRemoval(application, accountLookup, (Parcel) chain.getArg(1));
            } catch (Exception e) {
                logFailure("Native passkey event", e);
                return chain.proceed();
            }
            Object result = chain.proceed();
            // A sync is requested only when the original returns Boolean.TRUE.
            if (Boolean.TRUE.equals(result)) requestSoon(application, accountLookup, true);
            return result;
        });
    }

    private static void noteNativeRemoval(Application application, Method accountLookup, Parcel request)
            throws Exception {
        // Reading from a copy that starts at the request's current position leaves the request's
        // own position untouched for the original handler.
        Parcel copy = Parcel.obtain();
        try {
            copy.appendFrom(request, 0, request.dataSize());
            copy.setDataPosition(request.dataPosition());
            copy.enforceInterface(FIDO_CALLBACK);
            // Continues only when the byte after the interface token is 3.
            if (copy.readByte() != 3) return;
            ArrayList<String> deletedIds = copy.createStringArrayList();
            Account account = (Account) accountLookup.invoke(null, application);
            // Nothing is recorded for a null account or a null or empty id list.
            if (account != null && deletedIds != null && !deletedIds.isEmpty()) {
                PasskeyBridge.noteNativeRemoval(application, account, deletedIds);
            }
        } finally {
            copy.recycle();
        }
    }

    private void registerScheduling(ClassLoader classLoader, HookGroup hooks) throws ReflectiveOperationException {
        Field passwordsField = TargetResolver.resolvePasswordsAppField(classLoader);
        Method account = TargetResolver.xiaomiAccount(classLoader);
        // After the Application's onCreate, a non-forced request is queued.
        hooks.intercept(TargetResolver.requiredMethod(passwordsField.getDeclaringClass(), "onCreate", void.class), chain -> {
            Object result = chain.proceed();
            requestSoon((Application) chain.getThisObject(), account, false);
            return result;
        });
        hooks.intercept(TargetResolver.requiredMethod(classLoader.loadClass(
                "com.miui.passwords.datacenter.db.PrivacyDataProvider"), "update",
                int.class, Uri.class, ContentValues.class, String.class, String[].class), chain -> {
            Object result = chain.proceed();
            Uri uri = (Uri) chain.getArg(0);
            ContentValues values = (ContentValues) chain.getArg(1);
            // Forces a request only when the update changed at least one row of the credential
            // summary record URI and set localStatus.
            if (result instanceof Integer && (int) result > 0 && uri != null && values != null
                    && "content://miui.autofill/fido_credential_summary_record".equals(uri.toString())
                    && values.containsKey("localStatus")) {
                try {
                    requestSoon((Application) passwordsField.get(null), account, true);
                } catch (Exception e) {
                    logFailure("Passkey management change", e);
                }
            }
            return result;
        });
    }

    /**
     * Calls within the same 1.5 s window share one runnable, and the force value of the first call
     * is the one used. For example, onCreate (force=false) followed 200 ms later by an update
     * (force=true) gives a non-forced check.
     */
    private void requestSoon(Application context, Method account, boolean force) {
        if (context == null || !syncRequested.compareAndSet(false, true)) return;
        mainHandler().postDelayed(() -> {
            syncRequested.set(false);
            try {
                Account current = (Account) account.invoke(null, context);
                // If there is no account, or master sync or autofill-authority sync is off, the
                // periodic-sync memory is cleared and nothing is requested.
                if (current == null || !ContentResolver.getMasterSyncAutomatically()
                        || !ContentResolver.getSyncAutomatically(current, "miui.autofill")) {
                    periodicAccount = null;
                    return;
                }
                Bundle extras = PasskeyBridge.syncExtras();
                if (!current.equals(periodicAccount)) {
                    // The period is in seconds: 15 × 60 = 900, so every 15 minutes.
                    ContentResolver.addPeriodicSync(current, "miui.autofill", extras, 15L * 60L);
                    periodicAccount = current;
                }
                // A non-forced call requests a sync only when PasskeyBridge reports a startup sync
                // is due.
                if (!force && !PasskeyBridge.shouldTriggerStartupSync(context)) return;
                ContentResolver.requestSync(current, "miui.autofill", extras);
            } catch (Exception | LinkageError e) {
                logFailure("Legacy passkey scheduling", e);
            }
        }, 1500L);
    }

    private Handler mainHandler() {
        // Created lazily. A race can create two handlers, but both post to the same main looper.
        Handler handler = mainHandler;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            mainHandler = handler;
        }
        return handler;
    }

    private void safeDeoptimize(Method method) {
        try {
            runtime.deoptimize(method);
        } catch (RuntimeException | LinkageError e) {
            runtime.log(Log.WARN, TAG, "Optional deoptimize skipped for " + method.getName() + ": " + e);
        }
    }

    /**
     * Returns false for a null context. getPackageUid throws NameNotFoundException when the
     * package is not installed.
     */
    private static boolean callerIs(Context context, int callingUid, String packageName)
            throws PackageManager.NameNotFoundException {
        return context != null && context.getPackageManager().getPackageUid(packageName, 0) == callingUid;
    }

    private void logFailure(String operation, Throwable error) {
        // Reports the cause thrown by a reflective call, and logs only its class name, not its
        // message.
        Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
        if (cause == null) cause = error;
        runtime.log(Log.WARN, TAG, operation + " failed: " + cause.getClass().getSimpleName());
    }

    private record ScheduledSync(Account account, SyncResult result) {
    }

    /**
     * Each installed hook passes calls to the original until activate, so hooks installed one at a
     * time all go live together.
     */
    private final class HookGroup implements AutoCloseable {
        private final ArrayList<HookRuntime.Handle> handles = new ArrayList<>();
        private volatile boolean active;

        void intercept(Method method, HookRuntime.Hooker hooker) {
            HookRuntime.Handle handle = runtime.hook(method, chain ->
                    active ? hooker.intercept(chain) : chain.proceed());
            // A null handle aborts the whole group, and close then removes the hooks installed so
            // far, newest first.
            if (handle == null) {
                throw new IllegalStateException("Hook installation failed for " + method);
            }
            handles.add(handle);
        }

        void activate() {
            // Clearing the handles after activation means close leaves the live hooks installed.
            active = true;
            handles.clear();
        }

        @Override
        public void close() {
            for (int index = handles.size() - 1; index >= 0; index--) {
                try {
                    handles.get(index).unhook();
                } catch (RuntimeException | LinkageError e) {
                    logFailure("Removing inactive hook", e);
                }
            }
        }
    }
}

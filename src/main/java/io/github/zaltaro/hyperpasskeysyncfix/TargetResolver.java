/*
 * Finds the obfuscated hook targets of the cloud service and the passwords app. Each app's own APK
 * (the file behind its class loader's AndroidManifest.xml) is scanned once by DexScanner for the
 * strings that the targets' bodies hold, their shapes, the sync adapter's and Application's
 * subclasses and the Binder subclasses built from a Context; each hit is then loaded through the
 * class loader. A target that is missing, or found more than once, throws a
 * ReflectiveOperationException, so the installer reports incompatible targets.
 */
package io.github.zaltaro.hyperpasskeysyncfix;

import android.accounts.Account;
import android.app.Application;
import android.os.Parcel;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import io.github.zaltaro.hyperpasskeysyncfix.DexScanner.Query;

/**
 * Static helpers that turn DexScanner hits into reflective members. resolveCloud and
 * resolvePasswordsSync each scan the APK once and then pick members out of that one scan result.
 * Every single-target lookup demands exactly one candidate, and any other count throws.
 */
final class TargetResolver {
    /**
     * The same tag that the tests read the module's log through.
     */
    private static final String TAG = "XiaomiCloudSyncTest";
    /**
     * Descriptors in dex form, so they can be compared with MethodRef.descriptor() and with
     * MethodType.toMethodDescriptorString().
     */
    private static final String CONTEXT = "Landroid/content/Context;";
    private static final String APPLICATION = "Landroid/app/Application;";
    private static final String SYNC_ADAPTER = "Landroid/content/AbstractThreadedSyncAdapter;";
    /**
     * A constructor whose only parameter is a Context, returning void. The key box and callback
     * queries look for their strings in such a constructor.
     */
    private static final String BINDER_CONSTRUCTOR = "(" + CONTEXT + ")V";
    /**
     * The shape of a FIDO sync step: void, taking an Account and a SyncResult. The fidoSync,
     * download, upload and expired queries all share it.
     */
    private static final String SYNC_STEP = "(Landroid/accounts/Account;Landroid/content/SyncResult;)V";
    /**
     * Shared by both resolvers and by xiaomiAccount. It is keyed "account" and matches a method
     * that takes a Context, returns an Account and holds the given string.
     */
    private static final Query ACCOUNT = Query.byStringsReturn("account", "(" + CONTEXT + ")",
            "Landroid/accounts/Account;", true, "com.xiaomi");

    private TargetResolver() {
    }

    /**
     * cloudGateDeopt is a list because methods() accepts every method holding the gate's string.
     * All other members go through method() or binderOnTransact, which throw unless exactly one
     * candidate matches.
     */
    record CloudTargets(List<Method> cloudGateDeopt, Method supportsFido, Method cloudAppContext,
                        Method accountLookup, Method keyBagServiceGetter, Method keyBagMasterKeyVersion,
                        Method keyBoxOnTransact) {
    }

    record PasswordsSyncTargets(Method accountLookup, Field passwordsAppField, Method cloudEnvGetter,
                                Method onPerformSync, List<Method> deoptCallers, Method fidoSyncDownload,
                                Method fidoSyncUpload, Method fidoSyncExpired,
                                PasskeyBridge.Targets bridgeTargets, Method nativeCallbackOnTransact) {
    }

    static CloudTargets resolveCloud(ClassLoader loader, HookRuntime runtime)
            throws IOException, ReflectiveOperationException {
        // No superclass lookups are requested here, because the cloud targets need no subclass or
        // Application field.
        var scan = scan(loader, List.of(ACCOUNT,
                Query.byStrings("fidoCaller", null, false, "Initializing modern FIDO"),
                Query.byStringsReturn("supportsFido", "(" + CONTEXT + ")", "Z", true, "Checking modern FIDO support"),
                Query.byStringsReturn("appContext", "()", CONTEXT, true, "CloudService application not created"),
                Query.byStringsAnyReturn("keyBag", "()", true, "Creating key bag manager"),
                Query.byStringsReturn("keyBagVersion", "(Ljava/lang/String;)", "J", false, "master_key_version_"),
                Query.byStrings("keyBox", BINDER_CONSTRUCTOR, false, PasskeyBridge.KEYBOX_DESCRIPTOR)), List.of());
        // A member is only made accessible after its class has been loaded without initialization.
        var targets = new CloudTargets(methods(loader, scan, "fidoCaller"), method(loader, scan, "supportsFido"),
                method(loader, scan, "appContext"), method(loader, scan, "account"), method(loader, scan, "keyBag"),
                method(loader, scan, "keyBagVersion"), binderOnTransact(loader, scan, "keyBox"));
        runtime.log(Log.DEBUG, TAG, "Resolved cloud hook targets with " + targets.cloudGateDeopt().size()
                + " FIDO gate callers");
        return targets;
    }

    /**
     * Needs one scan that covers both the queries and the Application and sync adapter
     * superclasses. applicationField and subclass read their answers from that same scan.
     */
    static PasswordsSyncTargets resolvePasswordsSync(ClassLoader loader, HookRuntime runtime)
            throws IOException, ReflectiveOperationException {
        var scan = scan(loader, List.of(ACCOUNT,
                Query.byStringsReturn("switch", "()", "Z", true, "passkey_sync_enabled"),
                Query.byStringsAnyReturn("cloudEnv", "()", true, "Creating cloud environment"),
                Query.byStrings("fidoSync", SYNC_STEP, false, "Syncing FIDO credentials"),
                Query.byStrings("download", SYNC_STEP, false, "Modern FIDO download unavailable"),
                Query.byStrings("upload", SYNC_STEP, false, "Modern FIDO upload unavailable"),
                Query.byStrings("expired", SYNC_STEP, false, "Modern FIDO expiry check unavailable"),
                Query.byStringsAnyReturn("pdcRequest", "(Ljava/lang/String;Ljava/util/HashMap;Z)", true,
                        "micloud pdc request"),
                Query.byStringsReturn("keyInfo", "()", "Ljava/lang/String;", false, "KeyBagInfo{version="),
                Query.byStrings("callback", BINDER_CONSTRUCTOR, false, "com.miui.credential.ICredentialPassService")),
                List.of(APPLICATION, SYNC_ADAPTER));
        Method account = method(loader, scan, "account");
        Method request = method(loader, scan, "pdcRequest");
        // Only the class that declares the method is kept. Its CREATOR field and its single long
        // instance field are passed to the bridge.
        Class<?> keyInfo = method(loader, scan, "keyInfo").getDeclaringClass();
        // LegacyPdc gets the request method together with the single boolean instance field and
        // the single JSONObject instance field of that method's return type. A second field of
        // either type fails the lookup.
        var bridge = new PasskeyBridge.Targets(account, method(loader, scan, "switch"),
                new LegacyPdc(request, field(request.getReturnType(), boolean.class),
                        field(request.getReturnType(), JSONObject.class)),
                accessible(keyInfo.getDeclaredField("CREATOR")), field(keyInfo, long.class));
        // onPerformSync is looked up by its full framework signature on the one
        // AbstractThreadedSyncAdapter subclass. It must be declared on that subclass itself,
        // because getDeclaredMethod does not search superclasses.
        var targets = new PasswordsSyncTargets(account, applicationField(loader, scan), method(loader, scan, "cloudEnv"),
                requiredMethod(subclass(loader, scan, SYNC_ADAPTER), "onPerformSync", void.class, Account.class,
                        android.os.Bundle.class, String.class, android.content.ContentProviderClient.class,
                        android.content.SyncResult.class),
                methods(loader, scan, "fidoSync"), method(loader, scan, "download"), method(loader, scan, "upload"),
                method(loader, scan, "expired"), bridge, binderOnTransact(loader, scan, "callback"));
        runtime.log(Log.DEBUG, TAG, "Resolved passwords sync hook targets with " + targets.deoptCallers().size()
                + " FIDO sync callers");
        return targets;
    }

    /** The static field of the passwords app's Application subclass that holds the Application. */
    static Field resolvePasswordsAppField(ClassLoader loader) throws ReflectiveOperationException {
        // Each call scans the whole APK again; no result is kept between calls.
        return applicationField(loader, readableScan(loader, List.of(), List.of(APPLICATION)));
    }

    /** The static method that returns the app's Xiaomi account for a Context. */
    static Method xiaomiAccount(ClassLoader loader) throws ReflectiveOperationException {
        return method(loader, readableScan(loader, List.of(ACCOUNT), List.of()), "account");
    }

    /**
     * getDeclaredMethod matches only by name and parameter types, so the return type is checked
     * separately. A mismatch is reported as NoSuchMethodException, like a missing method.
     */
    static Method requiredMethod(Class<?> owner, String name, Class<?> returnType, Class<?>... params)
            throws NoSuchMethodException {
        Method method = owner.getDeclaredMethod(name, params);
        if (method.getReturnType() != returnType) {
            throw new NoSuchMethodException(owner.getName() + "." + name + " does not return " + returnType);
        }
        method.setAccessible(true);
        return method;
    }

    /**
     * The first chain of instance fields, at most three deep through the app's own classes, that
     * ends in a ThreadLocal; null when there is none.
     */
    static Field[] findThreadLocalFieldChain(Object root) throws IllegalAccessException {
        // Starts with an empty path. The root's class loader marks which classes count as the
        // app's own.
        return findThreadLocalFieldChain(root, new Field[0], root.getClass().getClassLoader());
    }

    private static Field[] findThreadLocalFieldChain(Object value, Field[] path, ClassLoader app)
            throws IllegalAccessException {
        // The search stops at a null value, at depth three, or at an object whose class comes from
        // another loader, so framework and library objects are never walked into.
        if (value == null || path.length == 3 || value.getClass().getClassLoader() != app) return null;
        for (Field field : value.getClass().getDeclaredFields()) {
            // Only the fields declared on the value's exact class are seen, in the order
            // getDeclaredFields gives, which Java leaves unspecified.
            if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
            // Each branch gets its own copy of the path, so a failed sibling branch never leaves
            // links in the chain that is returned.
            Field[] chain = Arrays.copyOf(path, path.length + 1);
            chain[path.length] = accessible(field);
            // The ThreadLocal test runs before the depth limit, so the third link can still be a
            // ThreadLocal. Example: for root.a.b.t, the calls see path lengths 0, 1 and 2 and
            // return [a, b, t], while a fourth link would hit path.length == 3.
            if (ThreadLocal.class.isAssignableFrom(field.getType())) return chain;
            // Reads the live value of the field, so the chain found depends on the object's state
            // at that moment.
            chain = findThreadLocalFieldChain(field.get(value), chain, app);
            if (chain != null) return chain;
        }
        return null;
    }

    /** Follows the chain from `root`; null when a link on the way is null. */
    @SuppressWarnings("unchecked")
    static ThreadLocal<Object> readThreadLocal(Object root, Field[] chain) throws IllegalAccessException {
        Object value = root;
        for (Field field : chain) {
            // Also returns null when a middle link is null. A null in the last field falls through
            // and is returned as null as well.
            if (value == null) return null;
            value = field.get(value);
        }
        // The cast is unchecked. An empty chain returns the root itself.
        return (ThreadLocal<Object>) value;
    }

    private static DexScanner.ScanResult scan(ClassLoader loader, List<Query> queries, List<String> superclasses)
            throws IOException {
        // CONTEXT tells the scanner which constructor parameter marks the Binder classes it
        // reports in binderClassesWithParamCtor.
        return DexScanner.scanApk(apk(loader), queries, superclasses, CONTEXT);
    }

    /** An APK that can't be read holds no targets. */
    private static DexScanner.ScanResult readableScan(ClassLoader loader, List<Query> queries,
            List<String> superclasses) throws ClassNotFoundException {
        try {
            return scan(loader, queries, superclasses);
        } catch (IOException e) {
            // Rethrowing as ClassNotFoundException keeps the two public lookups within
            // ReflectiveOperationException.
            throw new ClassNotFoundException("Unreadable APK", e);
        }
    }

    /** The APK that holds the class loader's AndroidManifest.xml. */
    private static File apk(ClassLoader loader) throws IOException {
        URL manifest = loader.getResource("AndroidManifest.xml");
        // Only a jar: URL names a file that holds the manifest. Any other protocol, or no resource
        // at all, is treated as no APK.
        if (manifest == null || !"jar".equals(manifest.getProtocol())) {
            throw new FileNotFoundException("No APK behind " + loader);
        }
        try {
            // getJarFileURL strips the entry part of the jar: URL and leaves the file URL of the
            // archive, which toURI turns into a File.
            return new File(((JarURLConnection) manifest.openConnection()).getJarFileURL().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static Method method(ClassLoader loader, DexScanner.ScanResult scan, String key)
            throws ReflectiveOperationException {
        List<Method> methods = methods(loader, scan, key);
        // The message carries the count, for example "keyBag: 0 candidates" or "keyBag: 2
        // candidates".
        if (methods.size() != 1) throw new NoSuchMethodException(key + ": " + methods.size() + " candidates");
        return methods.get(0);
    }

    private static List<Method> methods(ClassLoader loader, DexScanner.ScanResult scan, String key)
            throws ReflectiveOperationException {
        List<Method> methods = new ArrayList<>();
        // The result follows the scanner's order of refs, and each ref must resolve to a real
        // method or the whole lookup throws.
        for (DexScanner.MethodRef ref : scan.matchedMethods().get(key)) {
            Method found = null;
            // Passing false loads the class without running its static initializer, so the app's
            // code does not run during resolution.
            for (Method method : Class.forName(ref.className(), false, loader).getDeclaredMethods()) {
                // Rebuilds the dex descriptor from the reflected types. This tells apart overloads
                // that share a name, for example (Landroid/content/Context;)Z against ()Z.
                if (method.getName().equals(ref.methodName()) && MethodType.methodType(method.getReturnType(),
                        method.getParameterTypes()).toMethodDescriptorString().equals(ref.descriptor())) {
                    found = method;
                }
            }
            if (found == null) throw new NoSuchMethodException(ref.className() + "." + ref.methodName() + ref.descriptor());
            methods.add(accessible(found));
        }
        return methods;
    }

    /** onTransact of the one Binder subclass whose Context constructor holds the key's strings. */
    private static Method binderOnTransact(ClassLoader loader, DexScanner.ScanResult scan, String key)
            throws ReflectiveOperationException {
        List<String> binders = new ArrayList<>();
        for (DexScanner.MethodRef ref : scan.matchedMethods().get(key)) {
            // Only constructor hits count, and only in classes the scanner listed as Binder
            // subclasses with a Context constructor. A string hit in any other method is ignored.
            if (ref.methodName().equals("<init>") && scan.binderClassesWithParamCtor().contains(ref.className())) {
                binders.add(ref.className());
            }
        }
        // Uses the Binder onTransact signature and requires the class to declare its own override.
        return requiredMethod(Class.forName(single(binders, key), false, loader), "onTransact", boolean.class,
                int.class, Parcel.class, Parcel.class, int.class);
    }

    private static Class<?> subclass(ClassLoader loader, DexScanner.ScanResult scan, String superclass)
            throws ClassNotFoundException {
        // Exactly one app subclass of the given superclass must exist.
        return Class.forName(single(scan.subclassesBySuper().get(superclass), superclass), false, loader);
    }

    private static Field applicationField(ClassLoader loader, DexScanner.ScanResult scan)
            throws ReflectiveOperationException {
        Class<?> application = subclass(loader, scan, APPLICATION);
        // Takes the first static field whose type is Application or a subtype, in declaration
        // order.
        for (Field field : application.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && Application.class.isAssignableFrom(field.getType())) {
                return accessible(field);
            }
        }
        throw new NoSuchFieldException(application.getName() + " holds no Application");
    }

    /** The one instance field of `owner` whose type is `type`. */
    private static Field field(Class<?> owner, Class<?> type) throws ReflectiveOperationException {
        // Names are collected first so that single can reject zero or several matches before the
        // field is fetched by name.
        List<String> names = new ArrayList<>();
        for (Field field : owner.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == type) names.add(field.getName());
        }
        return accessible(owner.getDeclaredField(single(names, owner.getName() + " " + type)));
    }

    private static String single(List<String> names, String what) throws ClassNotFoundException {
        // Any count other than one throws, zero included. ClassNotFoundException is a
        // ReflectiveOperationException, so the resolvers' callers see it as an incompatible
        // target.
        if (names.size() != 1) throw new ClassNotFoundException(what + ": " + names.size() + " candidates");
        return names.get(0);
    }

    /**
     * Returns the member it was given, so that a lookup can be wrapped in one expression.
     */
    private static <T extends java.lang.reflect.AccessibleObject> T accessible(T member) {
        member.setAccessible(true);
        return member;
    }
}

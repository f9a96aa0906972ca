/*
 * Binds to a service chosen by intent action and package, and hands out its binder through a
 * future that the connection callbacks settle. The constructor starts the bind, `binder()` waits
 * on the future, and `close()` unbinds. After a disconnect or a dead binding, the future is forced
 * to fail, so later `binder()` calls throw instead of returning a stale binder.
 */
package io.github.zaltaro.hyperpasskeysyncfix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

final class BoundService implements AutoCloseable, ServiceConnection {
    private final Context context;
    private final CompletableFuture<IBinder> connected = new CompletableFuture<>();

    BoundService(Context context, String action, String pkg) throws RemoteException {
        this.context = context;
        var intent = new Intent(action).setPackage(pkg);
        // A false result means no binding was made, so the object is never built; the connection
        // is still registered and is released here.
        if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            context.unbindService(this);
            throw new RemoteException("Unable to bind native service");
        }
    }

    IBinder binder() throws Exception {
        try {
            // Waits at most 10 seconds; if no callback arrives in time, the `TimeoutException`
            // propagates to the caller.
            return connected.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            var cause = e.getCause();
            // Unwraps the cause so callers see the `RemoteException` itself, either the
            // `DeadObjectException` or the null-binding rejection, rather than an
            // `ExecutionException`.
            if (cause instanceof RemoteException) throw (RemoteException) cause;
            throw e;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        connected.complete(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // `obtrudeException` overwrites even an already completed future, so a binder delivered
        // earlier is no longer returned.
        connected.obtrudeException(new DeadObjectException());
    }

    @Override
    public void onBindingDied(ComponentName name) {
        connected.obtrudeException(new DeadObjectException());
    }

    @Override
    public void onNullBinding(ComponentName name) {
        // Unlike the obtrude calls, this has no effect if a binder was already delivered.
        connected.completeExceptionally(new RemoteException("Native service rejected binding"));
    }

    @Override
    public void close() {
        context.unbindService(this);
    }
}

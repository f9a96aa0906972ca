/*
 * Stand-in for the hooking framework's method interception: a registry of interceptors per
 * Method. Each stand-in app method that the module hooks runs its body through call(), so the
 * interceptors wrap it in the order they were added, and proceed() reaches the next one and
 * finally the original body.
 */
package standin.host;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Hooks {
    private static final Map<Method, List<XposedInterface.Hooker>> HOOKS = new ConcurrentHashMap<>();

    private Hooks() {
    }

    /** The original body of a hooked method. */
    public interface Body {
        Object run() throws Throwable;
    }

    public static XposedInterface.HookHandle add(Method method, XposedInterface.Hooker hooker) {
        List<XposedInterface.Hooker> hookers = HOOKS.computeIfAbsent(method, key -> new CopyOnWriteArrayList<>());
        hookers.add(hooker);
        return () -> hookers.remove(hooker);
    }

    /** Runs the method named `name` of `owner` on `self` with `args` through its interceptors. */
    public static Object call(Class<?> owner, String name, Object self, Object[] args, Body body) {
        List<XposedInterface.Hooker> hookers = null;
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name)) hookers = HOOKS.get(method);
        }
        try {
            return hookers == null ? body.run() : proceed(hookers.toArray(new XposedInterface.Hooker[0]), 0, self, args, body);
        } catch (Throwable error) {
            throw Hooks.<RuntimeException>rethrow(error);
        }
    }

    private static Object proceed(XposedInterface.Hooker[] hookers, int index, Object self, Object[] args, Body body)
            throws Throwable {
        if (index == hookers.length) return body.run();
        return hookers[index].intercept(new XposedInterface.Chain() {
            @Override
            public Object getThisObject() {
                return self;
            }

            @Override
            public Object getArg(int position) {
                return args[position];
            }

            @Override
            public Object proceed() throws Throwable {
                return Hooks.proceed(hookers, index + 1, self, args, body);
            }
        });
    }

    /** Lets a checked exception of the original or an interceptor reach the caller unwrapped. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable error) throws T {
        throw (T) error;
    }
}

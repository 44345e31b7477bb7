// Stand-in for the Paper server (not the real server): builds objects for the API's interfaces.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An object of one or more API interfaces, backed by a plain Java "base" object. A call goes to the
 * base's public method of the same name and parameter types when it has one, else to the
 * interface's default method, else to a property kept per object: setX(v) stores x, getX()/isX()/
 * hasX() read it back (zero, false or null while unset); any other call does nothing and answers
 * zero, false or null. Set -Dstandin.debug=true to print each call that reaches that last case.
 */
public final class Proxies {
    private Proxies() { }

    private static final Map<Class<?>, Map<Method, Method>> ROUTES = new ConcurrentHashMap<>();
    private static final Method NONE;
    static {
        try { NONE = Object.class.getMethod("hashCode"); } catch (NoSuchMethodException e) { throw new IllegalStateException(e); }
    }

    /** The proxy's handler: its base and its properties. */
    public static final class Handler implements InvocationHandler {
        public final Object base;
        public final Map<String, Object> props = new HashMap<>();

        Handler(Object base) { this.base = base; }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            Object[] a = args == null ? new Object[0] : args;
            Method target = route(base.getClass(), m);
            if (target != NONE) {
                try {
                    return target.invoke(base, a);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            if (m.getDeclaringClass() == Object.class) {
                return switch (m.getName()) {
                    case "equals" -> proxy == a[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> m.getDeclaringClass().getSimpleName() + "@" + base;
                };
            }
            if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, a);
            String n = m.getName();
            if (n.startsWith("set") && a.length == 1 && n.length() > 3) {
                props.put(n.substring(3), a[0]);
                return m.getReturnType().isInstance(proxy) ? proxy : zero(m.getReturnType(), proxy);
            }
            String key = n.startsWith("get") || n.startsWith("has") ? n.substring(3) : n.startsWith("is") ? n.substring(2) : null;
            if (key != null && a.length == 0 && props.containsKey(key)) return props.get(key);
            if (Boolean.getBoolean("standin.debug") && key == null) System.err.println("[standin] sin efecto: " + m);
            return zero(m.getReturnType(), proxy);
        }
    }

    private static Method route(Class<?> baseClass, Method m) {
        return ROUTES.computeIfAbsent(baseClass, k -> new ConcurrentHashMap<>()).computeIfAbsent(m, k -> {
            if (m.getDeclaringClass() == Object.class && !m.getName().equals("toString")) return NONE;
            try {
                Method b = baseClass.getMethod(m.getName(), m.getParameterTypes());
                if (b.getDeclaringClass() == Object.class && !m.getName().equals("toString")) return NONE;
                b.setAccessible(true);
                return b;
            } catch (NoSuchMethodException e) {
                return NONE;
            }
        });
    }

    static Object zero(Class<?> t, Object proxy) {
        if (!t.isPrimitive()) return null;
        if (t == boolean.class) return false;
        if (t == void.class) return null;
        if (t == char.class) return '\0';
        if (t == long.class) return 0L;
        if (t == float.class) return 0f;
        if (t == double.class) return 0d;
        if (t == int.class) return 0;
        if (t == short.class) return (short) 0;
        return (byte) 0;
    }

    /** An object of the given interfaces whose calls go to base first. */
    @SuppressWarnings("unchecked")
    public static <T> T make(Class<T> type, Object base, Class<?>... more) {
        Class<?>[] all = new Class<?>[more.length + 1];
        all[0] = type;
        System.arraycopy(more, 0, all, 1, more.length);
        return (T) Proxy.newProxyInstance(Proxies.class.getClassLoader(), all, new Handler(base));
    }

    /** The base of an object made by make, or null for any other object. */
    public static Object baseOf(Object proxy) {
        if (proxy == null || !Proxy.isProxyClass(proxy.getClass())) return null;
        InvocationHandler h = Proxy.getInvocationHandler(proxy);
        return h instanceof Handler hh ? hh.base : null;
    }

    /** The properties of an object made by make (setX values), or an empty map. */
    public static Map<String, Object> props(Object proxy) {
        if (proxy == null || !Proxy.isProxyClass(proxy.getClass())) return new HashMap<>();
        InvocationHandler h = Proxy.getInvocationHandler(proxy);
        return h instanceof Handler hh ? hh.props : new HashMap<>();
    }
}

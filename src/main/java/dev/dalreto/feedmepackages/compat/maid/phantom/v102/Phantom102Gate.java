package dev.dalreto.feedmepackages.compat.maid.phantom.v102;

import dev.dalreto.feedmepackages.FeedMePackages;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.ModList;

public final class Phantom102Gate {
    private static final String PACKAGE = "com.yision.phantom.logistics.courier.";
    private static volatile String verdict;
    private static volatile boolean logged;

    private Phantom102Gate() {
    }

    /** Resolve the shape gate exactly once; every caller reads the stored verdict string. */
    public static String verdict() {
        String current = verdict;
        if (current != null)
            return current;

        synchronized (Phantom102Gate.class) {
            if (verdict == null)
                verdict = compute();
            return verdict;
        }
    }

    /** The gate alone: the verdict is enabled. */
    public static boolean enabled() {
        return verdict().equals("enabled");
    }

    /** The gate combined with whether the optional mixins were applied. */
    public static boolean usable(boolean mixinsApplied) {
        return enabled() && mixinsApplied;
    }

    private static String compute() {
        try {
            if (!ModList.get().isLoaded(Phantom102Shape.MOD_ID))
                return "disabled reason=mod-not-loaded";

            return Phantom102Shape.verdict(true, actualMembers());
        } catch (Throwable failure) {
            FeedMePackages.LOGGER.warn(
                "FMP phantom102 gate probe failed; feature stays disabled", failure);
            return "disabled reason=probe-failed";
        }
    }

    /** Logs the verdict line once. */
    public static void logOnce() {
        if (logged)
            return;
        synchronized (Phantom102Gate.class) {
            if (logged)
                return;
            logged = true;
            FeedMePackages.LOGGER.info(Phantom102Shape.logLine(verdict()));
        }
    }

    // Resolve every expected member and report back only those that exist with exactly
    // the expected descriptor. Each member is looked up individually so one absent member
    // cannot blank the whole result. Nothing is invoked.
    private static Map<String, String> actualMembers() {
        Map<String, String> actual = new HashMap<>();
        for (String key : Phantom102Shape.members().keySet()) {
            String descriptor = resolve(key);
            if (descriptor != null)
                actual.put(key, descriptor);
        }
        return actual;
    }

    // The "field " prefix selects a field lookup; without it a method or constructor is read.
    private static String resolve(String key) {
        try {
            boolean field = key.startsWith("field ");
            String plain = field ? key.substring("field ".length()) : key;
            String expected = Phantom102Shape.members().get(key);
            if (expected == null)
                return null;
            int hash = plain.indexOf('#');
            if (hash < 0)
                return null;
            String simpleClass = plain.substring(0, hash);
            String member = plain.substring(hash + 1);
            // An "@" suffix distinguishes overloads; it is dropped before the lookup and the
            // descriptor is re-derived from the parameter types alone.
            int overload = member.indexOf('@');
            if (overload >= 0)
                member = member.substring(0, overload);

            // Loads the class without initializing it, so probing runs no static initializers.
            Class<?> type = Class.forName(PACKAGE + simpleClass, false,
                Phantom102Gate.class.getClassLoader());
            if (field) {
                Field declared = type.getDeclaredField(member);
                // A field reports its actual descriptor. Methods and constructors report the
                // expected one, and only when an exact match exists.
                return descriptor(declared.getType());
            }

            // Derive the JVM descriptor from the actual parameter and return types; arity
            // alone is never enough.
            if (member.equals("<init>")) {
                // Constructors are matched with a void return, as in "(I)V" for an int parameter.
                for (Constructor<?> constructor : type.getDeclaredConstructors())
                    if (methodDescriptor(constructor.getParameterTypes(), void.class)
                        .equals(expected)) return expected;

                return null;
            }
            for (Method method : type.getDeclaredMethods())
                if (method.getName().equals(member)
                    && methodDescriptor(method.getParameterTypes(), method.getReturnType())
                    .equals(expected))
                    return expected;

            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    /**
     * For example, (MinecraftServer, ServerLevel) returning void gives
     * "(Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/server/level/ServerLevel;)V".
     */
    private static String methodDescriptor(Class<?>[] parameters, Class<?> result) {
        StringBuilder text = new StringBuilder("(");
        for (Class<?> parameter : parameters)
            text.append(descriptor(parameter));

        return text.append(')').append(descriptor(result)).toString();
    }

    private static String descriptor(Class<?> type) {
        if (type == void.class)
            return "V";
        if (type == boolean.class)
            return "Z";
        if (type == byte.class)
            return "B";
        if (type == char.class)
            return "C";
        if (type == short.class)
            return "S";
        if (type == int.class)
            return "I";
        if (type == long.class)
            return "J";
        if (type == float.class)
            return "F";
        if (type == double.class)
            return "D";

        // int[] gives "[I". A nested class keeps its '$' from getName, matching the JVM form, for
        // example "L…/AirCourierEntity$Mission;".
        if (type.isArray())
            return "[" + descriptor(type.getComponentType());
        return "L" + type.getName().replace('.', '/') + ";";
    }
}

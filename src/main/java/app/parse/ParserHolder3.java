/*
 * Supplies an AbstractParser built in an instance field initializer, and lazily links the two
 * Function objects that parser chain needs. Each function comes from a CallSite made by passing a
 * ValueStack bootstrap handle, the functional types, and a target handle to CallSiteCache.site.
 * One target is this class's configure method and the other is WrappedNode's Selector constructor.
 * Handles, sites and linkage errors are stored in five CallSiteCache slots, so each is resolved
 * once. Later calls then reuse the stored result or rethrow the stored error. The static string
 * table must be decoded before any instance is created, because both the parser chain and
 * configure index into it.
 */
package app.parse;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import me.iska.apij.parser.AbstractParser;

public class ParserHolder3 {
    private static final String[] strings;

    // Decodes the string table; the key is taken from the calling frame.
    static {
        decode: {
        char[] encoded = ""
                .toCharArray();
        if (encoded.length == 0) {
            strings = new String[0];
            break decode;
        }
        int position = 82 << 9567;
        StackTraceElement caller;
        int key = (caller = new Throwable().getStackTrace()[6 >>> Integer.parseInt("", 25)]).getMethodName()
                .hashCode() & (0x1ed99a74 ^ 0x1ed9658b);
        char[] className = caller.getClassName().toCharArray();
        position++;
        String[] decoded = new String[encoded[53 >>> 10630] ^ 54 << 16033 ^ key];
        int index = 18 >>> 3365;
        while (true) {
            int remaining;
            char[] chars = new char[remaining = encoded[position++] ^ 35 << 9665 ^ key];
            int offset = 0 >>> 2752;
            while (remaining > 0) {
                int value = encoded[position];
                switch (className[position % className.length] ^ 2097152000 >>> Integer.parseInt("", 23)) {
                    case 7:
                        value ^= 48 << 11521;
                        break;
                    case 24:
                        value ^= 0xdbc0b143 ^ 0xdbc0b1fd;
                        break;
                    case 30:
                        value ^= 7 << 3908;
                        break;
                    case 41:
                        value ^= 201326592 >>> ("".hashCode() ^ 0x23d8);
                        break;
                    case 83:
                        value ^= Integer.parseInt("", 29) >>> 14337;
                        break;
                    default:
                        break;
                }
                chars[offset] = (char) value;
                try {
                    offset++;
                    position++;
                    remaining--;
                    throw new IllegalMonitorStateException();
                } catch (RuntimeException e) {
                }
            }
            decoded[index++] = new String(chars).intern();
            if (position >= encoded.length) {
                strings = decoded;
                break;
            }
        }
        }
    }

    /**
     * Each element is mapped through configure and captured, and the sequence result is then
     * mapped into a WrappedNode; building this throws if either call site fails to link.
     */
    public AbstractParser parser = ParserRegistry.fromPattern(Combinators.pattern).
            sequence(
                    ParserRegistry.element.
                            map(configureFunction()).capture()
            ).
            map(wrappedNodeFunction()).
            withText(
                    strings[1 << 10944]
            );

    /**
     * Called through the linked Function rather than directly, and looked up by name in
     * configureHandle, so its name and (Selector)Selector signature must stay as they are.
     */
    public static Selector configure(Selector s) {
        return s.withText(
                strings[114 >>> 11303]
        );
    }

    public AbstractParser getParser() {
        return parser;
    }

    private static Function wrappedNodeFunction() {
        // Slot 0 holds the call site for the WrappedNode-constructing function.
        CallSiteCache c = CallSiteCache.cells.get(0);
        if (c == null) {
            try {
                        MethodHandle bsm = bootstrapHandle();
                MethodType linkType =                         noArgsFunctionType();
        MethodType instantiated =                         objectToObjectType();
                        MethodHandle handle = constructorHandle();
                        MethodType dynamicTargetType =                         selectorToSelectorType();
                // The site is linked with the (Object)Object erased type and the
                // (Selector)Selector specialised type, the usual pair for a functional interface
                // method named apply.
                c = CallSiteCache.keep(
                        0,
                        CallSiteCache.site(bsm, MethodHandles.lookup(), "apply", linkType, instantiated, handle, dynamicTargetType),
                        null
                );
            } catch (LinkageError e) {
                // Caching the error means every later call rethrows this same LinkageError instead
                // of trying to link again.
                c = CallSiteCache.keep(0, null, e);
            }
        }

        try {
            // invokeExact with the Function cast needs a target of exactly ()Function, which site
            // already checked against the link type.
            return (Function) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * bootstrapHandle returns the bootstrap method handle shared by both function call sites.
     */
    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle that both wrappedNodeFunction and configureFunction
        // use.
        CallSiteCache c = CallSiteCache.cells.get(1);
        if (c == null) {
            try {
                // The bootstrap must be a static ValueStack method named bootstrap with exactly
                // the six-parameter type below, or the lookup fails.
                c = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ValueStack.class,         "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError so that get
                // reports all failures the same way.
                c = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                c = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    /**
     * bootstrapType returns the type of the bootstrap method.
     */
    private static MethodType bootstrapType() {
        // The first three parameters are the lookup, name and type every invokedynamic-style
        // bootstrap receives; the last three are the extra static arguments site passes.
        Class<?>[] p = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class,
                MethodType.class, MethodHandle.class, MethodType.class};
        return MethodType.methodType(CallSite.class, p);
    }

    /**
     * noArgsFunctionType returns ()Ljava/util/function/Function;
     */
    private static MethodType noArgsFunctionType() {
        Class<?>[] p = new Class<?>[]{};
        return MethodType.methodType(Function.class, p);
    }

    /**
     * objectToObjectType returns (Ljava/lang/Object;)Ljava/lang/Object;
     */
    private static MethodType objectToObjectType() {
        Class<?>[] p = new Class<?>[]{Object.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * constructorHandle returns a handle to the WrappedNode constructor taking a Selector.
     */
    private static MethodHandle constructorHandle() {
        // Slot 2 holds the WrappedNode constructor handle, whose type is (Selector)WrappedNode
        // after findConstructor.
        CallSiteCache c = CallSiteCache.cells.get(2);
        if (c == null) {
            try {
                c = CallSiteCache.keep(2,
                        MethodHandles.lookup().findConstructor(WrappedNode.class,                 selectorCtorType()), null);
            } catch (ReflectiveOperationException e) {
                c = CallSiteCache.keep(2, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                c = CallSiteCache.keep(2, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    /**
     * selectorCtorType is the (Selector)void constructor type.
     */
    private static MethodType selectorCtorType() {
        Class<?>[] p = new Class<?>[]{Selector.class};
        return MethodType.methodType(void.class, p);
    }

    /**
     * selectorToSelectorType returns the (Selector)Selector method type.
     */
    private static MethodType selectorToSelectorType() {
        Class<?>[] p = new Class<?>[]{Selector.class};
        return MethodType.methodType(Selector.class, p);
    }


    private static Function configureFunction() {
        // Slot 3 holds the configure call site; it is built like slot 0 except that the target
        // handle is configure.
        CallSiteCache c = CallSiteCache.cells.get(3);
        if (c == null) {
            try {
                        MethodHandle bsm = bootstrapHandle();
                MethodType linkType =                         noArgsFunctionType();
        MethodType instantiated =                         objectToObjectType();
                        MethodHandle handle = configureHandle();
                        MethodType dynamicTargetType =                         selectorToSelectorType();
                c = CallSiteCache.keep(
                        3,
                        CallSiteCache.site(bsm, MethodHandles.lookup(), "apply", linkType, instantiated, handle, dynamicTargetType),
                        null
                );
            } catch (LinkageError e) {
                c = CallSiteCache.keep(3, null, e);
            }
        }

        try {
            return (Function) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * configureHandle returns a handle to a static Selector-to-Selector method of this class.
     */
    private static MethodHandle configureHandle() {
        // Slot 4 holds the configure handle.
        CallSiteCache c = CallSiteCache.cells.get(4);
        if (c == null) {
            try {
                c = CallSiteCache.keep(4,
                        MethodHandles.lookup().findStatic(ParserHolder3.class,                 "configure",
                                selectorToSelectorType()), null);
            } catch (ReflectiveOperationException e) {
                c = CallSiteCache.keep(4, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                c = CallSiteCache.keep(4, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    /**
     * Each instance stores either a resolved value or the LinkageError from resolving it, never
     * both.
     */
    private static final class CallSiteCache {
        /**
         * One slot per resolved item: 0 and 3 are call sites, 1, 2 and 4 are method handles.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int idx, Object value, LinkageError error) {
            // If two threads race, both may build a value, but only the first is stored and both
            // return that stored one, so every caller sees the same result.
            cells.compareAndSet(idx, null, new CallSiteCache(value, error));
            return cells.get(idx);
        }

        Object get() {
            // A cached failure is thrown on every access, not just the first.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                // args is laid out as lookup, name, link type, erased type, target handle,
                // specialised type, so args[2] is the link type checked below.
                Object result = bootstrapMethod.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // The linked target must have exactly the requested link type; otherwise the later
                // invokeExact would fail with a less clear error.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Errors pass through as they are, and any other throwable is wrapped, so callers
                // only ever see an Error from linking.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already present as the cause is returned as it is; otherwise the
            // exception type chooses the error, falling back to IncompatibleClassChangeError, and
            // the cause is set to the original cause if there is one, else the exception itself.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast to T lets any throwable leave without being declared; the method
            // never returns normally, and its return type only lets callers write throw pass(t).
            throw (T) t;
        }
    }
}

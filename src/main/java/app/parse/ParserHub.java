/*
 * Assembles one composite parser from a leading pattern, the root parser, a middle pattern, the
 * default parser and a trailing pattern, and maps the pieces and the whole through functions built
 * at run time from method handles. Each Function or Supplier is made by invoking the static
 * ValueStack.bootstrap handle with a target handle (leftOf, rightOf, defaultParser or the
 * SelectorWrapper constructor), then invoking the resulting call site's target. Every handle and
 * call site is created once and kept in a numbered slot of CallLinkage.cells, together with any
 * LinkageError, so later calls reuse the first result or rethrow the same error. Display texts
 * come from the table built by the static initializer, which finishes before any instance field is
 * set.
 */
package app.parse;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Supplier;

import me.iska.apij.parser.AbstractParser;

public class ParserHub {
    /**
     * Built anew for each instance, in this order: the leading pattern, the root parser with its
     * result passed through leftOf, the middle pattern, the default parser obtained through a
     * supplier with its result passed through rightOf, and then the trailing pattern. The combined
     * result is passed to the SelectorWrapper constructor. Each withText label is read from
     * decodedNames, so the table must have an entry at each index used here, or construction fails
     * with ArrayIndexOutOfBoundsException.
     */
    public AbstractParser parser = ParserRegistry.fromPattern(Symbols.LEADING)
            .then(ParserRegistry.root.map(leftOfFunction()).withText(decodedNames[34 << 9663]).tm())
            .then(ParserRegistry.fromPattern(Symbols.MIDDLE)
                    .withText(decodedNames[1073741824 >>> Integer.parseInt("", 34)]).tm())
            .then(new LazyParser(defaultParserSupplier()).map(rightOfFunction()))
            .then(ParserRegistry.fromPattern(Symbols.TRAILING).withText(decodedNames[128 >>> 8295]).tm())
            .map(wrapperFunction())
            .withText(decodedNames[320 >>> 6822]);

    public AbstractParser getParser() {
        return parser;
    }

    /**
     * Target of the function from leftOfFunction; labels the given selector with a text from the
     * table and returns whatever withText returns.
     */
    public static Selector leftOf(Selector o) {
        return o.withText(decodedNames[3 << 1024]);
    }

    /**
     * Target handle for defaultParserSupplier; returns the registry's DEFAULT parser.
     */
    public static AbstractParser defaultParser() {
        return ParserRegistry.DEFAULT;
    }

    /**
     * Counterpart of leftOf for the right-hand result, reached through rightOfFunction, with its
     * own label from the table.
     */
    public static Selector rightOf(Selector o) {
        return o.withText(decodedNames[524288 >>> 14162]);
    }

    /**
     * Slot 0 caches the call site for a Function that turns a Selector into a SelectorWrapper; the
     * bootstrap receives the name apply, invoked type ()Function, erased type (Object)Object, the
     * constructor handle and (Selector)Selector.
     */
    private static Function wrapperFunction() {
        CallLinkage link = CallLinkage.cells.get(0);
        // A null slot means nothing is stored yet; two threads may both link, but store keeps only
        // the first entry and both continue with it.
        if (link == null) {
            try {
                link = CallLinkage.store(0,
                        CallLinkage.linkSite(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "apply",
                                functionType(),
                                applyType(),
                                wrapperConstructor(), selectorType()),
                        null);
            } catch (LinkageError e) {
                // Recording the failure makes every later call rethrow the same LinkageError
                // instead of trying to link again.
                link = CallLinkage.store(0, null, e);
            }
        }
        try {
            // invokeExact needs the call type to be exactly ()Function, which linkSite checked
            // against the target's type before the site was stored.
            return (Function) ((CallSite) link.resolve()).getTarget().invokeExact();
        } catch (Throwable t) {
            // Anything the target throws, checked or not, propagates unchanged; sneakyThrow never
            // returns normally.
            throw CallLinkage.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Slot 1 holds the handle to the static ValueStack.bootstrap method, which all three linkSite
     * calls share; a missing or inaccessible method becomes a LinkageError through toError and is
     * cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallLinkage.store(1,
                        MethodHandles.lookup()
                                .findStatic(ValueStack.class,
                                        "bootstrap",
                                        bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.store(1, null, CallLinkage.toError(e));
            } catch (LinkageError e) {
                link = CallLinkage.store(1, null, e);
            }
        }
        return (MethodHandle) link.resolve();
    }

    private static MethodType bootstrapType() {
        // The parameter shape is (Lookup, String, MethodType, MethodType, MethodHandle,
        // MethodType) returning CallSite, in the same order as the arguments passed to linkSite
        // after the handle.
        Class<?>[] c = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodType.class, MethodHandle.class, MethodType.class};
        return MethodType.methodType(CallSite.class, c);
    }

    private static MethodType functionType() {
        Class<?>[] c = new Class<?>[]{};
        return MethodType.methodType(Function.class, c);
    }

    private static MethodType applyType() {
        Class<?>[] c = new Class<?>[]{Object.class};
        return MethodType.methodType(Object.class, c);
    }

    /**
     * Slot 2 holds the handle to the SelectorWrapper constructor that takes one Selector;
     * findConstructor gives the handle the return type SelectorWrapper even though wrapperCtorType
     * declares void.
     */
    private static MethodHandle wrapperConstructor() {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.store(2,
                        MethodHandles.lookup()
                                .findConstructor(SelectorWrapper.class,
                                        wrapperCtorType()),
                        null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.store(2, null, CallLinkage.toError(e));
            } catch (LinkageError e) {
                link = CallLinkage.store(2, null, e);
            }
        }
        return (MethodHandle) link.resolve();
    }

    private static MethodType wrapperCtorType() {
        Class<?>[] c = new Class<?>[]{Selector.class};
        return MethodType.methodType(void.class, c);
    }

    private static MethodType selectorType() {
        Class<?>[] c = new Class<?>[]{Selector.class};
        return MethodType.methodType(Selector.class, c);
    }

    /**
     * Same pattern as wrapperFunction, using slot 3 and the rightOf handle from slot 4.
     */
    private static Function rightOfFunction() {
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallLinkage.store(3,
                        CallLinkage.linkSite(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "apply",
                                functionType(),
                                applyType(),
                                rightOfHandle(), selectorType()),
                        null);
            } catch (LinkageError e) {
                link = CallLinkage.store(3, null, e);
            }
        }
        try {
            return (Function) ((CallSite) link.resolve()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Looks up rightOf by name and by the type (Selector)Selector, so renaming rightOf or changing
     * its signature makes this a NoSuchMethodError that stays cached in slot 4.
     */
    private static MethodHandle rightOfHandle() {
        CallLinkage link = CallLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallLinkage.store(4,
                        MethodHandles.lookup()
                                .findStatic(ParserHub.class,
                                        "rightOf",
                                        selectorType()),
                        null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.store(4, null, CallLinkage.toError(e));
            } catch (LinkageError e) {
                link = CallLinkage.store(4, null, e);
            }
        }
        return (MethodHandle) link.resolve();
    }

    /**
     * Builds a Supplier rather than a Function: the bootstrap gets the name get, invoked type
     * ()Supplier, erased type ()Object, and the defaultParser handle with type ()AbstractParser;
     * the site is cached in slot 5.
     */
    private static Supplier defaultParserSupplier() {
        CallLinkage link = CallLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallLinkage.store(5,
                        CallLinkage.linkSite(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "get",
                                supplierType(),
                                getType(),
                                defaultParserHandle(), parserType()),
                        null);
            } catch (LinkageError e) {
                link = CallLinkage.store(5, null, e);
            }
        }
        try {
            return (Supplier) ((CallSite) link.resolve()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>sneakyThrow(t);
        }
    }

    private static MethodType supplierType() {
        Class<?>[] c = new Class<?>[]{};
        return MethodType.methodType(Supplier.class, c);
    }

    private static MethodType getType() {
        Class<?>[] c = new Class<?>[]{};
        return MethodType.methodType(Object.class, c);
    }

    /**
     * Slot 6 holds the handle to defaultParser, looked up with parserType, so its signature must
     * stay ()AbstractParser.
     */
    private static MethodHandle defaultParserHandle() {
        CallLinkage link = CallLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallLinkage.store(6,
                        MethodHandles.lookup()
                                .findStatic(ParserHub.class,
                                        "defaultParser",
                                        parserType()),
                        null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.store(6, null, CallLinkage.toError(e));
            } catch (LinkageError e) {
                link = CallLinkage.store(6, null, e);
            }
        }
        return (MethodHandle) link.resolve();
    }

    private static MethodType parserType() {
        Class<?>[] c = new Class<?>[]{};
        return MethodType.methodType(AbstractParser.class, c);
    }

    /**
     * Same pattern as rightOfFunction, using slot 7 and the leftOf handle from slot 8.
     */
    private static Function leftOfFunction() {
        CallLinkage link = CallLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallLinkage.store(7,
                        CallLinkage.linkSite(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "apply",
                                functionType(),
                                applyType(),
                                leftOfHandle(), selectorType()),
                        null);
            } catch (LinkageError e) {
                link = CallLinkage.store(7, null, e);
            }
        }
        try {
            return (Function) ((CallSite) link.resolve()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>sneakyThrow(t);
        }
    }

    private static MethodHandle leftOfHandle() {
        CallLinkage link = CallLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallLinkage.store(8,
                        MethodHandles.lookup()
                                .findStatic(ParserHub.class,
                                        "leftOf",
                                        selectorType()),
                        null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.store(8, null, CallLinkage.toError(e));
            } catch (LinkageError e) {
                link = CallLinkage.store(8, null, e);
            }
        }
        return (MethodHandle) link.resolve();
    }


    /**
     * Text table read by the parser field and by leftOf and rightOf; filled once by the static
     * initializer below.
     */
    private static final String[] decodedNames;

    static {
        // The labeled block lets the empty-table case assign the final field and leave early,
        // because a static final field must be assigned exactly once on every path.
        decode: {
        char[] data = ""
                .toCharArray();
        if (data.length == 0) {
            decodedNames = new String[0];
            break decode;
        }
        int ptr = 6 << ("19".hashCode() ^ 0x26d7);
        // The key comes from the method name and class name of a stack frame taken at
        // initialization time, so every decoded text depends on that frame.
        StackTraceElement caller = new Throwable().getStackTrace()[36 >>> 15654];
        int hash = caller.getMethodName().hashCode()
                & (-65536 >>> 240);
        char[] key = caller.getClassName()
                .toCharArray();
        ++ptr;
        // The first table character, XORed with a constant and the masked name hash, gives the
        // number of strings. Each entry then begins with its own length, masked the same way,
        // followed by that many characters.
        String[] names = new String[data[64 >>> 4903]
                ^ (1253376 >>> 397)
                ^ hash];
        int namePtr = 56 >>> 4390;
        do {
            int remaining = data[ptr++]
                    ^ (692 >>> 15842)
                    ^ hash;
            char[] name = new char[remaining];
            int write = 109 >>> 6407;
            while (remaining > 0) {
                int currentXor = data[ptr];
                // Each character is XORed with a value chosen by the class-name character at the
                // same table offset, taken modulo key.length; characters whose key character
                // matches no case keep their value.
                currentXor ^= switch (key[ptr % key.length]
                        ^ (70 << Integer.parseInt("", 35))) {
                    case 162 -> 93 << 4673;
                    case 168 -> 39 << 11008;
                    case 219 -> 0xaf9e71ea ^ 0xaf9e7114;
                    case 233, 246 -> 15 << 3969;
                    default -> 0;
                };
                name[write++] = (char) currentXor;
                ++ptr;
                // Throwing and catching here does nothing beyond the decrement, so the inner loop
                // ends after exactly the entry's length in characters.
                try {
                    --remaining;
                    throw new IllegalMonitorStateException();
                } catch (Throwable ignored) {

                }
            }
            // Interning makes equal texts share one instance; the outer loop runs until the
            // table's characters are used up.
            names[namePtr++] = new String(name)
                    .intern();
        } while (ptr < data.length);
        decodedNames = names;
        }
    }

    /**
     * Cache entry for one slot, holding either the linked value or the LinkageError raised while
     * linking it.
     */
    private static final class CallLinkage {
        /**
         * Nine slots, indices 0 to 8, one for each lazily linked handle or call site used by the
         * methods above.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage store(int index, Object value, LinkageError error) {
            // Only the first entry stored in a slot is kept; reading the slot back returns that
            // entry even when this thread's compareAndSet lost the race.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error on every call, so a failed link fails the same way each time.
         */
        Object resolve() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with all arguments and accepts only a CallSite whose target type
         * equals args[2], the invoked type. Errors pass through unchanged, and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object linkSite(MethodHandle handle, Object... args) {
            try {
                Object made = handle.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Variant for constant bootstraps. It requires at least two parameters with a Lookup
         * first, then checks the bootstrap's result against the class in args[2] through an
         * identity handle; errors are handled as in linkSite.
         */
        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a failed reflective lookup to a LinkageError. A LinkageError cause is returned as
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become their Error counterparts, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError toError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }

                // The new error's cause is the original cause when there is one, otherwise the
                // exception itself, so the failed lookup's trace is kept.
                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }

        /**
         * The cast to T is erased, so any throwable leaves without being declared; the
         * RuntimeException return type lets callers write throw, which ends that path for the
         * compiler.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}

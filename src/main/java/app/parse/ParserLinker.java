/*
 * Assembles a recursive selector parser and gets its Supplier and Function objects by linking call
 * sites by hand. buildParser chains ParserRegistry.endParser then rightParser mapped through
 * selectFirst, captures that, and sequences it with a LazyParser whose supplier is linked to
 * buildParser itself. It then appends the same pair mapped through selectLast, wraps the result
 * through SelectorResult's constructor and attaches a label. Each helper passes a target
 * MethodHandle to ValueStack.bootstrap and invokes the returned call site's target. Linkage cells
 * 0 to 12 keep each handle, call site or linkage error from its first attempt, and later calls
 * reuse it.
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

public class ParserLinker {
    /**
     * Filled only by the static initializer; its length is whatever the decoder produced, and the
     * selector helpers and buildParser index into it.
     */
    private static final String[] strings;
    /**
     * Each instance gets a supplier from a call site whose bootstrap is handed the sharedParser
     * handle (cells 0 and 2).
     */
    public Supplier<AbstractParser> parser = parserSupplier();

    /**
     * Target handle for the parser supplier; reads ParserRegistry.parser at the moment it is
     * invoked.
     */
    public static AbstractParser sharedParser() {
        return ParserRegistry.parser;
    }

    /**
     * Target of the head mapper: returns the selector given a text from the string table.
     */
    public static Selector selectFirst(Selector selector) {
        return selector.withText(strings[98 << 1183]);
    }

    /**
     * Target of the lazy mapper, applied to the result of the recursive LazyParser part.
     */
    public static Selector selectNext(Selector selector) {
        return selector.withText(strings[1 << 288]);
    }

    /**
     * Target of the tail mapper, applied after the closing endParser and rightParser pair.
     */
    public static Selector selectLast(Selector selector) {
        return selector.withText(strings[85 >>> ("92".hashCode() ^ 0x81e)]);
    }

    /**
     * The lazy part receives a supplier linked to this same method (cell 12) instead of a parser,
     * so buildParser never calls itself directly while it builds the chain.
     */
    public static AbstractParser buildParser() {
        try {
            MappedParser head;
            try {
                // makes the checked handler below legal
                if (false) {
                    throw (PositionException) null;
                }
                // Head and tail use the same endParser.then(rightParser) pair; only the mapper
                // differs, selectFirst here and selectLast at the end.
                head = ParserRegistry.endParser.then(ParserRegistry.rightParser).map(headMapper());
            } catch (PositionException e) {
                // The exception is recorded through ErrorMap.recordError, and the throwable that
                // call returns is what gets thrown.
                throw ErrorMap.recordError(e);
            }
            // Order of steps: capture the head, sequence the lazy part, append the tail pair, map
            // through the SelectorResult constructor, then label with withText.
            return head.capture().sequence(new LazyParser(lazySupplier()).map(lazyMapper()))
                    .then(ParserRegistry.endParser.then(ParserRegistry.rightParser).map(tailMapper()))
                    .map(resultMapper())
                    .withText(strings[2097152 >>> 14228]);
        } catch (Throwable undeclared) {
            // Any throwable, checked or not, leaves unchanged through rethrow, so the method needs
            // no throws clause.
            throw rethrow(undeclared);
        }
    }

    /**
     * Calls the supplier on every request; nothing is cached here.
     */
    public AbstractParser getParser() {
        return parser.get();
    }

    /**
     * The unchecked cast to the inferred T lets a checked throwable escape without a throws
     * clause. The method never returns, and its RuntimeException return type only lets callers
     * write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Two racing threads can both find cell 0 empty and both link, but keep stores only the first
     * result. A LinkageError from linking is cached, so every later call throws it again from get.
     */
    private static Supplier parserSupplier() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", supplierType(),
                        erasedSupplierType(), parserHandle(), parserType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to match the target exactly; the cast gives
            // ()Supplier, the type Linkage.site already checked against supplierType.
            return (Supplier) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // Failures from the target propagate unwrapped through pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves ValueStack.bootstrap once into cell 1. A ReflectiveOperationException becomes the
     * matching LinkageError through failure and is cached like any linkage error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ValueStack.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter order is lookup, method name, invoked type, erased method type, target handle and
     * specialised type, the same order as the argument lists the helpers pass to site.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodType.class,
                MethodHandle.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Invoked type for suppliers: nothing captured, a Supplier produced.
     */
    private static MethodType supplierType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Supplier.class, parameters);
    }

    /**
     * Erased form of Supplier.get: no parameters, Object result.
     */
    private static MethodType erasedSupplierType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2 caches the sharedParser handle; its type is also passed as the supplier's specialised
     * type.
     */
    private static MethodHandle parserHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ParserLinker.class, "sharedParser", parserType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Used for the sharedParser and buildParser lookups and as the specialised type of both
     * suppliers.
     */
    private static MethodType parserType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(AbstractParser.class, parameters);
    }

    /**
     * Cell 3; same pattern as parserSupplier, but links a Function named apply over selectFirst,
     * with Selector to Selector as the specialised type.
     */
    private static Function headMapper() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(),
                        erasedFunctionType(), headHandle(), selectorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType functionType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Function.class, parameters);
    }

    /**
     * Erased Function.apply: one Object in, Object out.
     */
    private static MethodType erasedFunctionType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 4 caches the selectFirst handle used by headMapper.
     */
    private static MethodHandle headHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(ParserLinker.class, "selectFirst", selectorType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType selectorType() {
        Class<?>[] parameters = {Selector.class};
        return MethodType.methodType(Selector.class, parameters);
    }

    /**
     * Cell 5; the target handle passed to the bootstrap is SelectorResult's one-Selector
     * constructor rather than a static method.
     */
    private static Function resultMapper() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(),
                        erasedFunctionType(), resultConstructor(), selectorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * findConstructor takes a void-returning type, and the handle it returns yields the new
     * SelectorResult.
     */
    private static MethodHandle resultConstructor() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findConstructor(SelectorResult.class, resultConstructorType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType resultConstructorType() {
        Class<?>[] parameters = {Selector.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 7; linked to selectLast through tailHandle in cell 8.
     */
    private static Function tailMapper() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(),
                        erasedFunctionType(), tailHandle(), selectorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle tailHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(ParserLinker.class, "selectLast", selectorType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 9; linked to selectNext through lazyHandle in cell 10.
     */
    private static Function lazyMapper() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(),
                        erasedFunctionType(), lazyHandle(), selectorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle lazyHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findStatic(ParserLinker.class, "selectNext", selectorType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 11; its target handle in cell 12 is buildParser itself, which makes the parser
     * recursive.
     */
    private static Supplier lazySupplier() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", supplierType(),
                        erasedSupplierType(), lazyParserHandle(), parserType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (Supplier) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle lazyParserHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, MethodHandles.lookup().findStatic(ParserLinker.class, "buildParser", parserType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Links each call site once and caches the outcome, linkage errors included.
    private static final class Linkage {
        /**
         * One slot per linked item, indexes 0 to 12 as the helpers use them; null means nothing
         * has been stored yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        /**
         * Callers pass either a value with a null error or a null value with an error, so get
         * either returns the value or throws.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null stores only the first outcome; a thread that loses the race gets
         * the winner's entry back, so every thread sees the same handle or the same error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Replays a cached linkage error on every access instead of linking again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the invoked type, so the check requires the call site's target to have
         * exactly the type callers later use with invokeExact. Errors pass as they are; any other
         * throwable, including the two thrown here, becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. Its result goes
         * through an identity handle for the class in arguments[2], which fails when the value is
         * not of that class; non-Error failures become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the error matching IllegalAccessException,
         * NoSuchMethodException or NoSuchFieldException, and its cause is the original cause or,
         * when there is none, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked throw as rethrow, so the Throwable declared by invokeExact escapes the
         * helpers undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Decodes the string table.
    static {
        // The labelled block lets the empty case leave with break while the final field strings is
        // still assigned exactly once on each path.
        decode: {
        char[] encoded = ""
                .toCharArray();
        // With no encoded characters the table is empty and no stack frame is read.
        if (encoded.length == 0) {
            strings = new String[0];
            break decode;
        }
        int pos = 118 << 7359;
        StackTraceElement element;
        // The seed comes from the method name of a frame in a fresh stack trace, and the key
        // characters come from that frame's class name, so the decoded text depends on those
        // names.
        int seed = (element = new Throwable().getStackTrace()[("78".hashCode() ^ 0x6e9) << 6013]).getMethodName()
                .hashCode() & 239316850 - 239251315;
        char[] classChars = element.getClassName().toCharArray();
        pos++;
        // The first encoded character, combined with a constant and the seed by XOR, gives the
        // number of entries.
        String[] decoded = new String[encoded[46 >>> 13030] ^ (0x5f498ce8 ^ 0x5f498c2b) ^ seed];
        int slot = 18 << 10719;
        while (true) {
            int length;
            // Each entry starts with a length character, also XORed with the seed, followed by
            // that many characters.
            char[] chars = new char[length = encoded[pos++] ^ 805306368 >>> 1591 ^ seed];
            int index = 56 >>> 12806;
            while (length > 0) {
                int value = encoded[pos];
                // The key for each character is chosen by the class-name character at the same
                // position modulo the name length; a selector that matches no case leaves the
                // character unchanged.
                switch (classChars[pos % classChars.length] ^ 31 << 12706) {
                    case 6:
                        value ^= 10112 >>> 12519;
                        break;
                    case 25:
                        value ^= 0xd8feabae ^ 0xd8feab26;
                        break;
                    case 48:
                        value ^= 984 >>> 7235;
                        break;
                    case 82:
                        value ^= "94".hashCode() ^ 0x18f7587e ^ ("74".hashCode() ^ 0x18f7595c);
                        break;
                    case 88:
                        value ^= Integer.parseInt("", 27) ^ 0x56fac15;
                        break;
                    default:
                        break;
                }
                chars[index] = (char) value;
                // The three counters advance before the throw, and the throw is caught at once, so
                // this block is one advance step of the inner loop.
                try {
                    index++;
                    pos++;
                    length--;
                    encoded.getClass();
                    throw new IllegalMonitorStateException();
                } catch (Exception ignored) {}
            }
            // Entries are interned, so equal decoded strings share one instance.
            decoded[slot++] = new String(chars).intern();
            // Decoding stops when the input runs out, not when the entry count read at the start
            // is reached.
            if (pos >= encoded.length) {
                break;
            }
        }
        strings = decoded;
        }
    }
}

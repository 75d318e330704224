/*
 * Builds one composite parser from pattern and registry parsers, and creates its mapping functions
 * at run time through method handles rather than lambda expressions. The constructor chains the
 * pieces with sequence, maps the results with Function objects and labels them with entries from a
 * string table that the static initializer decodes. Each Function or Supplier is built by a
 * private method that links a call site once, through a bootstrap handle with the lambda
 * metafactory's parameter shape, and caches it in a CallSiteLinker slot. The cached targets are
 * the static wrap methods, defaultParser and the SelectorWrapper constructor, found by name, so
 * their names and signatures must stay as they are.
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

public class ParserSetup {
    /**
     * Assigned once by the constructor and returned by getParser; it is public and not final, so
     * outside code can replace it.
     */
    public AbstractParser parser;
    /**
     * Final, so the static initializer must assign it exactly once on every path; the constructor
     * and the wrap methods read entries from it by index.
     */
    private static final String[] strings;

    /**
     * The chain is: start pattern; fullParser mapped by wrapStart, repeated; parser mapped by
     * wrapOpen, repeated; a group of repeated group-start patterns, the skipped separator mapped
     * by wrapValue and repeated group-end patterns; repeated middle patterns; a LazyParser mapped
     * by wrapEnd; repeated end patterns.
     */
    public ParserSetup() {
        // The whole chain is finally mapped through the SelectorWrapper constructor and given its
        // own label. The LazyParser gets a supplier instead of ParserRegistry.root itself, so root
        // is read whenever LazyParser calls the supplier, not while this constructor runs.
        this.parser = ParserRegistry.fromPattern(
                Combinators.startPattern
            )
            .sequence(
                ParserRegistry.fullParser
                .map(
                    ParserSetup.fullMapper()
                )
                .withText(
                    ParserSetup.strings[Integer.parseInt("", 33) >>> 10073]
                )
                .many()
            )
            .sequence(
                ParserRegistry.parser
                .map(
                    ParserSetup.builderMapper()
                )
                .withText(
                    ParserSetup.strings[80 >>> ("7".hashCode() ^ 0x32f0)]
                )
                .many()
            )
            .sequence(
                ParserRegistry.fromPattern(
                    Combinators.groupStartPattern
                )
                .withText(
                    ParserSetup.strings[1 << 7361]
                )
                .many()
                .sequence(
                    ParserRegistry.separator
                    .skip()
                    .map(
                        ParserSetup.separatorMapper()
                    )
                )
                .sequence(
                    ParserRegistry.fromPattern(
                        Combinators.groupEndPattern
                    )
                    .withText(
                        ParserSetup.strings[9 << 2752]
                    )
                    .many()
                )
            )
            .sequence(
                ParserRegistry.fromPattern(
                    Combinators.middlePattern
                )
                .withText(
                    ParserSetup.strings[1 << 6848]
                )
                .many()
            )
            .sequence(
                new LazyParser(
                    ParserSetup.lazySupplier()
                )
                .map(
                    ParserSetup.lazyMapper()
                )
            )
            .sequence(
                ParserRegistry.fromPattern(
                    Combinators.endPattern
                )
                .withText(
                    ParserSetup.strings[262144 >>> 15983]
                )
                .many()
            )
            .map(
                ParserSetup.wrapperFunction()
            )
            .withText(
                ParserSetup.strings[83886080 >>> ("85".hashCode() ^ 0x33ea)]
            );
    }

    /**
     * Found by name through findStatic with type ()AbstractParser as the supplier target in slot
     * 6. Renaming it or changing its signature turns the first lazySupplier call into a
     * NoSuchMethodError that stays cached.
     */
    public static AbstractParser defaultParser() {
        return ParserRegistry.root;
    }

    /**
     * Mapping target of fullMapper, linked by name in slot 12 with type (Selector)Selector, so its
     * name and signature must not change.
     */
    public static Selector wrapStart(Selector selector) {
        return selector
            .withText(
                ParserSetup.strings[7 << 14816]
            );
    }

    /**
     * Mapping target of builderMapper, linked by name in slot 10 with type (Selector)Selector.
     */
    public static Selector wrapOpen(Selector selector) {
        return selector
            .withText(
                ParserSetup.strings[Integer.parseInt("", 35) << 1568]
            );
    }

    /**
     * Mapping target of separatorMapper, linked by name in slot 8 with type (Selector)Selector.
     */
    public static Selector wrapValue(Selector selector) {
        return selector
            .withText(
                ParserSetup.strings[24576 >>> 8236]
            );
    }

    /**
     * Mapping target of lazyMapper, linked by name in slot 4 with type (Selector)Selector.
     */
    public static Selector wrapEnd(Selector selector) {
        return selector
            .withText(
                ParserSetup.strings[5 << Integer.parseInt("", 35)]
            );
    }

    public AbstractParser getParser() {
        return this.parser;
    }

    /**
     * Returns a Function for the final map step, whose implementation handle is the
     * SelectorWrapper constructor; the call site is linked once and cached in slot 0.
     */
    private static Function wrapperFunction() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(0);
        // Only the first caller, or several callers racing, link the site; keep stores the first
        // result, so later calls reuse it.
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    0,
                    CallSiteLinker.site(
                        ParserSetup.metafactory(),
                        MethodHandles.lookup(),
                        "apply",
                        ParserSetup.functionFactoryType(),
                        ParserSetup.erasedApplyType(),
                        ParserSetup.wrapperConstructor(),
                        ParserSetup.selectorMapType()
                    ),
                    null
                );
            } catch (LinkageError err) {
                // The error is cached in place of a site, so every later call rethrows the same
                // LinkageError through get instead of retrying the link.
                linked = CallSiteLinker.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the exact type ()Function, including the cast; site() already
            // checked that the target has this type, so the call cannot fail on a type mismatch.
            return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves unchanged and unwrapped through pass.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Looks up ValueStack.bootstrap once and caches the handle in slot 1; every call-site builder
     * in this class uses it.
     */
    private static MethodHandle metafactory() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    1,
                    MethodHandles.lookup().findStatic(ValueStack.class, "bootstrap", ParserSetup.metafactoryType()),
                    null
                );
            } catch (ReflectiveOperationException err) {
                // Reflective failures are turned into the matching LinkageError first, because a
                // slot stores only that kind of error.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinker.keep(1, null, err);
            }
        }
        // get rethrows a cached error, so a failed lookup surfaces again on every call.
        return (MethodHandle) linked.get();
    }

    /**
     * The parameters are the lookup, method name, factory type, erased interface type,
     * implementation handle and instantiated type, in that order, returning a CallSite, which
     * matches how each builder orders its arguments.
     */
    private static MethodType metafactoryType() {
        Class[] parameters;
        parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodType.class, MethodHandle.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Factory type of the Function call sites: no captured arguments, so the target is invoked
     * with none.
     */
    private static MethodType functionFactoryType() {
        Class[] parameters;
        parameters = new Class[]{};
        return MethodType.methodType(Function.class, parameters);
    }

    /**
     * Erased form of Function.apply, passed as the interface method type; the instantiated type
     * narrows it to Selector.
     */
    private static MethodType erasedApplyType() {
        Class[] parameters;
        parameters = new Class[]{Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cached in slot 2 and used only as the implementation handle of wrapperFunction.
     */
    private static MethodHandle wrapperConstructor() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    2,
                    MethodHandles.lookup().findConstructor(SelectorWrapper.class, ParserSetup.wrapperConstructorType()),
                    null
                );
            } catch (ReflectiveOperationException err) {
                linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinker.keep(2, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType wrapperConstructorType() {
        Class[] parameters;
        parameters = new Class[]{Selector.class};
        // A constructor is looked up with a void return type; the handle findConstructor returns
        // still produces the new SelectorWrapper.
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Used both as the instantiated type of every Function site and as the lookup type of the four
     * wrap methods, so those methods must keep exactly (Selector)Selector.
     */
    private static MethodType selectorMapType() {
        Class[] parameters;
        parameters = new Class[]{Selector.class};
        return MethodType.methodType(Selector.class, parameters);
    }

    /**
     * Returns the Function that maps the LazyParser result through wrapEnd; the site is cached in
     * slot 3.
     */
    private static Function lazyMapper() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    3,
                    CallSiteLinker.site(
                        ParserSetup.metafactory(),
                        MethodHandles.lookup(),
                        "apply",
                        ParserSetup.functionFactoryType(),
                        ParserSetup.erasedApplyType(),
                        ParserSetup.lazyMapperTarget(),
                        ParserSetup.selectorMapType()
                    ),
                    null
                );
            } catch (LinkageError err) {
                linked = CallSiteLinker.keep(3, null, err);
            }
        }
        try {
            return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cached in slot 4; the lookup is done only the first time, through the lazyMapper link.
     */
    private static MethodHandle lazyMapperTarget() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    4,
                    MethodHandles.lookup().findStatic(ParserSetup.class, "wrapEnd", ParserSetup.selectorMapType()),
                    null
                );
            } catch (ReflectiveOperationException err) {
                linked = CallSiteLinker.keep(4, null, CallSiteLinker.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinker.keep(4, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same pattern as the Function builders, but the interface method is "get" and the factory
     * type is ()Supplier; the site is cached in slot 5.
     */
    private static Supplier lazySupplier() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    5,
                    CallSiteLinker.site(
                        ParserSetup.metafactory(),
                        MethodHandles.lookup(),
                        "get",
                        ParserSetup.supplierFactoryType(),
                        ParserSetup.erasedGetType(),
                        ParserSetup.lazySupplierTarget(),
                        ParserSetup.parserSupplyType()
                    ),
                    null
                );
            } catch (LinkageError err) {
                linked = CallSiteLinker.keep(5, null, err);
            }
        }
        try {
            return (Supplier) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Must match the invokeExact cast in lazySupplier, or the type check in site() fails.
     */
    private static MethodType supplierFactoryType() {
        Class[] parameters;
        parameters = new Class[]{};
        return MethodType.methodType(Supplier.class, parameters);
    }

    /**
     * Erased form of Supplier.get; parserSupplyType gives the instantiated return type
     * AbstractParser.
     */
    private static MethodType erasedGetType() {
        Class[] parameters;
        parameters = new Class[]{};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cached in slot 6; it resolves defaultParser by name.
     */
    private static MethodHandle lazySupplierTarget() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    6,
                    MethodHandles.lookup().findStatic(ParserSetup.class, "defaultParser", ParserSetup.parserSupplyType()),
                    null
                );
            } catch (ReflectiveOperationException err) {
                linked = CallSiteLinker.keep(6, null, CallSiteLinker.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinker.keep(6, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Used both as the supplier's instantiated type and as the lookup type of defaultParser.
     */
    private static MethodType parserSupplyType() {
        Class[] parameters;
        parameters = new Class[]{};
        return MethodType.methodType(AbstractParser.class, parameters);
    }

    /**
     * Returns the Function applied after the separator is skipped, implemented by wrapValue; the
     * site is cached in slot 7.
     */
    private static Function separatorMapper() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    7,
                    CallSiteLinker.site(
                        ParserSetup.metafactory(),
                        MethodHandles.lookup(),
                        "apply",
                        ParserSetup.functionFactoryType(),
                        ParserSetup.erasedApplyType(),
                        ParserSetup.separatorMapperTarget(),
                        ParserSetup.selectorMapType()
                    ),
                    null
                );
            } catch (LinkageError err) {
                linked = CallSiteLinker.keep(7, null, err);
            }
        }
        try {
            return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cached in slot 8.
     */
    private static MethodHandle separatorMapperTarget() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    8,
                    MethodHandles.lookup().findStatic(ParserSetup.class, "wrapValue", ParserSetup.selectorMapType()),
                    null
                );
            } catch (ReflectiveOperationException err) {
                linked = CallSiteLinker.keep(8, null, CallSiteLinker.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinker.keep(8, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Returns the Function that maps each ParserRegistry.parser result through wrapOpen; the site
     * is cached in slot 9.
     */
    private static Function builderMapper() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    9,
                    CallSiteLinker.site(
                        ParserSetup.metafactory(),
                        MethodHandles.lookup(),
                        "apply",
                        ParserSetup.functionFactoryType(),
                        ParserSetup.erasedApplyType(),
                        ParserSetup.builderMapperTarget(),
                        ParserSetup.selectorMapType()
                    ),
                    null
                );
            } catch (LinkageError err) {
                linked = CallSiteLinker.keep(9, null, err);
            }
        }
        try {
            return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cached in slot 10.
     */
    private static MethodHandle builderMapperTarget() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    10,
                    MethodHandles.lookup().findStatic(ParserSetup.class, "wrapOpen", ParserSetup.selectorMapType()),
                    null
                );
            } catch (ReflectiveOperationException err) {
                linked = CallSiteLinker.keep(10, null, CallSiteLinker.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinker.keep(10, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Returns the Function that maps each fullParser result through wrapStart; the site is cached
     * in slot 11.
     */
    private static Function fullMapper() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    11,
                    CallSiteLinker.site(
                        ParserSetup.metafactory(),
                        MethodHandles.lookup(),
                        "apply",
                        ParserSetup.functionFactoryType(),
                        ParserSetup.erasedApplyType(),
                        ParserSetup.fullMapperTarget(),
                        ParserSetup.selectorMapType()
                    ),
                    null
                );
            } catch (LinkageError err) {
                linked = CallSiteLinker.keep(11, null, err);
            }
        }
        try {
            return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cached in slot 12, the highest index, which is why cells has 13 slots.
     */
    private static MethodHandle fullMapperTarget() {
        CallSiteLinker linked;
        linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    12,
                    MethodHandles.lookup().findStatic(ParserSetup.class, "wrapStart", ParserSetup.selectorMapType()),
                    null
                );
            } catch (ReflectiveOperationException err) {
                linked = CallSiteLinker.keep(12, null, CallSiteLinker.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinker.keep(12, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Decodes the string table; the key is taken from the names of the current stack frame.
    static {
        char[] data;
        int pos;
        StackTraceElement caller;
        int key;
        char[] className;
        int countIndex;
        int countMask;
        String[] decoded;
        int index;
        int rawLength;
        int length;
        char[] buffer;
        int offset;
        // The labeled block lets the early exit skip the decoding while still leaving strings
        // assigned exactly once, as its final modifier requires.
        decode: {
        data = ""
            .toCharArray();
        if (data.length == 0) {
            strings = new String[0];
            break decode;
        }
        pos = 58 << 6655;
        // The key depends on which frame this index picks, so moving this code to another method
        // or class changes every decoded string.
        caller = new Throwable().getStackTrace()[48 << 7932];
        // Only the bits kept by the mask of the method name's hash form the key that every count
        // and length is XORed with.
        key = caller.getMethodName().hashCode() & ("72".hashCode() ^ 0x17181f15 ^ 0x1718e631);
        className = caller.getClassName().toCharArray();
        countIndex = ("0".hashCode() ^ 64) << 14876;
        pos += 1;
        countMask = 1258291200 >>> 14744;
        // The entry count is stored in the data, hidden under both the mask and the key; the loop
        // below fills this array from index zero.
        decoded = new String[data[countIndex] ^ countMask ^ key];
        index = 50 >>> 12422;
        while (true) {
            // Java's shift binds tighter than XOR, so the shifted constant is computed first and
            // then XORed with the stored char.
            rawLength = data[pos] ^ 120 << 14689;
            // The length is hidden under the same key as the count, so a wrong key gives a wrong
            // length and misreads everything after it.
            length = rawLength ^ key;
            buffer = new char[length];
            pos += 1;
            offset = ("44".hashCode() ^ 1766) >>> ("13".hashCode() ^ 12453);
            while (true) {
                if (length <= 0) {
                    break;
                }
                int value = data[pos];
                // The XOR for each char is chosen from the class name char at the same position,
                // wrapping around the name; chars whose class name char hits no case keep their
                // stored value, so renaming the class or package changes the output.
                switch (className[pos % className.length] ^ (0xb0f7e719 ^ 0xb0f7e780)) {
                    case 183:
                        value ^= ("20".hashCode() ^ 0xef0063e) >>> Integer.parseInt("", 26);
                        break;
                    case 189:
                        value ^= -858737855 + 858738022;
                        break;
                    case 227:
                        value ^= 1802240 >>> 2062;
                        break;
                    case 248:
                        value ^= Integer.parseInt("", 22) << 6370;
                        break;
                    case 252:
                        value ^= Integer.parseInt("", 27) >>> 1249;
                        break;
                    default:
                        break;
                }
                buffer[offset] = (char) value;
                // The three counters advance before the throw, and the catch discards the
                // exception, so each pass moves on by one char and the inner loop ends when length
                // reaches zero.
                try {
                    offset += 1;
                    pos += 1;
                    length -= 1;
                    data.getClass();
                    throw new IllegalMonitorStateException();
                } catch (Throwable ignored) {
                }
            }
            // Interning makes equal decoded strings share one instance.
            decoded[index] = new String(buffer).intern();
            index += 1;
            // Decoding stops once the position reaches the end of the data, so the data must hold
            // exactly the entries the count promised.
            if (pos >= data.length) {
                break;
            }
        }
        strings = decoded;
        }
    }

    // Links each lambda call site once and caches either the result or the linkage error.
    private static final class CallSiteLinker {
        /**
         * One slot per linked site or handle, indices 0 through 12; a slot stays null until its
         * first use and is never cleared.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(13);
        /**
         * Holds either a CallSite or a MethodHandle; callers cast it to the kind their slot
         * stores.
         */
        final Object value;
        /**
         * Non-null only when linking failed; value is then null.
         */
        final LinkageError error;

        CallSiteLinker(Object obj, LinkageError err) {
            this.value = obj;
            this.error = err;
        }

        /**
         * compareAndSet lets only the first writer fill a slot; a caller that loses the race drops
         * its own result and returns the stored one, so all threads see one outcome per slot.
         */
        static CallSiteLinker keep(int i, Object obj, LinkageError err) {
            CallSiteLinker curr = new CallSiteLinker(obj, err);

            if (!cells.compareAndSet(i, null, curr)) {
                return cells.get(i);
            }
            return curr;
        }

        /**
         * Throws the cached error each time it is called, so a failed link fails the same way on
         * every later use.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the metafactory-style arguments and checks that it returned a
         * CallSite whose target type equals the factory type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            CallSite site;
            Object obj;

            try {
                obj = bootstrap.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                site = (CallSite) obj;
                // args[2] is the factory type, because the builders pass the lookup, the name and
                // then the factory type, so the target must be exactly the ()Function or
                // ()Supplier their invokeExact expects.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)
                    != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: no method gives
         * NoSuchMethodError, no field gives NoSuchFieldError, access denied gives
         * IllegalAccessError, and anything else gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            LinkageError linkageErr;

            // A cause that is already a LinkageError is returned as it is, without wrapping.
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            linkageErr = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                linkageErr = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                linkageErr = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                linkageErr = new NoSuchFieldError(err.getMessage());
            }
            // The original cause is kept, or the exception itself when it has none, so the stack
            // trace still shows the reflective failure.
            linkageErr.initCause(err.getCause() == null ? err : err.getCause());
            return linkageErr;
        }

        /**
         * The cast to T is erased, so the throwable is rethrown unchanged even when it is checked;
         * the RuntimeException return type lets callers write throw pass(x) so the compiler sees
         * that the branch ends.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}

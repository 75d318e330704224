/*
 * Assembles a composite parser from ParserRegistry pieces and exposes it through a Supplier that
 * is linked from method handles at run time. buildParser chains, in order: a leading pattern, the
 * tagged ROOT parser mapped through selectFirst, a repeated middle pattern, a lazily supplied
 * default parser mapped through selectLast, and a repeated trailing pattern. It then maps the
 * whole result through RepeatParser's constructor. Each handle or call site is linked on first use
 * into one of eleven CallSiteLink.cells slots and reused afterwards; a cached linkage failure is
 * rethrown on each later use.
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

public class RepeatBuilder {
    /**
     * Set once by the static initializer. buildParser, selectFirst and selectLast read fixed
     * entries from it as tag and text strings.
     */
    private static final String[] lookupTable;
    /**
     * Assigned by the constructor. getFactory returns this same instance, and createParser calls
     * get() on it for each parser.
     */
    public Supplier<AbstractParser> factory;

    // decodes the string table
    static {
        decode: {
        char[] data = "".toCharArray();
        // An empty encoded string yields an empty table and skips the rest of the block, so the
        // final field is assigned once on either path.
        if (data.length == 0) {
            lookupTable = new String[0];
            break decode;
        }
        int pos = ("75".hashCode() ^ 0x6f0) >>> 8422;
        StackTraceElement element;
        int key = (element = new Throwable().getStackTrace()[80 << Integer.parseInt("1618", 20)]).getMethodName()
                .hashCode() & (0x2bbff080 ^ 0x2bbf0f7f);
        char[] className = element.getClassName().toCharArray();
        pos++;
        String[] table = new String[data[108 >>> 519] ^ 8832 >>> ("94".hashCode() ^ 0x33bd) ^ key];
        int index = Integer.parseInt("", 20) << 2143;
        while (true) {
            int remaining;
            char[] chars = new char[remaining = data[pos++] ^ 12 << 4867 ^ key];
            int offset = Integer.parseInt("12", 28) << 15807;
            while (remaining > 0) {
                int value = data[pos];
                switch (className[pos % className.length] ^ 30208 >>> 9449) {
                    case 21:
                        value ^= ("9".hashCode() ^ 0xec) << ("70".hashCode() ^ 0x2d79);
                        break;
                    case 31:
                        value ^= 868352 >>> 1709;
                        break;
                    case 65:
                        value ^= ("15".hashCode() ^ 0x2a0624) >>> 2288;
                        break;
                    case 94:
                        value ^= 262144 >>> 7276;
                        break;
                    case 116:
                        value ^= 51 << ("94".hashCode() ^ 0x33ba);
                        break;
                    default:
                        break;
                }
                chars[offset] = (char) value;
                try {
                    offset++;
                    pos++;
                    remaining--;
                    data.getClass();
                    throw new IllegalMonitorStateException();
                } catch (Exception e) {}
            }
            table[index++] = new String(chars).intern();
            if (pos >= data.length) {
                lookupTable = table;
                break;
            }
        }
        }
    }

    /**
     * Every instance calls factorySite. It links slot 0 only the first time and afterwards reuses
     * the cached call site to obtain a Supplier.
     */
    public RepeatBuilder() {
        this.factory = factorySite();
    }

    public Supplier<AbstractParser> getFactory() {
        return this.factory;
    }

    /**
     * The pieces are joined left to right with sequence. The final map sends the combined result
     * through the Function linked to RepeatParser's (Selector) constructor, and withText applies a
     * fixed table entry last.
     */
    public static AbstractParser buildParser() {
        try {
            AbstractParser start;
            AbstractParser tagged;
            PositionException failure;
            try {
                // lets the undeclared exception be caught here
                if (false) {
                    throw (PositionException) null;
                }
                // Both the start parser and the tagged ROOT parser are built inside this try, so a
                // PositionException from either one is caught just below.
                start = ParserRegistry.fromPattern(Combinators.LEADING);
                tagged = ParserRegistry.ROOT.map(selectFirstSite()).withTag(lookupTable[262144 >>> 13778]);
            } catch (PositionException e) {
                failure = e;
                // This is assigned directly rather than through recordError, so lastError is set
                // even when errorCapture is null.
                ErrorMap.lastError = failure;
                throw failure;
            }
            ParseStep head = start.sequence(tagged).sequence(
                    ParserRegistry.fromPattern(Combinators.MIDDLE)
                            .withTag(lookupTable[5 << ("2".hashCode() ^ 0x37f2)])
                            .many()
            );
            // LazyParser is handed a Supplier linked to defaultParser (slot 5), not the DEFAULT
            // parser itself.
            LazyParser lazy = new LazyParser(lazySupplierSite());
            // Raw Function linked to selectLast through slot 7. The lazy parser's result is mapped
            // through it.
            Function function = selectLastSite();
            try {
                if (false) {
                    throw (SyntaxException) null;
                }
                // A SyntaxException from this composition goes through recordError, which honours
                // errorCapture, unlike the direct lastError assignments in this method.
                ParseStep withLazy = head.sequence(lazy.map(function));
                try {
                    if (false) {
                        throw (PositionException) null;
                    }
                    return withLazy
                            .sequence(
                                    ParserRegistry.fromPattern(Combinators.TRAILING)
                                            .withTag(lookupTable[Integer.parseInt("", 22) >>> 2031])
                                            .many())
                            .map(repeatSite())
                            .withText(lookupTable[67108864 >>> 6201]);
                } catch (PositionException e) {
                    // The exception is stored instead of rethrown at once, so control leaves both
                    // try blocks and reaches the lastError assignment below. The SyntaxException
                    // handler never sees it.
                    failure = e;
                }
            } catch (SyntaxException e) {
                throw ErrorMap.recordError(e);
            }
            // Reached only from the inner PositionException handler, because the inner try
            // otherwise returns. That is why failure is always assigned here.
            ErrorMap.lastError = failure;
            throw failure;
        } catch (Throwable undeclared) {
            // Every throwable, including those rethrown above, passes through rethrow, so
            // buildParser declares no checked exceptions.
            throw rethrow(undeclared);
        }
    }

    /**
     * Target of the slot 6 handle, which lazySupplierSite links into the Supplier given to
     * LazyParser.
     */
    public static AbstractParser defaultParser() {
        return ParserRegistry.DEFAULT;
    }

    /**
     * Target of the slot 4 handle behind the Function mapped over the tagged ROOT parser. It
     * returns the selector's withText result for a fixed table entry.
     */
    public static Selector selectFirst(Selector selector) {
        return selector.withText(lookupTable[3 << 1760]);
    }

    /**
     * Each call asks the stored factory for a parser. Whether the parser is new each time depends
     * on that Supplier.
     */
    public AbstractParser createParser() {
        return this.factory.get();
    }

    /**
     * Target of the slot 8 handle behind the Function mapped over the lazy parser's result. Like
     * selectFirst, it applies a fixed table entry through withText.
     */
    public static Selector selectLast(Selector selector) {
        return selector.withText(lookupTable[50 << 11359]);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets the original throwable propagate unchanged. The return type only
        // lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * On first use, links slot 0 by giving ValueStack's bootstrap the name get, call-site type
     * ()Supplier, erased type ()Object, the buildParser handle and its ()AbstractParser type. Each
     * call then invokes the cached site's target to obtain a Supplier.
     */
    private static Supplier factorySite() {
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "get", supplierType(), objectType(), factoryHandle(), parserType()), null);
            } catch (LinkageError error) {
                // Only a LinkageError is cached here. CallSiteLink.site turns every non-Error
                // failure into BootstrapMethodError, which is a LinkageError, while any other
                // Error propagates and leaves the slot empty.
                linked = CallSiteLink.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target to have exactly the type ()Supplier, and
            // CallSiteLink.site has already checked this against the call-site type.
            return (Supplier) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Resolves the static ValueStack.bootstrap with bootstrapType once into slot 1. Every site
     * method asks for it, so a failure cached here resurfaces from each of them.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(ValueStack.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted to the matching LinkageError so it can
                // be stored and rethrown like the errors caught next.
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Parameters are lookup, name, call-site type, erased method type, implementation handle and
     * instantiated type, in the order site passes them. The result is a CallSite.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodType.class, MethodHandle.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Call-site type for the supplier sites: no arguments, returns Supplier.
     */
    private static MethodType supplierType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Supplier.class, parameters);
    }

    /**
     * Erased signature of Supplier.get, passed as the fourth bootstrap argument.
     */
    private static MethodType objectType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Resolves the static buildParser method into slot 2. This is the implementation handle behind
     * the factory Supplier.
     */
    private static MethodHandle factoryHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(2, MethodHandles.lookup().findStatic(RepeatBuilder.class, "buildParser", parserType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(2, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * No arguments and an AbstractParser result, which matches both buildParser and defaultParser.
     * It also serves as the instantiated type for the supplier sites.
     */
    private static MethodType parserType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(AbstractParser.class, parameters);
    }

    /**
     * Same pattern as factorySite but in slot 3. It yields a Function named apply whose
     * implementation is selectFirst, typed (Selector)Selector.
     */
    private static Function selectFirstSite() {
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(), applyType(), selectFirstHandle(), selectorType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }

        try {
            return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Call-site type for the function sites: no arguments, returns Function.
     */
    private static MethodType functionType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Function.class, parameters);
    }

    /**
     * Erased signature of Function.apply: one Object in, Object out.
     */
    private static MethodType applyType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle selectFirstHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(4, MethodHandles.lookup().findStatic(RepeatBuilder.class, "selectFirst", selectorType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(4, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches selectFirst and selectLast, and is the instantiated type passed by all three
     * function sites.
     */
    private static MethodType selectorType() {
        Class[] parameters = new Class[]{Selector.class};
        return MethodType.methodType(Selector.class, parameters);
    }

    /**
     * Slot 5: a Supplier call site whose implementation is defaultParser.
     */
    private static Supplier lazySupplierSite() {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "get", supplierType(), objectType(), lazyParserHandle(), parserType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }

        try {
            return (Supplier) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodHandle lazyParserHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(6, MethodHandles.lookup().findStatic(RepeatBuilder.class, "defaultParser", parserType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(6, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(6, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Slot 7: a Function call site whose implementation is selectLast.
     */
    private static Function selectLastSite() {
        CallSiteLink linked = CallSiteLink.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(), applyType(), selectLastHandle(), selectorType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(7, null, error);
            }
        }

        try {
            return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodHandle selectLastHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(8, MethodHandles.lookup().findStatic(RepeatBuilder.class, "selectLast", selectorType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(8, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(8, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Slot 9: a Function call site whose implementation is the RepeatParser constructor handle
     * from slot 10.
     */
    private static Function repeatSite() {
        CallSiteLink linked = CallSiteLink.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(9, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(), applyType(), repeatConstructorHandle(), selectorType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(9, null, error);
            }
        }

        try {
            return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodHandle repeatConstructorHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(10);
        if (linked == null) {
            try {
                // findConstructor takes the (Selector)void signature and yields a handle that
                // returns the new RepeatParser.
                linked = CallSiteLink.keep(10, MethodHandles.lookup().findConstructor(RepeatParser.class, repeatType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(10, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(10, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Constructor signatures use a void return, as findConstructor requires.
     */
    private static MethodType repeatType() {
        Class[] parameters = new Class[]{Selector.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * One cached linking outcome. It holds either a resolved handle or call site, or the
     * LinkageError raised while producing it.
     */
    private static final class CallSiteLink {
        final Object value;
        final LinkageError error;
        /**
         * Eleven slots, one per linking method, indexed 0 to 10. A new linked target needs its own
         * slot and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray(11);

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            // When threads race, compareAndSet keeps the first stored outcome. Reading the slot
            // back returns that winner, so all callers share it even if each one linked
            // separately.
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is rethrown on every use instead of retrying the link.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments starts with the lookup, so arguments[2] is the call-site type the target must
         * have. A result that is not a CallSite, or whose target type differs, is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError, so callers need only catch LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class) arguments[2]).invoke(made);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause directly if it is a LinkageError. Otherwise NoSuchMethodException maps
         * to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, IllegalAccessException
         * to IllegalAccessError and anything else to IncompatibleClassChangeError. The new error's
         * cause is the original's cause, or the original itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                Object error = thrown instanceof IllegalAccessException ? new IllegalAccessError(thrown.getMessage()) : new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Same erased-cast rethrow as in the enclosing class, used by the site methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

/*
 * Assembles a root parser from combinators in ParserRegistry and keeps it with a list of
 * pattern-pair parsers that the root tries as alternatives. The mapping steps and lazy parsers
 * need Function and Supplier objects; each is made once by calling ValueStack.bootstrap through a
 * method handle with a static method of this class as the implementation. Handles, call sites and
 * link errors are cached in the CallSiteCell slots 0 to 12, so later calls reuse them. The tag and
 * text labels come from the strings table, which the static initializer fills when the class
 * loads, before any constructor runs.
 */
package app.parse;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Supplier;

import me.iska.apij.parser.AbstractParser;

public class ParserSet {

    /**
     * Filled only by the static initializer; the constructor and the tag methods index into it, so
     * each index they use must be within the decoded table.
     */
    private static final String[] strings;
    /**
     * Alternatives handed to anyOfList at the end of the root chain; built in the constructor from
     * the two start/end pattern pairs.
     */
    public List<AbstractParser> parsers;
    /**
     * Set once by the constructor and returned unchanged by getRoot.
     */
    public AbstractParser root;

    public AbstractParser getRoot() {
        return this.root;
    }

    public ParserSet() {
        // Only slots 0 and 1 are filled below, so the size expression must give at least two.
        AbstractParser[] parserArray = new AbstractParser[-1042905294 + 1177123022 >>> (0x15ba4738 ^ 0x15ba5ea2)];
        // Each alternative matches a start pattern followed by its end pattern; the second slot
        // pairs the second patterns the same way.
        parserArray[0] = ParserRegistry.fromPattern(Combinators.firstStartPattern).then(ParserRegistry.fromPattern(Combinators.firstEndPattern));
        parserArray[1] = ParserRegistry.fromPattern(Combinators.secondStartPattern).then(ParserRegistry.fromPattern(Combinators.secondEndPattern));
        this.parsers = ParserSupport.asList(parserArray, (char) 3);
        // The chain runs the combined and following parsers, then a lazily fetched default parser,
        // then a group of head, lazily fetched end (relabelled by tagLeft) and tail, mapped by
        // tagRight; the whole is tagged, mapped by attachFirst, and finally joined with the
        // pattern-pair alternatives, whose matches are turned into selectors by parseSource.
        this.root = ParserRegistry.combinedParser.then(ParserRegistry.followingParser).then(new LazyParser(ParserSet.defaultParserSupplier()))
                .then(ParserRegistry.fromPattern(Combinators.headPattern).withTag(strings[1 << 10913])
                        .sequence(new LazyParser(ParserSet.endParserSupplier()).map(ParserSet.tagLeftFunction()))
                        .sequence(ParserRegistry.fromPattern(Combinators.tailPattern).withTag(strings[Integer.parseInt("", 29) >>> Integer.parseInt("", 27)]))
                        .map(ParserSet.tagRightFunction())
                        .withText(strings[7 << 11456]))
                .withTag(strings[Integer.parseInt("", 29) << 5693]).map(ParserSet.attachFirstFunction())
                .anyOfList(this.parsers, ParserSet.parseSourceFunction())
                .withText(strings[3 << 7968]);
    }

    /**
     * Target of the supplier made by defaultParserSupplier; the registry field is read each time
     * the supplier runs, not when the root is built.
     */
    public static AbstractParser defaultParser() {
        return ParserRegistry.defaultParser;
    }

    /**
     * Target of the supplier from endParserSupplier; like defaultParser it reads the registry
     * field at call time.
     */
    public static AbstractParser getEndParser() {
        return ParserRegistry.endParser;
    }

    /**
     * Implementation behind parseSourceFunction: wraps the matched pair in a SourceReader and sets
     * a fixed text from the table.
     */
    public static Selector parseSource(Pair pair) {
        return new SourceReader(pair).withText(strings[512 >>> 4263]);
    }

    /**
     * Implementation behind tagLeftFunction, applied to the end parser's result inside the
     * head/end/tail group.
     */
    public static Selector tagLeft(Selector selector) {
        return selector.withText(strings[1 << Integer.parseInt("", 35)]);
    }

    /**
     * Implementation behind tagRightFunction, applied to the whole head/end/tail group result.
     */
    public static Selector tagRight(Selector selector) {
        return selector.withText(strings[3 << 7297]);
    }

    /**
     * Finds a depth-1 child of the selector by a label from the table, gives it the parent's index
     * and returns the child in place of the parent.
     */
    public static Selector attachFirst(Selector selector) {
        try {
            // Only the first match is kept; further matches at that depth are ignored.
            Selector first = selector.queryDepth(strings[3 << 5377], 1).get(0);
            try {
                if (false) {
                    throw (SyntaxException) null;
                }
                // Copying the index keeps the returned child at the position where the parent
                // started.
                first.withIndex(selector.getIndex());
            } catch (SyntaxException e) {
                // Recorded in the shared error map before the exception continues upward.
                ErrorMap.errorCapture = e;
                throw e;
            }
            return first;
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves this method unchanged in type, since the
            // function built around it declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Throws the given throwable without the compiler requiring a throws clause; the
     * RuntimeException return type lets callers write throw, but the method never returns
     * normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // decodes the string table; the key depends on the calling class and method name
        decode: {
        // Strings are stored length-prefixed: a count at a fixed index, then for each string its
        // length followed by its characters.
        char[] data = "".toCharArray();
        if (data.length == 0) {
            // With no data the table is an empty array and the rest of the block is skipped.
            strings = new String[0];
            break decode;
        }
        int pos = 76 >>> 5863;
        StackTraceElement element;
        // The key is taken from a stack frame's method name hash, so the decoded text depends on
        // the class and method this initializer runs in.
        int key = (element = new Throwable().getStackTrace()[51 >>> 16358]).getMethodName().hashCode() & 65535 << 832;
        char[] className = element.getClassName().toCharArray();
        pos++;
        // The table size is the stored count XOR a constant XOR the key.
        String[] decoded = new String[data[113 >>> 10087] ^ 938310106 - 938309892 ^ key];
        int slot = 68 >>> 12519;
        while (true) {
            int remaining;
            // Each string's length is read from the next data character and unmasked with the key
            // before its characters are read.
            char[] chars = new char[remaining = data[pos++] ^ 12 << Integer.parseInt("", 33) ^ key];
            int charIndex = 104 >>> 8135;
            while (remaining > 0) {
                int value = data[pos];
                // The mask for a character is picked by the class-name character at the same
                // position modulo the name length; for a 20-character name, position 23 uses the
                // name's character at index 3.
                switch (className[pos % className.length] ^ Integer.parseInt("", 34) - -1763382959) {
                    case 137: {
                        value ^= ("51".hashCode() ^ 0x6d1) << 12417;
                        break;
                    }
                    case 150: {
                        value ^= 1024 >>> 837;
                        break;
                    }
                    case 158: {
                        value ^= 1845592267 - 1845592080;
                        break;
                    }
                    case 167: {
                        value ^= 0xe9a94e5d ^ 0xe9a94ead;
                        break;
                    }
                    case 221: {
                        value ^= 5376 >>> 8934;
                        break;
                    }
                    // Characters whose selector matches no case are copied unchanged.
                    default: {
                        break;
                    }
                }
                chars[charIndex] = (char) value;
                charIndex++;
                try {
                    pos++;
                    remaining--;
                    // The exception is caught at once; the counters are advanced before it, so
                    // each pass still consumes one character.
                    throw new IllegalMonitorStateException();
                } catch (RuntimeException e) {}
            }
            decoded[slot++] = new String(chars).intern();
            // Decoding ends when the data is used up; the table is published only then.
            if (pos >= data.length) {
                strings = decoded;
                break;
            }
        }
        }
    }

    /**
     * Returns the Function mapping a matched pair through parseSource, built once and cached in
     * slot 0.
     */
    private static Function parseSourceFunction() {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // Passes the method name apply, the factory type returning Function, the erased
                // Object-to-Object type, the parseSource handle and its Pair-to-Selector type to
                // the bootstrap method.
                cell = CallSiteCell.keep(0, CallSiteCell.site(ParserSet.bootstrapHandle(), MethodHandles.lookup(), "apply", ParserSet.functionType(), ParserSet.objectToObjectType(), ParserSet.parseSourceHandle(), ParserSet.pairToSelectorType()), null);
            } catch (LinkageError error) {
                // A link failure is cached as well, so every later call rethrows the same error
                // instead of retrying.
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // The call site's target takes no arguments; invoking it yields the Function instance.
            return (Function) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Looks up ValueStack.bootstrap once and caches it in slot 1; all function and supplier
     * builders share it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ValueStack.class, "bootstrap", ParserSet.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection exceptions are converted to the matching LinkageError before caching.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Parameter list of the bootstrap: lookup, method name, factory type, erased type,
     * implementation handle and its specific type.
     */
    private static MethodType bootstrapType() {
        Class[] classArray = new Class[6];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        classArray[3] = MethodType.class;
        classArray[4] = MethodHandle.class;
        classArray[5] = MethodType.class;
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * Factory type checked against the call site target: no arguments, returns Function.
     */
    private static MethodType functionType() {
        Class[] classArray = new Class[0];
        return MethodType.methodType(Function.class, classArray);
    }

    /**
     * Erased signature of Function.apply.
     */
    private static MethodType objectToObjectType() {
        Class[] classArray = new Class[1];
        classArray[0] = Object.class;
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Handle to parseSource, cached in slot 2.
     */
    private static MethodHandle parseSourceHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, MethodHandles.lookup().findStatic(ParserSet.class, "parseSource", ParserSet.pairToSelectorType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(2, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Signature of parseSource: Pair in, Selector out.
     */
    private static MethodType pairToSelectorType() {
        Class[] classArray = new Class[1];
        classArray[0] = Pair.class;
        return MethodType.methodType(Selector.class, classArray);
    }

    /**
     * Same pattern as parseSourceFunction, using slot 3 and attachFirst.
     */
    private static Function attachFirstFunction() {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(ParserSet.bootstrapHandle(), MethodHandles.lookup(), "apply", ParserSet.functionType(), ParserSet.objectToObjectType(), ParserSet.attachFirstHandle(), ParserSet.selectorToSelectorType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (Function) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Handle to attachFirst, cached in slot 4.
     */
    private static MethodHandle attachFirstHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, MethodHandles.lookup().findStatic(ParserSet.class, "attachFirst", ParserSet.selectorToSelectorType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(4, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Shared signature of attachFirst, tagLeft and tagRight.
     */
    private static MethodType selectorToSelectorType() {
        Class[] classArray = new Class[1];
        classArray[0] = Selector.class;
        return MethodType.methodType(Selector.class, classArray);
    }

    /**
     * Same pattern using slot 5 and tagRight.
     */
    private static Function tagRightFunction() {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(ParserSet.bootstrapHandle(), MethodHandles.lookup(), "apply", ParserSet.functionType(), ParserSet.objectToObjectType(), ParserSet.tagRightHandle(), ParserSet.selectorToSelectorType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (Function) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle tagRightHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, MethodHandles.lookup().findStatic(ParserSet.class, "tagRight", ParserSet.selectorToSelectorType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(6, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Same pattern using slot 7 and tagLeft.
     */
    private static Function tagLeftFunction() {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(ParserSet.bootstrapHandle(), MethodHandles.lookup(), "apply", ParserSet.functionType(), ParserSet.objectToObjectType(), ParserSet.tagLeftHandle(), ParserSet.selectorToSelectorType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (Function) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle tagLeftHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, MethodHandles.lookup().findStatic(ParserSet.class, "tagLeft", ParserSet.selectorToSelectorType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(8, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(8, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Builds a Supplier whose get calls getEndParser, with method name get and the Supplier
     * factory type; cached in slot 9.
     */
    private static Supplier endParserSupplier() {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(ParserSet.bootstrapHandle(), MethodHandles.lookup(), "get", ParserSet.supplierType(), ParserSet.objectType(), ParserSet.endParserHandle(), ParserSet.parserType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (Supplier) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Factory type for suppliers: no arguments, returns Supplier.
     */
    private static MethodType supplierType() {
        Class[] classArray = new Class[0];
        return MethodType.methodType(Supplier.class, classArray);
    }

    /**
     * Erased signature of Supplier.get.
     */
    private static MethodType objectType() {
        Class[] classArray = new Class[0];
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodHandle endParserHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, MethodHandles.lookup().findStatic(ParserSet.class, "getEndParser", ParserSet.parserType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(10, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(10, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Signature of the parser accessors: no arguments, returns AbstractParser.
     */
    private static MethodType parserType() {
        Class[] classArray = new Class[0];
        return MethodType.methodType(AbstractParser.class, classArray);
    }

    /**
     * Same as endParserSupplier but targets defaultParser, cached in slot 11.
     */
    private static Supplier defaultParserSupplier() {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.site(ParserSet.bootstrapHandle(), MethodHandles.lookup(), "get", ParserSet.supplierType(), ParserSet.objectType(), ParserSet.defaultParserHandle(), ParserSet.parserType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(11, null, error);
            }
        }
        try {
            return (Supplier) ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle defaultParserHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, MethodHandles.lookup().findStatic(ParserSet.class, "defaultParser", ParserSet.parserType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(12, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(12, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * One cached link result: either a value or the LinkageError that occurred while making it.
     */
    private static final class CallSiteCell {
        /**
         * Thirteen slots, indices 0 to 12, each owned by one accessor above.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(13);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCell keep(int n, Object value, LinkageError error) {
            // Only the first cell stored in a slot is kept; a thread that loses the race gets the
            // winner's cell from the read that follows.
            CallSiteCell.cells.compareAndSet(n, null, new CallSiteCell(value, error));
            return CallSiteCell.cells.get(n);
        }

        Object get() {
            // A cached failure is rethrown on every access.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Runs the bootstrap with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals the factory type at argument index 2.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) throw new ClassCastException();
                if (((CallSite)object).getTarget().type().equals(objectArray[2])) return object;
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                // Checked failures from the bootstrap are wrapped; errors pass through as they
                // are.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup, invokes it and
         * passes the result through an identity handle of the class given at argument index 2.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflection exception to a LinkageError: its cause if that already is one, else a
         * specific error for access, method or field problems, or IncompatibleClassChangeError
         * otherwise.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            // A NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is
            // that exception.
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * Rethrows any throwable unchecked, like sneakyThrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}

/*
 * Builds and holds a set of shared parser objects and the small conversion and test functions they
 * use. The static initializer first fills a string table, then builds parsers from NodeParser
 * instances over token kinds and registry rules, maps each through a Selector conversion function,
 * and chains them with then and withText. fromPattern and parseText derive filtered parsers from
 * the factory parser, so factory must be assigned before either runs, which is why the initializer
 * sets it first. The Function and Predicate objects come from call sites made by
 * ValueStack.bootstrap, and each resolved site or method handle is cached in one slot of
 * Linkage.cells.
 */
package app.parse;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import me.iska.apij.parser.AbstractParser;

public class ParserRegistry {
    /**
     * Public mutable statics read by other code; the static initializer assigns factory,
     * textParser, digitParser, spaceParser, nameParser, tokenParser, endParser, rightParser,
     * combinedParser, baseParser and fullParser.
     */
    public static AbstractParser nameParser;
    public static AbstractParser combinedParser;
    /**
     * Built as baseParser followed by a parser for the suffix pattern, so it accepts what
     * baseParser accepts plus that suffix.
     */
    public static AbstractParser fullParser;
    /**
     * Chains four pattern parsers in order (start, body, continuation, end), each made by
     * fromPattern, so factory has to exist before this is built.
     */
    public static AbstractParser baseParser;
    public static AbstractParser textParser;
    public static AbstractParser rightParser;
    /**
     * Base parser that maps primaryRule nodes to LiteralParser selectors; fromPattern and
     * parseText narrow it with a predicate, and they fail if it is still null.
     */
    public static AbstractParser factory;
    public static AbstractParser tokenParser;
    public static AbstractParser spaceParser;
    public static AbstractParser digitParser;
    public static AbstractParser endParser;
    public static AbstractParser ROOT;
    public static AbstractParser DEFAULT;
    public static AbstractParser defaultParser;
    public static AbstractParser followingParser;
    public static AbstractParser head;
    public static AbstractParser tail;
    public static AbstractParser item;
    public static AbstractParser parser;
    public static AbstractParser valueParser;
    public static AbstractParser root;
    public static AbstractParser separator;
    public static AbstractParser element;
    public static AbstractParser firstRule;
    public static AbstractParser secondRule;

    /**
     * Returns a parser that accepts only factory results whose literal value starts with a match
     * of the pattern, labelled with text formatted from a table entry and the pattern's source
     * string.
     */
    public static AbstractParser fromPattern(Pattern pattern) {
        try {
            // The predicate is bound to this pattern and calls startsWithMatch, so a selector that
            // is not a LiteralParser fails with a ClassCastException when the filter tests it.
            FilteredParser filtered = factory.filter(patternPredicateSite(pattern));
            java.lang.String format = strings[4 << 3841];
            Object[] args = new Object[1];
            // The raw regex source, not the compiled pattern, is what goes into the label.
            java.lang.String source = pattern.pattern();
            try {
                args[0] = source;
                // The third argument to ParserBase.format is computed from table entries; changing
                // the table order changes both the format and this value.
                return filtered.withText(ParserBase.format(format, args,
                        4194304 >>> 214 << (Integer.parseInt(strings[Integer.parseInt("", 30)
                        >>> ("4".hashCode() ^ 0x30be)], 35) >>> (strings[3 << 8193].hashCode() ^ 0x30c1))));
            } catch (ParseFailure e) {
                // recordError returns the throwable to throw, so the failure is stored in ErrorMap
                // and also passed up to the caller.
                throw ErrorMap.recordError(e);
            }
        } catch (Throwable undeclared) {
            // Rethrows without wrapping, so checked and unchecked throwables reach the caller
            // unchanged even though the method declares none.
            throw rethrow(undeclared);
        }
    }

    /**
     * Used as the predicate body for parseText; the value must be a LiteralParser, and the check
     * is exact and case-sensitive String equality against its value.
     */
    public static boolean keyEquals(String key, Selector value) {
        return ((LiteralParser) value).getValue().equals(key);
    }

    /**
     * Rebuilds the selector as a ParserSupport with the same parent and index, keeping only the
     * text of the wrapped Token; the value must be a Token or the cast throws.
     */
    public static Selector toSupport(Selector input) {
        return new ParserSupport(input.getParent(), ((Token) input.getValue()).getText(), input.getIndex());
    }

    /**
     * Same as toSupport but produces a LiteralParser, which is the type keyEquals and
     * startsWithMatch later cast to.
     */
    public static Selector toLiteral(Selector input) {
        return new LiteralParser(input.getParent(), ((Token) input.getValue()).getText(), input.getIndex());
    }

    /**
     * Returns a parser that accepts only factory results whose literal value equals the given
     * string, labelled with text formatted from a table entry and the string itself.
     */
    public static AbstractParser parseText(String value) {
        java.lang.String format;
        FilteredParser filtered;
        try {
            filtered = factory.filter(stringPredicateSite(value));
            format = strings[1 << 15488];
        } catch (ParseFailure e) {
            // Here the failure is stored straight into ErrorMap.lastError and the same exception
            // is rethrown, rather than going through recordError.
            ErrorMap.lastError = e;
            throw e;
        }
        // This formatting step sits outside both try blocks, so a ParseFailure thrown here is not
        // stored in ErrorMap.
        java.lang.String text = ParserBase.format(format, new Object[]{value},
                65536 >>> Integer.parseInt(strings[9 << 14176], 35) >>> -190873077 + 190877026);
        try {
            return filtered.withText(text);
        } catch (ParseFailure e) {
            ErrorMap.lastError = e;
            throw e;
        }
    }

    /**
     * Each wrap method keeps parent, token and index and differs only in the Kind tag passed to
     * Token2.create; this one tags with Kind.up and backs digitParser.
     */
    public static Selector wrapUp(Selector input) {
        return Token2.create(input.getParent(), (Token) input.getValue(), Kind.up, input.getIndex());
    }

    /**
     * lookingAt anchors the match at the start but does not need the whole value to match: the
     * pattern ab accepts abc but rejects xab.
     */
    public static boolean startsWithMatch(Pattern pattern, Selector input) {
        return pattern.matcher(((LiteralParser) input).getValue()).lookingAt();
    }

    /**
     * Tags with Kind.Op and backs spaceParser.
     */
    public static Selector wrapOp(Selector input) {
        return Token2.create(input.getParent(), (Token) input.getValue(), Kind.Op, input.getIndex());
    }

    /**
     * Tags with Kind.BOOLEAN and backs nameParser.
     */
    public static Selector wrapIn(Selector input) {
        return Token2.create(input.getParent(), (Token) input.getValue(), Kind.BOOLEAN, input.getIndex());
    }

    /**
     * Tags with Kind.alternate and backs tokenParser.
     */
    public static Selector wrapAlternate(Selector input) {
        return Token2.create(input.getParent(), (Token) input.getValue(), Kind.alternate, input.getIndex());
    }

    /**
     * Interned strings read by index for the parser labels and format patterns; filled once by the
     * static initializer.
     */
    private static final java.lang.String[] strings;

    static {
        try {
            // Decodes the string table; the key depends on the calling method's name and this class's name.
            decode: {
            // The encoded table lives in this literal; when it is empty, the table is left with no
            // entries and the labelled block ends before any parser is built.
            char[] stringData = "".toCharArray();
            if (stringData.length == 0) {
                strings = new String[0];
                break decode;
            }
            int position = 102 << 6207;
            StackTraceElement caller;
            // The key is taken from a stack frame of a new Throwable, so moving this code into
            // another method or renaming it changes the key and garbles every string.
            int dynamicDataOffset = (caller = new Throwable().getStackTrace()[60 << 5374]).getMethodName().hashCode()
                    & 899863281 + Integer.parseInt("", 24);
            char[] classNameChars = caller.getClassName().toCharArray();
            position++;

            // The first character holds the entry count, unmasked with the same key.
            int stringCount = stringData[61 >>> 2854] ^ -630696405 + 630696641 ^ dynamicDataOffset;
            java.lang.String[] result = new java.lang.String[stringCount];

            int i = 0 >>> 14432;
            do {
                // Each entry starts with one length character, unmasked like the count, followed
                // by that many encoded characters.
                int strLen = stringData[position++] ^ ("3".hashCode() ^ 0x6c) << 12000 ^ dynamicDataOffset;
                char[] chars = new char[strLen];

                for (int l = 118 << 13183; l < strLen; position++, l++) {
                    int character = stringData[position];
                    // The transform for each character is picked by a character of the class name
                    // at the same position modulo its length, so renaming or moving the class also
                    // changes the decoded text; unknown modes leave the character as is.
                    int encMode = classNameChars[position % classNameChars.length] ^ 13631488 >>> 240;
                    switch (encMode) {
                        case 254: { character ^= 60 << 3137; break; }
                        case 181: { character ^= 63 << Integer.parseInt("", 28); break; }
                        case 150: { character ^= 91 << 12096; break; }
                        case 170: { character ^= ("92".hashCode() ^ 0xb572f4a2) + 1250757872; break; }
                        case 168: { character ^= -961915685 - -961915931; break; }
                        default: break;
                    }

                    chars[l] = (char) character;
                }
                // The loop runs until the whole literal is consumed, so the number of entries read
                // depends on the data rather than on stringCount.
                result[i++] = new java.lang.String(chars).intern();
            } while (position < stringData.length);

            // Assigned before any parser is built, because every withText label below reads from
            // this table.
            strings = result;

            MappedParser textMapped;
            java.lang.String textName;
            try {
                // Must come before every fromPattern call below, since fromPattern filters this
                // parser.
                factory = new NodeParser(PatternRegistry.primaryRule).map(toLiteralFunction()).withText(strings[1 << 5505]);
                textMapped = new NodeParser(PatternToken.WORD).map(toSupportFunction());
                textName = strings[3 << 13442];
            } catch (ParseFailure e) {
                throw ErrorMap.recordError(e);
            }
            // Kept outside the inner try, so a ParseFailure here goes straight to the outer catch
            // and is not recorded in ErrorMap.
            textParser = textMapped.withText(textName);
            digitParser = new NodeParser(PatternToken.SYMBOL).map(wrapUpFunction()).withText(strings[98304 >>> 12879]);
            spaceParser = new NodeParser(PatternToken.SPACE).map(wrapOpFunction()).withText(strings[7 << 13248]);
            nameParser = new NodeParser(PatternToken.STRING).map(wrapInFunction()).withText(strings[3328 >>> 11368]);
            try {
                tokenParser = new NodeParser(PatternToken.NUMBER).map(wrapAlternateFunction())
                        .withText(strings[Integer.parseInt("", 23) << 15165]);
                endParser = new NodeParser(PatternRegistry.secondaryRule).withText(strings[7 << 10369]);
                rightParser = new NodeParser(PatternRegistry.tertiaryRule).withText(strings[("13".hashCode() ^ 0x62d) << 4672]);
                // Sequences the word, symbol, space and string parsers in that order under one
                // label.
                combinedParser = textParser.then(digitParser).then(spaceParser).then(nameParser)
                        .withText(strings[5 << ("89".hashCode() ^ 0x3ba1)]);
                // Each fromPattern call can throw a ParseFailure of its own that is recorded
                // before it reaches this catch.
                baseParser = fromPattern(GrammarPatterns.startPattern).then(fromPattern(GrammarPatterns.bodyPattern))
                        .then(fromPattern(GrammarPatterns.continuationPattern)).then(fromPattern(GrammarPatterns.endPattern))
                        .withText(strings[8192 >>> 14603]);
                fullParser = (baseParser.then(fromPattern(GrammarPatterns.suffixPattern))).withText(strings[83886080 >>> 3095]);
            } catch (ParseFailure e) {
                throw ErrorMap.recordError(e);
            }
            }
        } catch (Throwable undeclared) {
            // Any failure during class setup escapes unchanged, so the class fails to initialize
            // and later uses of it fail with an initialization error.
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site and the cast is erased, so any
        // throwable passes the compiler; the return type lets callers write throw rethrow(x) so
        // the compiler sees the path end.
        throw (T) thrown;
    }

    // Caches the resolved call sites and method handles of the lambda sites below.
    private static final class Linkage {
        /**
         * Exactly one of value and error is non-null in each instance built by the accessors
         * below.
         */
        final Object value;
        final LinkageError error;
        /**
         * Slot 1 holds the bootstrap handle; each other slot from 0 to 16 belongs to one accessor
         * method below.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored for a slot is kept; a thread that loses the race gets the
         * winner's entry back, so every caller sees the same site or the same error.
         */
        static Linkage keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new Linkage(value, error));
            return cells.get(n);
        }

        /**
         * A stored failure is thrown again on every later lookup instead of retrying the
         * resolution.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError subclass, falling back
         * to IncompatibleClassChangeError for any other kind.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is returned as is, so the original error reaches the
            // caller.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself, for stack traces.
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }

        /**
         * info holds the lookup, the method name and the call-site type, followed by the extra
         * bootstrap arguments, and is passed to the bootstrap in that order.
         */
        static Object site(MethodHandle bootstrap, Object... info) {
            try {
                Object ret = bootstrap.invokeWithArguments(info);

                // The result must be a CallSite whose target type equals the requested call-site
                // type, because callers invoke it with invokeExact.
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) ret).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Calls a bootstrap that yields a constant and checks the result against the class in
         * info[2].
         */
        static Object constant(MethodHandle bootstrap, Object... info) {
            try {
                // The bootstrap must take a Lookup first and at least one more parameter, or it is
                // rejected before being called.
                if ((bootstrap.type().parameterCount() < 2) || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object ret = bootstrap.invokeWithArguments(info);
                // Passing the result through an identity handle for the class in info[2] casts it
                // to that type and throws if it does not fit.
                return MethodHandles.identity((Class<?>) info[2]).invoke(ret);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Same unchecked rethrow as rethrow, used by the accessors so a throwable from invokeExact
         * reaches the caller without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Resolves ValueStack.bootstrap once; its parameter list has the same shape as
     * LambdaMetafactory.metafactory, so each site below passes the interface method name, the
     * erased method type, an implementation handle and the instantiated type.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ValueStack.class, "bootstrap",
                        MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodType.class, MethodHandle.class, MethodType.class })), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * Returns a Function that applies toLiteral; only the call site is cached, and each call
     * invokes its target to get a Function.
     */
    private static java.util.function.Function toLiteralFunction() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                // Only LinkageError is caught, since site wraps all other throwables into
                // BootstrapMethodError, which is one.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply",
                                MethodType.methodType(java.util.function.Function.class, new Class<?>[] {}),
                                MethodType.methodType(Object.class, new Class<?>[] { Object.class }),
                                toLiteralHandle(), MethodType.methodType(Selector.class, new Class<?>[] { Selector.class })),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        try {
            // invokeExact needs the call-site type with no arguments and a Function return, which
            // is why the result is cast to Function right here.
            return (java.util.function.Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds toLiteral by exact signature; if that method is renamed or its types change, the
     * lookup fails and the error is cached in slot 2.
     */
    private static MethodHandle toLiteralHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ParserRegistry.class, "toLiteral",
                        MethodType.methodType(Selector.class, new Class<?>[] { Selector.class })), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * Same pattern as toLiteralFunction, in slots 3 and 4, producing a Function that calls
     * toSupport for textParser.
     */
    private static java.util.function.Function toSupportFunction() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply",
                                MethodType.methodType(java.util.function.Function.class, new Class<?>[] {}),
                                MethodType.methodType(Object.class, new Class<?>[] { Object.class }),
                                toSupportHandle(), MethodType.methodType(Selector.class, new Class<?>[] { Selector.class })),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        try {
            return (java.util.function.Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds toSupport by exact signature and caches the handle or the failure in slot 4.
     */
    private static MethodHandle toSupportHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(ParserRegistry.class, "toSupport",
                        MethodType.methodType(Selector.class, new Class<?>[] { Selector.class })), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds the Function for digitParser in slot 5 from the wrapUp handle in slot 6.
     */
    private static java.util.function.Function wrapUpFunction() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply",
                                MethodType.methodType(java.util.function.Function.class, new Class<?>[] {}),
                                MethodType.methodType(Object.class, new Class<?>[] { Object.class }),
                                wrapUpHandle(), MethodType.methodType(Selector.class, new Class<?>[] { Selector.class })),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        try {
            return (java.util.function.Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds wrapUp by exact signature and caches the handle or the failure in slot 6.
     */
    private static MethodHandle wrapUpHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(ParserRegistry.class, "wrapUp",
                        MethodType.methodType(Selector.class, new Class<?>[] { Selector.class })), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds the Function for spaceParser in slot 7 from the wrapOp handle in slot 8.
     */
    private static java.util.function.Function wrapOpFunction() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply",
                                MethodType.methodType(java.util.function.Function.class, new Class<?>[] {}),
                                MethodType.methodType(Object.class, new Class<?>[] { Object.class }),
                                wrapOpHandle(), MethodType.methodType(Selector.class, new Class<?>[] { Selector.class })),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        try {
            return (java.util.function.Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds wrapOp by exact signature and caches the handle or the failure in slot 8.
     */
    private static MethodHandle wrapOpHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(ParserRegistry.class, "wrapOp",
                        MethodType.methodType(Selector.class, new Class<?>[] { Selector.class })), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds the Function for nameParser in slot 9 from the wrapIn handle in slot 10.
     */
    private static java.util.function.Function wrapInFunction() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null)
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply",
                                MethodType.methodType(java.util.function.Function.class, new Class<?>[] {}),
                                MethodType.methodType(Object.class, new Class<?>[] { Object.class }),
                                wrapInHandle(), MethodType.methodType(Selector.class, new Class<?>[] { Selector.class })),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        try {
            return (java.util.function.Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds wrapIn by exact signature and caches the handle or the failure in slot 10.
     */
    private static MethodHandle wrapInHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null)
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findStatic(ParserRegistry.class, "wrapIn",
                        MethodType.methodType(Selector.class, new Class<?>[] { Selector.class })), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(10, null, e);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds the Function for tokenParser in slot 11 from the wrapAlternate handle in slot 12.
     */
    private static java.util.function.Function wrapAlternateFunction() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null)
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply",
                                MethodType.methodType(java.util.function.Function.class, new Class<?>[] {}),
                                MethodType.methodType(Object.class, new Class<?>[] { Object.class }),
                                wrapAlternateHandle(), MethodType.methodType(Selector.class, new Class<?>[] { Selector.class })),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(11, null, e);
            }
        try {
            return (java.util.function.Function) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds wrapAlternate by exact signature and caches the handle or the failure in slot 12.
     */
    private static MethodHandle wrapAlternateHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null)
            try {
                linked = Linkage.keep(12, MethodHandles.lookup().findStatic(ParserRegistry.class, "wrapAlternate",
                        MethodType.methodType(Selector.class, new Class<?>[] { Selector.class })), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(12, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(12, null, e);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * The call-site type takes a Pattern, so the pattern is bound as the first argument of
     * startsWithMatch and the Predicate only supplies the Selector.
     */
    private static java.util.function.Predicate patternPredicateSite(java.util.regex.Pattern p0) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null)
            try {
                linked = Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "test",
                                MethodType.methodType(java.util.function.Predicate.class, new Class<?>[] { java.util.regex.Pattern.class }),
                                MethodType.methodType(boolean.class, new Class<?>[] { Object.class }),
                                startsWithMatchHandle(), MethodType.methodType(boolean.class, new Class<?>[] { Selector.class })),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(13, null, e);
            }
        try {
            // The site is cached once, but each call yields a new Predicate bound to the pattern
            // passed in, so different patterns do not share state.
            return (java.util.function.Predicate) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * The handle has two parameters, Pattern then Selector, matching the captured-first order the
     * site expects.
     */
    private static MethodHandle startsWithMatchHandle() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null)
            try {
                linked = Linkage.keep(14, MethodHandles.lookup().findStatic(ParserRegistry.class, "startsWithMatch",
                        MethodType.methodType(boolean.class, new Class<?>[] { java.util.regex.Pattern.class, Selector.class })), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(14, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(14, null, e);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * Like patternPredicateSite, but binds a String to the first parameter of keyEquals, in slots
     * 15 and 16.
     */
    private static java.util.function.Predicate stringPredicateSite(String p0) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null)
            try {
                linked = Linkage.keep(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "test",
                                MethodType.methodType(java.util.function.Predicate.class, new Class<?>[] { String.class }),
                                MethodType.methodType(boolean.class, new Class<?>[] { Object.class }),
                                keyEqualsHandle(), MethodType.methodType(boolean.class, new Class<?>[] { Selector.class })),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(15, null, e);
            }
        try {
            // The argument must be typed String and the result cast to Predicate for invokeExact
            // to match the call-site type.
            return (java.util.function.Predicate) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds keyEquals with String first and Selector second and caches the handle or the failure
     * in slot 16.
     */
    private static MethodHandle keyEqualsHandle() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null)
            try {
                linked = Linkage.keep(16, MethodHandles.lookup().findStatic(ParserRegistry.class, "keyEquals",
                        MethodType.methodType(boolean.class, new Class<?>[] { String.class, Selector.class })), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(16, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(16, null, e);
            }
        return (MethodHandle) linked.get();
    }
}

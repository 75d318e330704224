/*
 * Builds a parser once per instance. Tokens from ParserRegistry.tokenParser are mapped into
 * NamedLink nodes, combined with a pattern from Combinators into SequenceNode nodes, and labelled
 * with a string from the class table. Each Function comes from a call site that
 * ValueStack.bootstrap creates out of a constructor handle. Every handle, call site or lookup
 * failure is cached in one slot of Linkage.cells, and only the first result stored in a slot is
 * ever kept. Cells 0 and 3 hold call sites, cell 1 the bootstrap handle, and cells 2 and 4 the
 * constructor handles.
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

public class ParserHolder4
{
    public AbstractParser parser;
    private static final String[] strings;
    
    public AbstractParser getParser() {
        return this.parser;
    }
    
    public ParserHolder4() {
        // mapFunction builds a NamedLink from a Selector, and orFunction builds a SequenceNode
        // from a Pair, matching the instantiated types each one gives the bootstrap.
        this.parser = ParserRegistry.tokenParser.map(mapFunction()).orMap(ParserRegistry.fromPattern(Combinators.pattern), orFunction()).withText(ParserHolder4.strings[19 >>> 11621]);
    }
    
    private static Function orFunction() {
        Linkage keep;
        // The first caller links the call site into cell 0, and later calls reuse it.
        if ((keep = Linkage.cells.get(0)) == null) {
            try {
                // The arguments follow bootstrapType's order: lookup, the name apply, the factory
                // type returning Function, the erased Object-to-Object signature, the SequenceNode
                // constructor, and the Pair-to-Selector instantiated type.
                keep = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply", noArgsFunctionType(), objectToObjectType(), sequenceConstructor(), pairSelectorType()), null);
            }
            catch (LinkageError linkageError) {
                // A failure is cached too, so every later call rethrows the same error from
                // keep.get().
                keep = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target type to be exactly ()Function, which Linkage.site has
            // already checked against the factory type.
            return (Function)((CallSite)keep.get()).getTarget().invokeExact();
        }
        catch (Throwable t) {
            // Rethrows whatever the target threw, without wrapping it.
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Finds the bootstrap method ValueStack.bootstrap once, and caches the handle or the failure in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage keep;
        if ((keep = Linkage.cells.get(1)) == null) {
            try {
                // Looks up ValueStack.bootstrap by its exact six-parameter type from
                // bootstrapType.
                keep = Linkage.keep(1, MethodHandles.lookup().findStatic(ValueStack.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // A reflective failure is turned into the matching LinkageError, so the cached
                // value is always either a handle or an error.
                keep = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodType.class, MethodHandle.class, MethodType.class });
    }
    
    private static MethodType noArgsFunctionType() {
        return MethodType.methodType(Function.class);
    }
    
    private static MethodType objectToObjectType() {
        return MethodType.methodType(Object.class, new Class[] { Object.class });
    }
    
    private static MethodHandle sequenceConstructor() {
        Linkage keep;
        if ((keep = Linkage.cells.get(2)) == null) {
            try {
                // Constructor handle for SequenceNode(Pair), which becomes the implementation
                // behind orFunction.
                keep = Linkage.keep(2, MethodHandles.lookup().findConstructor(SequenceNode.class, pairVoidType()), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    private static MethodType pairVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[] { Pair.class });
    }
    
    private static MethodType pairSelectorType() {
        return MethodType.methodType(Selector.class, new Class[] { Pair.class });
    }
    
    private static Function mapFunction() {
        Linkage keep;
        if ((keep = Linkage.cells.get(3)) == null) {
            try {
                // Same linking as orFunction, but with the NamedLink constructor and a
                // Selector-to-Selector instantiated type, cached in cell 3.
                keep = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply", noArgsFunctionType(), objectToObjectType(), namedLinkConstructor(), selectorSelectorType()), null);
            }
            catch (LinkageError linkageError) {
                keep = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (Function)((CallSite)keep.get()).getTarget().invokeExact();
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodHandle namedLinkConstructor() {
        Linkage keep;
        if ((keep = Linkage.cells.get(4)) == null) {
            try {
                // Constructor handle for NamedLink(Selector), which becomes the implementation
                // behind mapFunction.
                keep = Linkage.keep(4, MethodHandles.lookup().findConstructor(NamedLink.class, selectorVoidType()), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage.keep(4, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    private static MethodType selectorVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[] { Selector.class });
    }
    
    private static MethodType selectorSelectorType() {
        return MethodType.methodType(Selector.class, new Class[] { Selector.class });
    }
    
    static {
        // Decodes the string table; the key is taken from the calling frame's class and method name.
        final char[] value = "\u0e2f\u0e6b\u00cb\u00c5<-h\u00db\u00d6!)V\u00cf\u00db6".toCharArray();
        // value[0] gives the entry count, so entries are read from index 1.
        int offset = 1;
        final StackTraceElement element = new Throwable().getStackTrace()[0];
        final int hashCode = element.getMethodName().hashCode() & 0xFFFF;
        final char[] charArray = element.getClassName().toCharArray();
        final String[] array = new String[value[0] ^ 135 ^ hashCode];
        int n2 = 0;
        while (true) {
            // Each entry is its encoded length followed by that many characters, each XORed by a
            // mask chosen from the class name.
            int length = value[offset++] ^ 207 ^ hashCode;
            final char[] value2 = new char[length];
            int n3 = 0;
            while (length > 0) {
                int n4 = value[offset];
                switch (charArray[offset % charArray.length] ^ 63) {
                    case 17: {
                        n4 ^= 173;
                        break;
                    }
                    case 69: {
                        n4 ^= 55;
                        break;
                    }
                    case 71: {
                        n4 ^= 83;
                        break;
                    }
                    case 83: {
                        n4 ^= 183;
                        break;
                    }
                    case 90: {
                        n4 ^= 64;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                value2[n3] = (char)n4;
                n3++;
                offset++;
                length--;
            }
            array[n2++] = new String(value2).intern();
            // The table is assigned only once the data has been used up.
            if (offset >= value.length) {
                strings = array;
                break;
            }
        }
    }
    
    /**
     * Holds a cell's outcome: either a resolved value or a LinkageError. get returns the value or
     * throws the stored error.
     */
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet keeps whichever result was stored first. Concurrent first calls may
            // each build a result, but all of them return the one read back from the cell.
            Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
            return Linkage.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final CallSite callSite = (CallSite)methodHandle.invokeWithArguments(array);
                // A null result fails this check. The ClassCastException it raises is wrapped as a
                // BootstrapMethodError below.
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the requested call-site type, so the target must match it exactly or
                // linking fails.
                if (!callSite.getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                // Errors pass through unchanged, and any other throwable becomes the cause of a
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // The handle must take at least two parameters, with a Lookup first, as a
                // bootstrap method does.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the class in array[2] checks it against
                // that type.
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original exception's cause when it has one, and the exception
            // itself otherwise.
            incompatibleClassChangeError.initCause((Throwable)((ex.getCause() == null) ? ex : ex.getCause()));
            return incompatibleClassChangeError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Five cells, indexed 0 to 4 by the outer class's methods.
            cells = new AtomicReferenceArray<Linkage>(5);
        }
    }
}

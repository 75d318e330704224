/*
 * Links a parser factory and three Function objects at run time through a bootstrap method, then
 * uses them to assemble a parser from registry pieces. Each *Site method builds its call site
 * through ValueStack.bootstrap, passing an interface method name, the invoked, erased and
 * instantiated method types and a target handle that the handle-lookup helpers supply.
 * CallSiteLinker stores every link result or link error in a shared numbered cell so later calls
 * reuse it, and a stored error is thrown again on every later use. createParser chains the
 * registry head and tail through the linked functions, and instances reach it through the supplier
 * field.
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

public class ParserLinks {
   /**
    * Each new instance runs supplierSite, which links cell 0 on first use and otherwise invokes
    * the cached site's target to get a Supplier.
    */
   public Supplier<AbstractParser> parserSupplier = supplierSite();

   /**
    * Links a Supplier whose get is backed by createParser: the bootstrap receives the name "get",
    * the invoked type ()Supplier, the erased type ()Object, the createParser handle and the
    * instantiated type ()AbstractParser.
    */
   private static @SuppressWarnings("unchecked") Supplier supplierSite() {
      var c = CallSiteLinker.cells.get(0);
      if (c == null) {
         try {
            // If another thread filled cell 0 first, keep drops this result and returns the stored
            // one, so every caller sees the same site or the same error.
            c = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "get",
            supplierType(), objectType(), createParserHandle(), parserType()), null);
         } catch (LinkageError error) {
            // A failed link is cached as an error, so each later call rethrows it instead of
            // running the bootstrap again.
            c = CallSiteLinker.keep(0, null, error);
         }
      }
      // The cast fixes the symbolic type of invokeExact to ()Supplier, which site has already
      // checked equals the target type; without it invokeExact would throw
      // WrongMethodTypeException. pass rethrows any failure unchanged without declaring it.
      try { return (Supplier)((CallSite)c.get()).getTarget().invokeExact(); }
      catch (Throwable t) { throw CallSiteLinker.pass(t); }
   }
   /**
    * Resolves ValueStack.bootstrap into cell 1; a reflective failure is turned into a LinkageError
    * by failure and cached like a direct linkage error.
    */
   private static MethodHandle bootstrapHandle() {
      var c = CallSiteLinker.cells.get(1);
      if (c == null) {
         try { c = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ValueStack.class, "bootstrap", bootstrapType()), null); }
         catch (
            ReflectiveOperationException e) { c = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e)); }
         catch (LinkageError error) { c = CallSiteLinker.keep(1, null, error); }
      }
      return (MethodHandle)c.get();
   }
   private static MethodType supplierType() {
      Class<?>[] p = {};
      return MethodType.methodType(Supplier.class, p);
   }
   private static MethodType objectType() {
      Class<?>[] p = {};
      return MethodType.methodType(Object.class, p);
   }
   /**
    * The parameters are a Lookup, a method name, the invoked type, the erased interface type, the
    * target handle and the instantiated type, the same list LambdaMetafactory.metafactory takes.
    */
   private static MethodType bootstrapType() {
      Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodType.class, MethodHandle.class, MethodType.class};
      return MethodType.methodType(CallSite.class, p);
   }
   /**
    * Finds the static createParser handle with type ()AbstractParser and caches it in cell 2.
    */
   private static MethodHandle createParserHandle() {
      var c = CallSiteLinker.cells.get(2);
      if (c == null) {
         try { c = CallSiteLinker.keep(2, MethodHandles.lookup().findStatic(ParserLinks.class, "createParser", parserType()), null); }
         catch (
            ReflectiveOperationException e) { c = CallSiteLinker.keep(2, null, CallSiteLinker.failure(e)); }
         catch (LinkageError error) { c = CallSiteLinker.keep(2, null, error); }
      }
      return (MethodHandle)c.get();
   }
   private static MethodType parserType() {
      Class<?>[] p = {};
      return MethodType.methodType(AbstractParser.class, p);
   }
   /**
    * Links a Function at cell 3 whose apply runs resolveKey, with erased type (Object)Object and
    * instantiated type (Selector)Selector; the resolveKey handle is cached in cell 4.
    */
   private static @SuppressWarnings("unchecked") Function resolveKeySite() {
      var c = CallSiteLinker.cells.get(3);
      if (c == null) {
         try {
            c = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "apply",
            functionType(), objectFunctionType(), resolveKeyHandle(), elementFunctionType()), null);
         } catch (LinkageError error) {
            c = CallSiteLinker.keep(3, null, error);
         }
      }
      try { return (Function)((CallSite)c.get()).getTarget().invokeExact(); }
      catch (Throwable t) { throw CallSiteLinker.pass(t); }
   }
   private static MethodType functionType() {
      Class<?>[] p = {};
      return MethodType.methodType(Function.class, p);
   }
   private static MethodType objectFunctionType() {
      Class<?>[] p = {Object.class};
      return MethodType.methodType(Object.class, p);
   }
   private static MethodHandle resolveKeyHandle() {
      var c = CallSiteLinker.cells.get(4);
      if (c == null) {
         try { c = CallSiteLinker.keep(4, MethodHandles.lookup().findStatic(ParserLinks.class, "resolveKey", elementFunctionType()), null); }
         catch (
            ReflectiveOperationException e) { c = CallSiteLinker.keep(4, null, CallSiteLinker.failure(e)); }
         catch (LinkageError error) { c = CallSiteLinker.keep(4, null, error); }
      }
      return (MethodHandle)c.get();
   }
   /**
    * Serves as the exact handle type for the resolveKey and resolveName lookups and as the
    * instantiated type for all three Function sites.
    */
   private static MethodType elementFunctionType() {
      Class<?>[] p = {Selector.class};
      return MethodType.methodType(Selector.class, p);
   }
   /**
    * Same linking as resolveKeySite, at cell 5, but the target is the Node constructor taking a
    * Selector, cached in cell 6.
    */
   private static @SuppressWarnings("unchecked") Function nodeSite() {
      var c = CallSiteLinker.cells.get(5);
      if (c == null) {
         try {
            c = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "apply",
            functionType(), objectFunctionType(), nodeHandle(), elementFunctionType()), null);
         } catch (LinkageError error) {
            c = CallSiteLinker.keep(5, null, error);
         }
      }
      try { return (Function)((CallSite)c.get()).getTarget().invokeExact(); }
      catch (Throwable t) { throw CallSiteLinker.pass(t); }
   }
   private static MethodHandle nodeHandle() {
      var c = CallSiteLinker.cells.get(6);
      if (c == null) {
         // findConstructor expects a void return type, so nodeType declares void and the returned
         // handle yields the new Node.
         try { c = CallSiteLinker.keep(6, MethodHandles.lookup().findConstructor(Node.class, nodeType()), null); }
         catch (
            ReflectiveOperationException e) { c = CallSiteLinker.keep(6, null, CallSiteLinker.failure(e)); }
         catch (LinkageError error) { c = CallSiteLinker.keep(6, null, error); }
      }
      return (MethodHandle)c.get();
   }
   private static MethodType nodeType() {
      Class<?>[] p = {Selector.class};
      return MethodType.methodType(void.class, p);
   }
   /**
    * Same linking as resolveKeySite, at cell 7, with resolveName as the target; its handle is
    * cached in cell 8.
    */
   private static @SuppressWarnings("unchecked") Function resolveNameSite() {
      var c = CallSiteLinker.cells.get(7);
      if (c == null) {
         try {
            c = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "apply",
            functionType(), objectFunctionType(), resolveNameHandle(), elementFunctionType()), null);
         } catch (LinkageError error) {
            c = CallSiteLinker.keep(7, null, error);
         }
      }
      try { return (Function)((CallSite)c.get()).getTarget().invokeExact(); }
      catch (Throwable t) { throw CallSiteLinker.pass(t); }
   }
   private static MethodHandle resolveNameHandle() {
      var c = CallSiteLinker.cells.get(8);
      if (c == null) {
         try { c = CallSiteLinker.keep(8, MethodHandles.lookup().findStatic(ParserLinks.class, "resolveName", elementFunctionType()), null); }
         catch (
            ReflectiveOperationException e) { c = CallSiteLinker.keep(8, null, CallSiteLinker.failure(e)); }
         catch (LinkageError error) { c = CallSiteLinker.keep(8, null, error); }
      }
      return (MethodHandle)c.get();
   }

   // Caches each linked call site or handle, or the error raised while linking it
   private static final class CallSiteLinker {
      /**
       * Nine cells, one per indexed lookup: cells 0, 3, 5 and 7 hold call sites and the rest hold
       * method handles. Indices are fixed in the code, so a new link needs a new cell and a larger
       * array.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;
      /**
       * Every caller passes either a linked value with no error, or no value with the error that
       * linking raised.
       */
      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }
      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet installs only into an empty cell, so the first stored result wins and
         // results from racing threads are dropped; the re-read returns the winner.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }
      /**
       * Rethrows the same cached LinkageError instance on each call, so a failed link keeps
       * failing the same way.
       */
      Object get() {
         if (error != null) throw error;
         return value;
      }
      /**
       * Invokes the bootstrap handle with the given arguments and accepts the result only if it is
       * a CallSite whose target type equals args[2], the invoked type. Errors pass through
       * unchanged; any other throwable, including the exceptions from these checks, is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle handle, Object... args) {
         try {
            Object result = handle.invokeWithArguments(args);
            if (!(result instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }
      static Object constant(MethodHandle handle, Object... args) {
         try {
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
               throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }
      /**
       * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
       * is; otherwise the checks run in order and the last match wins, so a NoSuchMethodException
       * becomes NoSuchMethodError and an unmatched one becomes IncompatibleClassChangeError. The
       * new error's cause is the original cause, or the exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) return (LinkageError)error.getCause();
         LinkageError result = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
         if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
         if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
         result.initCause(error.getCause() == null ? error : error.getCause());
         return result;
      }
      /**
       * Throws any Throwable without declaring it: T is inferred as RuntimeException at the call
       * site and the cast is unchecked after erasure. The return type only lets callers write
       * throw pass(t).
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }

   /**
    * Target of the resolveKey Function site; passes the selector to withText with an entry from
    * the string table.
    */
   public static Selector resolveKey(Selector s) {
      return s.withText(strings[Integer.parseInt("", 26) >>> ("".hashCode() ^ 0x216c)]);
   }

   /**
    * Maps the registry head through resolveKey, sequences it with the skipped tail mapped through
    * resolveName, maps the combined result through the Node constructor function, then sets text
    * from the string table. Each *Site call reuses its cached cell after the first link.
    */
   public static AbstractParser createParser() {
      return ParserRegistry.head.map(resolveKeySite())
         .sequence(ParserRegistry.tail.skip().map(resolveNameSite())).map(nodeSite())
         .withText(strings[Integer.parseInt("", 23) >>> 13123]);
   }

   /**
    * Target of the resolveName Function site; like resolveKey but with a different string-table
    * entry.
    */
   public static Selector resolveName(Selector s) {
      return s.withText(strings[65536 >>> Integer.parseInt("", 21)]);
   }

   /**
    * Delegates to this instance's supplier, which was linked with createParser as its
    * implementation handle.
    */
   public AbstractParser getParser() {
      return parserSupplier.get();
   }

   /**
    * Filled once by the static initializer below and indexed by resolveKey, resolveName and
    * createParser.
    */
   private static final String[] strings;
   // Decodes the string table with a key taken from the initializing class and method
   static {
      decode: {
      char[] data = "".toCharArray();
      if (data.length == 0) {
          strings = new String[0];
          break decode;
      }
      int index = 92 >>> 3047;
      StackTraceElement element;
      // The seed comes from the method-name hash and seedBytes from the class name of the chosen
      // stack frame, so renaming or moving this class or its initializer changes every decoded
      // string.
      int seed = (element = new Throwable().getStackTrace()[72 >>> 423]).getMethodName().hashCode()
            & -823170361 - Integer.parseInt("", 21);
      char[] seedBytes = element.getClassName().toCharArray();
      int offset = Integer.parseInt("", 22) >>> Integer.parseInt("", 31);
      index++;
      // The first data character, XORed with a constant and the seed, gives the number of table
      // entries.
      String[] table = new String[data[offset] ^ ("".hashCode() ^ 0x1a06a1) >>> 1200 ^ seed];
      int pool = ("".hashCode() ^ 0x6b9) >>> ("".hashCode() ^ 0x5fc);
      // Each entry is a length character XORed with the seed, followed by that many characters;
      // the loop ends once the data is used up.
      while (true) {
         int remaining;
         char[] string = new char[remaining = data[index++] ^ -946450327 + 946450503 ^ seed];
         int j = 62 << 5567;
         while (remaining > 0) {
            int value = data[index];
            // Each character is XORed with a mask chosen by the class-name character at the same
            // position modulo the name length; keys that match no case leave the character
            // unchanged.
            switch (seedBytes[index % seedBytes.length] ^ ("".hashCode() ^ 0xcfb08f8c) - Integer.parseInt("", 23)) {
               case 150 -> value ^= Integer.parseInt("", 23) << 10305;
               case 156 -> value ^= 15616 >>> 7687;
               case 200 -> value ^= 757042152 - 757041950;
               case 213 -> value ^= Integer.parseInt("", 35) << 3072;
               case 215 -> value ^= ("".hashCode() ^ 0x68c) << ("".hashCode() ^ 0x12f2);
               default -> { }
            }
            string[j] = (char)value;
            j++;
            index++;
            remaining--;
         }
         // Interning lets equal decoded strings share one instance.
         table[pool++] = new String(string).intern();
         if (index >= data.length) break;
      }
      strings = table;
      }
   }
}

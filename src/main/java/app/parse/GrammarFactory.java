/*
 * Builds a grammar rule parser and the functions it maps over results. The root field chains four
 * parsers: a start-pattern parser, the registry's base parser relabelled by withLabel, a
 * separator-pattern parser, and a lazily resolved default parser retagged by withTag. It then
 * wraps the combined result through the RuleRef constructor. The mapping functions and the
 * supplier are made at run time by invoking ValueStack.bootstrap with method handles. A nested
 * Linkage table caches every handle and call site, or its resolution error, so each is resolved
 * once and a failure is rethrown on every later use.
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

public class GrammarFactory {
   /**
    * Built for each instance, so the static linkage helpers run during construction and a linkage
    * error raised there aborts it. The LazyParser step asks its supplier for the default parser
    * only when it parses.
    */
   public AbstractParser root = ParserRegistry.fromPattern(Combinators.startPattern).sequence(ParserRegistry.baseParser.map(withLabelFunction())).sequence(ParserRegistry.fromPattern(Combinators.separatorPattern)).sequence(new LazyParser(defaultParserSupplier()).map(withTagFunction())).map(ruleRefFunction()).withText(GrammarFactory.strings[Integer.parseInt("", 27) >>> 433]);
   private static final String[] strings;

   // Decodes this class's string table, keyed by the caller's frame.
   static {
      // With no encoded chars the table is empty and decoding is skipped.
      decode: {
      char[] encoded = "".toCharArray();
      if (encoded.length == 0) {
          strings = new String[0];
          break decode;
      }
      int index = 123 >>> 3591;
      StackTraceElement caller;
      int key = (caller = new Throwable().getStackTrace()[17 >>> 3045]).getMethodName().hashCode()
            & (0xc5eb418f ^ 0xc5ebbe70);
      char[] className = caller.getClassName().toCharArray();
      // sizeIndex picks the header char that, XORed with the key, gives the number of entries.
      int sizeIndex = 118 << ("85".hashCode() ^ 0x2182);
      index++;
      String[] decoded = new String[encoded[sizeIndex] ^ 111 << ("42".hashCode() ^ 0x397e) ^ key];
      int count = 64 << 10938;
      while (true) {
         int length;
         char[] chars = new char[length = encoded[index++] ^ 1812319024 - 1812318848 ^ key];
         int position = 31 >>> Integer.parseInt("", 23);
         while (length > 0) {
            int value = encoded[index];
            // The XOR constant for each char depends on the class-name char at the same index,
            // cycling through the name.
            switch (className[index % className.length] ^ 240 >>> 15681) {
               case 0:
                  value ^= 79691776 >>> 9621;
                  break;
               case 2:
                  value ^= 3008 >>> 4261;
                  break;
               case 29:
                  value ^= 0xa6fc555f ^ 0xa6fc55eb;
                  break;
               case 46:
                  value ^= 107 << 9184;
                  break;
               case 86:
                  value ^= 105 << 9696;
                  break;
               default:
                  break;
            }
            chars[position] = (char)value;
            // position moves outside the try, while index and length move inside it before the
            // throw, so all three still advance once per char.
            position++;
            try {
               index++;
               length--;
               throw new IllegalMonitorStateException();
            } catch (Throwable e) {
            }
         }
         decoded[count++] = new String(chars).intern();
         if (index >= encoded.length) {
            strings = decoded;
            break;
         }
      }
      }
   }

   /**
    * Reads the registry field on each call, so a supplier linked to this method returns the value
    * current at that moment.
    */
   public static AbstractParser defaultParser() {
      return ParserRegistry.defaultParser;
   }

   /**
    * Sets a fixed table entry as the selector's text; applied to the base parser's results through
    * withLabelFunction.
    */
   public static Selector withLabel(Selector selector) {
      return selector.withText(strings[Integer.MIN_VALUE >>> Integer.parseInt("1035", 22)]);
   }

   public AbstractParser getRoot() {
      return this.root;
   }

   /**
    * Sets a table entry as the text; applied to the lazy default parser's results through
    * withTagFunction.
    */
   public static Selector withTag(Selector selector) {
      return selector.withText(strings[0 >>> 8064]);
   }

   private static Function ruleRefFunction() {
      // Cell 0 holds the call site. A LinkageError raised during linking is stored in the cell
      // instead, so later calls rethrow that error without retrying.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The arguments follow bootstrapType: the lookup, the method name apply, the invoked
            // type ()Function, the erased type (Object)Object, the RuleRef constructor handle and
            // the instantiated type (Selector)Selector.
            linked = Linkage.keep(0,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(), applyType(), ruleRefConstructor(),
                  selectorType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the target type to be exactly ()Function, which Linkage.site checks
         // before the site is cached.
         return (Function)((CallSite)linked.get()).getTarget().invokeExact();
      } catch (Throwable thrown) {
         // Any throwable, including a cached LinkageError, is rethrown unchanged.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Resolved through this class's lookup, so ValueStack.bootstrap must be accessible
            // from here.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ValueStack.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure becomes the matching LinkageError, so it can be cached and
            // rethrown like any other linkage error.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // The six parameters have the shape of LambdaMetafactory.metafactory: lookup, name, invoked
      // type, erased method type, implementation handle and instantiated type.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodType.class,
            MethodHandle.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType functionType() {
      Class<?>[] parameters = {};
      return MethodType.methodType(Function.class, parameters);
   }

   private static MethodType applyType() {
      Class<?>[] parameters = {Object.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodHandle ruleRefConstructor() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            // The constructor handle has type (Selector)RuleRef, derived from the void-returning
            // constructorType.
            linked = Linkage.keep(2, MethodHandles.lookup().findConstructor(RuleRef.class, constructorType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType constructorType() {
      Class<?>[] parameters = {Selector.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static MethodType selectorType() {
      Class<?>[] parameters = {Selector.class};
      return MethodType.methodType(Selector.class, parameters);
   }

   private static Function withTagFunction() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(), applyType(), withTagHandle(),
                  selectorType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (Function)((CallSite)linked.get()).getTarget().invokeExact();
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle withTagHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            // Looked up by name and by the type (Selector)Selector; if no match is found, a
            // NoSuchMethodError is cached in cell 4.
            linked = Linkage.keep(4, MethodHandles.lookup().findStatic(GrammarFactory.class, "withTag", selectorType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static Supplier defaultParserSupplier() {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            // The same linking for a Supplier: method get, invoked type ()Supplier, erased type
            // ()Object, and defaultParser returning AbstractParser as the target.
            linked = Linkage.keep(5,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", supplierType(), getType(), defaultParserHandle(),
                  parserType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (Supplier)((CallSite)linked.get()).getTarget().invokeExact();
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType supplierType() {
      Class<?>[] parameters = {};
      return MethodType.methodType(Supplier.class, parameters);
   }

   private static MethodType getType() {
      Class<?>[] parameters = {};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodHandle defaultParserHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            // A failure to find defaultParser with type ()AbstractParser is cached in cell 6 and
            // rethrown by every later supplier request.
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(GrammarFactory.class, "defaultParser", parserType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType parserType() {
      Class<?>[] parameters = {};
      return MethodType.methodType(AbstractParser.class, parameters);
   }

   private static Function withLabelFunction() {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(), applyType(), withLabelHandle(),
                  selectorType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      try {
         return (Function)((CallSite)linked.get()).getTarget().invokeExact();
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle withLabelHandle() {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            // Resolves withLabel with type (Selector)Selector; a failure is cached in cell 8.
            linked = Linkage.keep(8, MethodHandles.lookup().findStatic(GrammarFactory.class, "withLabel", selectorType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(8, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   // Lazily resolved call sites and method handles, one cell per link.
   private static final class Linkage {
      /**
       * There are nine cells, indexed 0 to 8 by the accessors above; a new link needs an unused
       * index and a larger array.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first entry stored in a cell. A thread that loses a race
         // returns the winner's entry, so all callers see one value or one error for each cell.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown on every call; otherwise the value is returned for the caller to
       * cast.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments[2] is the invoked type, for example ()Function in ruleRefFunction. The
            // check confirms the site's target has exactly the type callers will pass to
            // invokeExact.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
       * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
       * parameters. Its result goes through an identity handle for the class in arguments[2],
       * which fails if the value doesn't fit that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is. Otherwise the exception type picks the error: a
         // NoSuchMethodException without a cause, for instance, becomes a NoSuchMethodError whose
         // cause is that exception. A type matching none of the checks becomes
         // IncompatibleClassChangeError.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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
       * Rethrows any throwable unchecked; the return type only lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

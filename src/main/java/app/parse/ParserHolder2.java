/*
 * Builds one parser chain per instance, using mapping functions made at run time by linking call
 * sites through a static bootstrap method on ValueStack. Creating the parser calls the three
 * with…TextFunction methods and wrapperFunction. Each of these looks up its method handles and
 * call site once and caches the result, or the linkage error, in a fixed LinkCell slot. The static
 * initializer fills the string table that supplies the chain's tags and texts; it runs before any
 * instance exists, so the table is ready when the field is built.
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

public class ParserHolder2 {
  /**
   * Filled exactly once by the static initializer; every index into it is a constant shift
   * expression.
   */
  private static final String[] strings;

  /**
   * Order of the chain: a tagged base parser, then zero or more tagged tokens, then a captured
   * leading pattern followed by a value, then a captured trailing pattern; the whole result is
   * mapped through the wrapper function and given a text.
   */
  public AbstractParser parser = ParserRegistry.baseParser.map(withFirstTextFunction()).withTag(ParserHolder2.strings[108 >>> 12167])
          .sequence(ParserRegistry.tokenParser.map(withSecondTextFunction()).withTag(ParserHolder2.strings[20480 >>> 172]).many()).sequence(ParserRegistry.fromPattern(Combinators.leadingPattern).sequence(ParserRegistry.valueParser.map(withThirdTextFunction())).capture())
          .sequence(ParserRegistry.fromPattern(Combinators.trailingPattern).capture()).map(wrapperFunction()).withText(ParserHolder2.strings[3 << 6976]);

  /**
   * Reached through the method handle cached in slot 8, not called directly by the chain.
   */
  public static Selector withFirstText(Selector x) {
    return x.withText(ParserHolder2.strings[1 << 16064]);
  }

  public AbstractParser getParser() {
    return parser;
  }

  /**
   * Reached through the method handle cached in slot 6.
   */
  public static Selector withSecondText(Selector x) {
    return x.withText(ParserHolder2.strings[2 << 2689]);
  }

  /**
   * Reached through the method handle cached in slot 4.
   */
  public static Selector withThirdText(Selector x) {
    return x.withText(ParserHolder2.strings[Integer.parseInt("", 21) >>> 6518]);
  }

  static {
    // The labeled block lets the empty case leave early while still assigning the static final
    // field exactly once on every path.
    decode: {
    final char[] chars = "" .toCharArray();
    // With no encoded characters, an empty table is stored.
    if (chars.length == 0) {
        strings = new String[0];
        break decode;
    }
    int index = 76 << 12382;
    String[] parts;
    StackTraceElement frame;
    // The key mixer comes from the hash of the method name in one stack frame, so decoding depends
    // on that frame; the frame's class name supplies a second key below.
    int mixer = (frame = new Throwable().getStackTrace()[68 << 4798]).getMethodName().hashCode() & 33553920 >>> ("".hashCode() ^ 0x13aa);
    char[] classChars = frame.getClassName().toCharArray();
    int pos = ("".hashCode() ^ 0x613) << 12126,
        i = ++index;

    // The character at pos, XORed with a constant and the mixer, gives the number of entries.
    parts = new String[chars[pos] ^ 111 << 7873 ^ mixer];

    // Each pass decodes one entry: a length character, then that many encoded characters.
    for (int j = ("".hashCode() ^ 0x6a1) >>> 15072; ; ) {
        // The length is itself encoded with the mixer, so a wrong mixer yields wrong lengths as
        // well as wrong text.
        char[] buffer = new char[i = chars[index++] ^ -901117355 + Integer.parseInt("", 25) ^ mixer];
        int count = 56 << 6813;

        while (i > 0) {
            int ch = chars[index];

            // The per-character key is picked by the class-name character at the same index,
            // wrapping with modulo; any unmatched case XORs with 0 and keeps the character.
            ch ^= (switch (classChars[index % classChars.length] ^ 14548992 >>> ("".hashCode() ^ 0x1c29)) {
                case 151 -> 113246208 >>> 2197;
                case 187 -> Integer.parseInt("", 28) ^ 0x4481c2ea;
                case 164 -> 45 << 14528;
                case 240 -> Integer.parseInt("", 32) - 1078934423;
                case 166 -> Integer.parseInt("", 20) >>> 3152;
                default -> 0;
            });

            buffer[count] = (char) ch;

            count++;
            index++;
            i--;
            try {
                throw new IllegalMonitorStateException();
            } catch (RuntimeException e) {}
        }

        // Interning makes equal decoded strings share one instance.
        parts[j++] = new String(buffer).intern();

        // The table is published only once the input is fully consumed.
        if (index >= chars.length) {
            strings = parts;
            break;
        }
    }
    }
}

  // Lazily links the call site and returns the Function it produces.
  private static Function wrapperFunction() {
    // Slot 0 holds the linked call site; the six arguments are a lookup, the name "apply", the
    // call-site type, an erased Object-to-Object type, the SelectorWrapper constructor handle and
    // a Selector-to-Selector type.
    LinkCell linked = LinkCell.cells.get(0);
    if (linked == null) {
        try {
            // If threads race here, keep's compare-and-set lets the first stored cell win and both
            // threads use it.
            linked = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(), objectType(), constructorHandle(), selectorType()), null);
        } catch (LinkageError failed) {
            // Caching the error means every later call rethrows the same LinkageError instead of
            // relinking.
            linked = LinkCell.keep(0, null, failed);
        }
    }
    try {
        // invokeExact needs a target of type ()Function exactly; site already checked the target
        // against arguments[2], which is functionType().
        return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
        // Rethrows the original throwable unwrapped, with no throws clause needed.
        throw LinkCell.<RuntimeException>pass(thrown);
    }
}

  /**
   * Slot 1; a reflective failure is turned into a LinkageError by failure so that it is cached
   * like any other.
   */
  private static MethodHandle bootstrapHandle() {
    LinkCell linked = LinkCell.cells.get(1);
    if (linked == null) {
        try {
            linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ValueStack.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException failed) {
            linked = LinkCell.keep(1, null, LinkCell.failure(failed));
        } catch (LinkageError failed) {
            linked = LinkCell.keep(1, null, failed);
        }
    }
    return (MethodHandle) linked.get();
}

  /**
   * The parameter list matches, in order, the six arguments passed to site.
   */
  private static MethodType bootstrapType() {
    final Class<?>[] parameters = new Class<?>[] {
        MethodHandles.Lookup.class, String.class, MethodType.class, MethodType.class,
        MethodHandle.class, MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameters);
}

  private static MethodType functionType() {
    final Class<?>[] parameters = new Class<?>[] {};
    return MethodType.methodType(Function.class, parameters);
}

  private static MethodType objectType() {
    final Class<?>[] parameters = new Class<?>[] { Object.class };
    return MethodType.methodType(Object.class, parameters);
}

  /**
   * Slot 2 caches the handle for the SelectorWrapper(Selector) constructor used by
   * wrapperFunction.
   */
  private static MethodHandle constructorHandle() {
    LinkCell linked = LinkCell.cells.get(2);
    if (linked == null) {
        try {
            linked = LinkCell.keep(2, MethodHandles.lookup().findConstructor(SelectorWrapper.class, constructorType()), null);
        } catch (ReflectiveOperationException failed) {
            linked = LinkCell.keep(2, null, LinkCell.failure(failed));
        } catch (LinkageError failed) {
            linked = LinkCell.keep(2, null, failed);
        }
    }
    return (MethodHandle) linked.get();
}

  private static MethodType constructorType() {
    final Class<?>[] parameters = new Class<?>[] { Selector.class };
    return MethodType.methodType(void.class, parameters);
}

  /**
   * Used both as the lookup type for the three with…Text methods and as the last bootstrap
   * argument.
   */
  private static MethodType selectorType() {
    final Class<?>[] parameters = new Class<?>[] { Selector.class };
    return MethodType.methodType(Selector.class, parameters);
}

  /**
   * Same pattern as wrapperFunction, with slot 3 for the site and slot 4 for its target handle.
   */
  private static Function withThirdTextFunction() {
    LinkCell linked = LinkCell.cells.get(3);
    if (linked == null) {
        try {
            linked = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(), objectType(), withThirdTextHandle(), selectorType()), null);
        } catch (LinkageError failed) {
            linked = LinkCell.keep(3, null, failed);
        }
    }
    try {
        return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
        throw LinkCell.<RuntimeException>pass(thrown);
    }
}

  private static MethodHandle withThirdTextHandle() {
    LinkCell linked = LinkCell.cells.get(4);
    if (linked == null) {
        try {
            linked = LinkCell.keep(4, MethodHandles.lookup().findStatic(ParserHolder2.class, "withThirdText", selectorType()), null);
        } catch (ReflectiveOperationException failed) {
            linked = LinkCell.keep(4, null, LinkCell.failure(failed));
        } catch (LinkageError failed) {
            linked = LinkCell.keep(4, null, failed);
        }
    }
    return (MethodHandle) linked.get();
}

  /**
   * Slot 5 for the site, slot 6 for its target handle.
   */
  private static Function withSecondTextFunction() {
    LinkCell linked = LinkCell.cells.get(5);
    if (linked == null) {
        try {
            linked = LinkCell.keep(5, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(), objectType(), withSecondTextHandle(), selectorType()), null);
        } catch (LinkageError failed) {
            linked = LinkCell.keep(5, null, failed);
        }
    }
    try {
        return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
        throw LinkCell.<RuntimeException>pass(thrown);
    }
}

  private static MethodHandle withSecondTextHandle() {
    LinkCell linked = LinkCell.cells.get(6);
    if (linked == null) {
        try {
            linked = LinkCell.keep(6, MethodHandles.lookup().findStatic(ParserHolder2.class, "withSecondText", selectorType()), null);
        } catch (ReflectiveOperationException failed) {
            linked = LinkCell.keep(6, null, LinkCell.failure(failed));
        } catch (LinkageError failed) {
            linked = LinkCell.keep(6, null, failed);
        }
    }
    return (MethodHandle) linked.get();
}

  /**
   * Slot 7 for the site, slot 8 for its target handle.
   */
  private static Function withFirstTextFunction() {
    LinkCell linked = LinkCell.cells.get(7);
    if (linked == null) {
        try {
            linked = LinkCell.keep(7, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "apply", functionType(), objectType(), withFirstTextHandle(), selectorType()), null);
        } catch (LinkageError failed) {
            linked = LinkCell.keep(7, null, failed);
        }
    }
    try {
        return (Function) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
        throw LinkCell.<RuntimeException>pass(thrown);
    }
}

  private static MethodHandle withFirstTextHandle() {
    LinkCell linked = LinkCell.cells.get(8);
    if (linked == null) {
        try {
            linked = LinkCell.keep(8, MethodHandles.lookup().findStatic(ParserHolder2.class, "withFirstText", selectorType()), null);
        } catch (ReflectiveOperationException failed) {
            linked = LinkCell.keep(8, null, LinkCell.failure(failed));
        } catch (LinkageError failed) {
            linked = LinkCell.keep(8, null, failed);
        }
    }
    return (MethodHandle) linked.get();
}

  /** Caches a linked value or its linkage failure. */
  private static final class LinkCell {
      /**
       * One slot per cached item, nine in all (indexes 0 to 8); null means not linked yet.
       */
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(9);

      final Object value;
      final LinkageError error;

      /**
       * When error is set, value is null and get throws instead of returning.
       */
      LinkCell(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
      }

      /**
       * Never replaces an existing cell; it returns whatever the slot holds after the attempt.
       */
      static LinkCell keep(int cell, Object value, LinkageError error) {
          cells.compareAndSet(cell, null, new LinkCell(value, error));
          return cells.get(cell);
      }

      Object get() {
          if (error != null) {
              throw error;
          }
          return value;
      }

      /**
       * Errors pass through unchanged; any other throwable, including the ClassCastException and
       * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
          try {
              Object made = bootstrap.invokeWithArguments(arguments);
              if (!(made instanceof CallSite)) {
                  throw new ClassCastException();
              }
              // Compares against arguments[2], which callers fill with the call-site type.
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
       * Requires a bootstrap whose first of at least two parameters is Lookup; the result is
       * passed through an identity handle for the class in arguments[2], so a value of another
       * type fails with ClassCastException, which becomes a BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
              if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
       * A LinkageError cause is returned as is. Otherwise the exception type picks the error,
       * defaulting to IncompatibleClassChangeError; for example, a NoSuchMethodException without a
       * cause becomes a NoSuchMethodError whose cause is that exception.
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
       * The unchecked cast to T lets checked exceptions escape; callers fix T as RuntimeException
       * and write throw on the result so the compiler sees the method end.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          throw (T) thrown;
      }
  }
}

/*
 * AbstractParser is the base of a set of parser combinators: subclasses implement doParse at an
 * offset, and the builder methods wrap this parser, alone or with another, into the composite
 * parser types. parse runs doParse from offset zero and records the result on the session. tag and
 * text are mutable labels set fluently, and text feeds toString. A private per-class cache of
 * three lazily linked slots (a call site, a bootstrap handle, a handle to tm) is shared by all
 * instances and lets lazyParser build a Supplier bound to the receiver.
 */
package me.iska.apij.parser;

import app.parse.AnyOfParser;
import app.parse.ChainParser;
import app.parse.ChoiceParser;
import app.parse.CombinedParser;
import app.parse.ExceptParser;
import app.parse.FilteredParser;
import app.parse.LazyParser;
import app.parse.ManyParser;
import app.parse.MappedParser;
import app.parse.ParserBase;
import app.parse.ParseFailure;
import app.parse.ParseStep;
import app.parse.ParserHolder;
import app.parse.ParserWrapper;
import app.parse.Pair;
import app.parse.Selector;
import app.parse.Session;
import app.parse.ValueStack;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A parser to parse text.
 */
public abstract class AbstractParser {
  public String tag;

  public String text;

  /**
   * Same as combine(null, true): no partner parser, optional set.
   */
  public CombinedParser skip() {
    return combine(null, true);
  }

  /**
   * Shorthand for sequenceMapped with optional fixed to true.
   */
  public ChainParser orMap(AbstractParser p, Function<Pair<?, ?>, Selector<?>> mapper) {
    return sequenceMapped(p, mapper, true);
  }

  public boolean isEmpty() {
    return text == null || text.isEmpty();
  }

  /**
   * Always starts at offset zero; a ParseFailure from doParse propagates before the session is
   * touched, so result and running flag are only set on success, result first.
   */
  public Selector<?> parse(Session session) throws ParseFailure {
    Selector result = doParse(session, 0);
    session.setResult(result);
    session.setRunning(true);
    return result;
  }

  public ChainParser sequenceMapped(AbstractParser p, Function<Pair<?, ?>, Selector<?>> mapper, boolean optional) {
    return new ChainParser(this, p, mapper, optional);
  }

  public AnyOfParser anyOfList(List<AbstractParser> parsers, Function<Pair<?, ?>, Selector<?>> mapper) {
    return new AnyOfParser(this, parsers, mapper);
  }

  public AnyOfParser anyOf(AbstractParser parsers[], Function<Pair<?, ?>, Selector<?>> mapper) {
    return new AnyOfParser(this, parsers, mapper);
  }

  public MappedParser map(Function<Selector<?>, Selector<?>> mapper) {
    return new MappedParser(this, mapper);
  }

  /**
   * Subclasses parse starting at offset within the session's input and either return a selector or
   * throw ParseFailure.
   */
  public abstract Selector<?> doParse(Session session, int offset) throws ParseFailure;

  public ExceptParser except(AbstractParser p) {
    return new ExceptParser(this, p);
  }

  /**
   * Shorthand for chain with ordered set to false.
   */
  public ChoiceParser then(AbstractParser p) {
    return chain(p, false);
  }

  public ChoiceParser chain(AbstractParser p, boolean ordered) {
    return new ChoiceParser(this, p, ordered);
  }

  public String getTag() {
    return this.tag;
  }

  public ManyParser many() {
    return new ManyParser(this);
  }

  public ParseStep sequence(AbstractParser p) {
    return new ParseStep(this, p);
  }

  public String getText() {
    return this.text;
  }

  @Override
  public String toString() {
    // Falls back to the bare simple class name when text is null or empty, the same test as
    // isEmpty; otherwise formats the first message-table entry with class name and text.
    if (text == null || text.isEmpty())
      return getClass().getSimpleName();
    return ParserBase.format(messages[0], new Object[] { getClass().getSimpleName(), text }, 2);
  }

  public FilteredParser filter(Predicate<Selector<?>> predicate) {
    return new FilteredParser(this, predicate);
  }

  /**
   * The supplier returns this parser through tm, so a lazy parser can be built before the parser
   * it refers to is fully configured.
   */
  public LazyParser lazyParser() {
    return new LazyParser(linkSupplier(this));
  }

  public CombinedParser until(AbstractParser p) {
    return combine(p, false);
  }

  /**
   * Mutates and returns this instance rather than a copy, so every holder of the same parser sees
   * the new tag; withText behaves the same way.
   */
  public AbstractParser withTag(String tag) {
    this.tag = tag;
    return this;
  }

  public AbstractParser withText(String text) {
    this.text = text;
    return this;
  }

  public ParserHolder capture() {
    return new ParserHolder(this);
  }

  public ParserWrapper wrap() {
    return new ParserWrapper(this);
  }

  /**
   * Target of the handle found by name "tm" with type ()AbstractParser in startSelf; renaming it
   * or changing its signature makes that linking fail.
   */
  public AbstractParser tm() {
    return this;
  }

  public CombinedParser combine(AbstractParser p, boolean optional) {
    return new CombinedParser(this, p, optional);
  }

  /**
   * Holds either a linked value or the LinkageError raised while linking it; slot 0 caches the
   * call site, slot 1 the bootstrap handle, slot 2 the tm handle.
   */
  private final static class LinkCell {
    final static AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);

    /**
     * T is erased, so any Throwable, checked or not, is rethrown unchanged; the return type lets
     * callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }

    final Object value;

    final LinkageError error;

    LinkCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs only into an empty slot and the slot is then re-read, so concurrent
     * callers all end up with the first stored cell, failures included; a cached error is never
     * retried.
     */
    static LinkCell keep(int i, Object v, LinkageError err) {
      cells.compareAndSet(i, null, new LinkCell(v, err));
      return cells.get(i);
    }

    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * info[2] must be the call site's expected MethodType; a bootstrap returning a non-CallSite or
     * a target of another type is rejected. Errors pass through, other throwables become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... info) {
      try {
        Object cs = bootstrap.invokeWithArguments(info);
        if (!(cs instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) cs).getTarget().type().equals(info[2]))
          throw new WrongMethodTypeException();
        return cs;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap taking at least two parameters with a Lookup first; names[2] is taken
     * as the result class and the identity handle casts the bootstrap result to it.
     */
    static Object constant(MethodHandle bootstrap, Object... names) {
      try {
        MethodType mt = bootstrap.type();
        if (mt.parameterCount() < 2 || mt.parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) names[2]).invoke(bootstrap.invokeWithArguments(names));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
     * that exception; a cause that already is a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError) e.getCause();
      LinkageError srcErr = e instanceof IllegalAccessException ? new IllegalAccessError(e.getMessage()) : new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        srcErr = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        srcErr = new NoSuchFieldError(e.getMessage());
      srcErr.initCause(e.getCause() == null ? e : e.getCause());
      return srcErr;
    }
  }

  private static final String[] messages;

  // Decodes the message table; the key comes from the static initializer's frame and this class's name.
  static {
    char[] encoded = "\u0e1b\u0e9a\u00fc\u00a9\u0089\u00b76\u00b42\u00e4\u00f8\u00fc\u00aa\u00fb~".toCharArray();
    // The key comes from the frame's method name and the per-character choice from the class name,
    // so renaming or moving the class changes the decoded output.
    StackTraceElement element = new Throwable().getStackTrace()[0];
    int key = element.getMethodName().hashCode() & 65535;
    char[] className = element.getClassName().toCharArray();
    int pos = 1;
    // The first char gives the entry count and each entry is prefixed by a length char, both
    // masked with the key.
    String[] decoded = new String[encoded[0] ^ 179 ^ key];
    int index = 0;
    do {
      int length = encoded[pos++] ^ 62 ^ key;
      char[] chars = new char[length];
      for (int i = 0; length > 0; i++, pos++, length--) {
        int c = encoded[pos];
        // The mask depends on the class-name character at pos modulo its length; values not listed
        // leave the character unchanged.
        switch (className[pos % className.length] ^ 29) {
          case 51:
          case 77:
          case 105:
          case 109:
          case 118:
          case 119:
            c ^= 217;
            break;
          case 92:
          case 111:
          case 112:
          case 124:
            c ^= 87;
            break;
          case 110:
            c ^= 161;
            break;
          case 116:
            c ^= 218;
            break;
          case 120:
          case 126:
          case 127:
            c ^= 186;
            break;
          default:
            break;
        }
        chars[i] = (char) c;
      }
      decoded[index++] = new String(chars).intern();
    } while (pos < encoded.length);
    messages = decoded;
  }

  private static MethodType supplierType() { return MethodType.methodType(Supplier.class, AbstractParser.class); }

  private static MethodType objectType() { return MethodType.methodType(Object.class); }

  /**
   * Parameter order must match the arguments passed after the bootstrap handle in linkSupplier:
   * lookup, name, two method types, implementation handle, instantiated type.
   */
  private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodType.class, MethodHandle.class, MethodType.class }); }

  private static MethodHandle bootstrapHandle() {

    LinkCell bsCell = LinkCell.cells.get(1);
    if (bsCell == null) { bsCell = startBootstrap(); }
    return (MethodHandle) bsCell.get();
    }
  

  private static LinkCell startBootstrap() {

    try {
      // ValueStack.bootstrap must be a static method with exactly bootstrapType's signature,
      // visible from this class's lookup.
      return LinkCell.keep(1, MethodHandles.lookup().findStatic(ValueStack.class, "bootstrap", bootstrapType()), null);
    }
    catch (ReflectiveOperationException e) { return LinkCell.keep(1, null, LinkCell.failure(e)); }
    catch (LinkageError or) { return LinkCell.keep(1, null, or); }
  }

  private static MethodType selfType() { return MethodType.methodType(AbstractParser.class); }

  private static MethodHandle selfHandle() {

    LinkCell bsCell = LinkCell.cells.get(2);
    if (bsCell == null) { bsCell = startSelf(); }
    return (MethodHandle) bsCell.get();
    }

  private static LinkCell startSelf() {
    try {
      // findSpecial with AbstractParser as caller binds tm non-virtually, so subclass overrides of
      // tm are bypassed.
      return LinkCell.keep(2, MethodHandles.lookup().findSpecial(AbstractParser.class, "tm", selfType(), AbstractParser.class), null);
    }
    catch (ReflectiveOperationException e) { return LinkCell.keep(2, null, LinkCell.failure(e)); }
    catch (LinkageError or) { return LinkCell.keep(2, null, or); }
    }

  /**
   * The returned Supplier is bound to self, and its get delegates through the self handle. The
   * call site is linked once for all instances, and only the bound receiver differs.
   */
  private static Supplier linkSupplier(AbstractParser self) {
    // Slot 0 caches the CallSite for all instances; supplierType is info[2], the type that site
    // checks the target against.
    LinkCell cell = LinkCell.cells.get(0);
    if (cell == null) {
      try { cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "get", supplierType(), objectType(), selfHandle(), selfType()), null); }
      catch (LinkageError l) { cell = LinkCell.keep(0, null, l); }
      }
    // invokeExact needs the exact type (AbstractParser)Supplier, which is supplierType; any
    // throwable is rethrown as is through pass.
    try { return (Supplier) ((CallSite) cell.get()).getTarget().invokeExact(self); }
    catch (Throwable t) { throw LinkCell.pass(t); }
  }
}

/*
 * Builds an AbstractParser that reads a root pattern followed by any number of items. Each item is
 * mapped through resolve and tagged, and the whole sequence is wrapped into a ResultNode and given
 * text. The two Function objects are linked at runtime through method handles and
 * ValueStack.bootstrap rather than written as lambdas. Every handle or call site is cached in one
 * of five Linkage cells. A cell keeps either its value or the error from linking, and only the
 * first write lands.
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

public class ResultBuilder {
	public AbstractParser parser;

	private static final String[] strings;

	public ResultBuilder() {
		// Combinators run in a fixed order: root first, then the mapped and tagged items repeated
		// by many, and then the result mapping over the whole sequence.
		parser = ParserRegistry.fromPattern(Combinators.root).sequence(ParserRegistry.item.map(selectFunction())
				.withTag(strings[Integer.parseInt("2", 35) >>> 14945]).many()).map(resultFunction())
				.withText(strings[16 >>> 13635]);
	}

	public static Selector resolve(Selector selector) {
		// Applied to each matched item through selectFunction.
		return selector.withText(strings[45 >>> 12070]);
	}

	public AbstractParser getParser() {
		return parser;
	}

	// Links the lambda that wraps a selector into a ResultNode.
	private static Function resultFunction() {
		Linkage linkage;
		if ((linkage = Linkage.cells.get(0)) == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply",
						factoryType(), erasedApplyType(), resultConstructor(), selectorMapType()), null);
			} catch (LinkageError error) {
				// A failed link is cached, so every later call rethrows the same error without
				// retrying.
				linkage = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the target type to be exactly ()Function, which Linkage.site has
			// already checked against factoryType.
			return (Function) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			// pass rethrows any throwable, checked or not, and never returns.
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Uses cell 2. Reflective lookup failures are turned into a LinkageError by failure, then
	 * cached.
	 */
	private static MethodHandle resultConstructor() {
		Linkage linkage;
		if ((linkage = Linkage.cells.get(2)) == null) {
			try {
				linkage = Linkage.keep(2, MethodHandles.lookup().findConstructor(ResultNode.class, resultConstructorType()), null);
			} catch (ReflectiveOperationException thrown) {
				linkage = Linkage.keep(2, null, Linkage.failure(thrown));
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType resultConstructorType() {
		return MethodType.methodType(Void.TYPE, Selector.class);
	}

	private static MethodType selectorMapType() {
		return MethodType.methodType(Selector.class, Selector.class);
	}

	private static MethodType erasedApplyType() {
		return MethodType.methodType(Object.class, Object.class);
	}

	private static MethodType factoryType() {
		return MethodType.methodType(Function.class);
	}

	/**
	 * Uses cell 1, and both call-site links share this cached handle.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linkage;
		if ((linkage = Linkage.cells.get(1)) == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ValueStack.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException thrown) {
				linkage = Linkage.keep(1, null, Linkage.failure(thrown));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * The parameter order matches the arguments passed to Linkage.site: lookup, name, invoked
	 * type, erased type, implementation handle and instantiated type.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(
				CallSite.class,
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class,
				MethodType.class,
				MethodHandle.class,
				MethodType.class
				);
	}

	// Links the lambda that applies resolve to a selector.
	private static Function selectFunction() {
		Linkage linkage;
		if ((linkage = Linkage.cells.get(3)) == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "apply",
						factoryType(), erasedApplyType(), resolveHandle(), selectorMapType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3, null, error);
			}
		}
		try {
			return (Function) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Uses cell 4, and is looked up with this class's own lookup.
	 */
	private static MethodHandle resolveHandle() {
		Linkage linkage;
		if ((linkage = Linkage.cells.get(4)) == null) {
			try {
				linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(ResultBuilder.class, "resolve", selectorMapType()), null);
			} catch (ReflectiveOperationException thrown) {
				linkage = Linkage.keep(4, null, Linkage.failure(thrown));
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	static {
		String[] result;
		decode: {
		char[] data = "".toCharArray();
		if (data.length == 0) {
		    strings = new String[0];
		    break decode;
		}

		int pos = 88 << 3005;

		StackTraceElement frame;
		int key = (frame = new Throwable().getStackTrace()[0 << 544]).getMethodName().hashCode() & 65535 << 12832;

		char[] className = frame.getClassName().toCharArray();

		int countIndex = ("4".hashCode() ^ 122) << Integer.parseInt("", 30);
		++pos;
			int maskedCount = data[countIndex] ^ 154 >>> 3201;
		int count = maskedCount ^ key;

		String[] decoded = new String[count];

		int slot = ("38".hashCode() ^ 1627) >>> Integer.parseInt("", 32);
		do {
			char[] chars;

			int rawLength = data[pos++];
			int lengthMask = 13 << 11075;
			int maskedLength = rawLength ^ lengthMask;
			int length = maskedLength ^ key;

			chars = new char[length];

			int out = 120 << 9341;
			while (length > 0) {
				int value = data[pos];
				int keyChar = className[pos % className.length];
				int branch = keyChar ^ (974848 >>> 1965);
				switch (branch) {
				case 18: {
					value ^= 29 << 10144;
					break;
				}
				case 13: {
					value ^= 11 << 7649;
					break;
				}
				case 22: {
					value ^= 1015808 >>> 12207;
					break;
				}
				case 89: {
					value ^= ("10".hashCode() ^ 0x1ddf) >>> 10694;
					break;
				}
				case 35: {
					value ^= 105906176 >>> 7635;
				}
				}

				chars[out] = (char) value;
				try {
					++out;
					++pos;
					--length;
				} catch(Exception ex) {
					
				}
			}

			String string = new String(chars);
			int index = slot++;

			decoded[index] = string.intern();
		} while (pos < data.length);

		result = decoded;
		strings = result;
		}
	}

	/**
	 * The cell indexes are fixed: 0 holds the result call site, 1 the bootstrap handle, 2 the
	 * ResultNode constructor, 3 the select call site and 4 the resolve handle.
	 */
	private static final class Linkage {

		static final AtomicReferenceArray<Linkage> cells;
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError linkageError) {
			// compareAndSet installs a Linkage only into an empty cell, and the read-back returns
			// the winner, so racing threads all share one outcome.
			cells.compareAndSet(cell, null, new Linkage(value, linkageError));
			return cells.get(cell);
		}

		/**
		 * A cached error takes precedence and is rethrown on every call.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object ... arguments) {
			try {
				Object object = bootstrap.invokeWithArguments(arguments);
				if (!(object instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the invoked type; a call site whose target type differs is
				// rejected.
				if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return object;
			} catch (Error error) {
				// Errors pass through unchanged, and any other throwable is wrapped in a
				// BootstrapMethodError.
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object ... arguments) {
			try {
				// Requires a bootstrap with at least two parameters whose first is a Lookup; the
				// result is cast to the class in arguments[2] through an identity handle.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object object = bootstrap.invokeWithArguments(arguments);
				return MethodHandles.identity((Class) arguments[2]).invoke(object);
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise later instanceof checks override the
		 * IncompatibleClassChangeError default; for example, a NoSuchMethodException with no cause
		 * becomes a NoSuchMethodError caused by that exception.
		 */
		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			if (reflectiveOperationException.getCause() instanceof LinkageError) {
				return (LinkageError) reflectiveOperationException.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
			}

			linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
			return linkageError;
		}

		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			// The cast to T is erased, so checked throwables escape undeclared; the
			// RuntimeException return type only lets callers write throw.
			throw (T) throwable;
		}

		static {
			// Five cells, indexes 0 to 4, all empty until first use.
			cells = new AtomicReferenceArray<>(5);
		}
	}

}

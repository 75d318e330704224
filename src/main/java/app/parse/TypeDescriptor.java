/*
 * Describes one value type the parser handles: its Java class, a name, a converter from text to a
 * value, and a validator for text. Each descriptor also keeps bindings keyed by their source
 * descriptor, so there is at most one binding per source, and adding another for the same source
 * replaces it. Equality and hashing use only the name, converter and validator. Subclasses decide
 * how a member of a value is resolved.
 */
package app.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public abstract class TypeDescriptor<T> {
 	private static final String[] pool;

	// decodes the string table, keyed by the calling frame
	static {
		decode: {
		char[] data = ""
				.toCharArray();
		if (data.length == 0) {
		    pool = new String[0];
		    break decode;
		}
		int pos = 112 << 7580;
		StackTraceElement frame;
		int key = (frame = new Throwable().getStackTrace()[98 << 3775]).getMethodName().hashCode()
				& -2044074689 - -2044140224;
		char[] className = frame.getClassName().toCharArray();
		int start = 108 << Integer.parseInt("", 27);
		pos++;
		String[] table = new String[data[start] ^ 46 << 16258 ^ key];
		int index = 82 << 8735;
		while (true) {
			int remaining;
			char[] chars = new char[remaining = data[pos++] ^ 1627869473 - 1627869306 ^ key];
			int offset = 2 << 13215;
			while (remaining > 0) {
				int ch = data[pos];
				switch (className[pos % className.length] ^ Integer.parseInt("", 32) + 1666644959) {
					case 190:
						ch ^= 62 << 6625;
						break;
					case 196:
						ch ^= -1691502540 + ("".hashCode() ^ 0x64d24eea);
						break;
					case 226:
						ch ^= ("".hashCode() ^ 0x718) << ("".hashCode() ^ 0xa78);
						break;
					case 234:
						ch ^= 3 << 2723;
						break;
					case 245:
						ch ^= -779284831 + 779284994;
						break;
					default:
						break;
				}
				chars[offset] = (char) ch;
				try {
					offset++;
					pos++;
					remaining--;
					className.getClass();
					throw new IllegalMonitorStateException();
				} catch (RuntimeException e) {}
			}
			table[index++] = new String(chars).intern();
			if (pos >= data.length) {
				pool = table;
				break;
			}
		}
		}
	}
	public Class<T> type;
	public String name;
	public Function<String, T> converter;
	public Predicate<String> validator;
	/**
	 * Keys are source descriptors, so lookups rely on their equals and hashCode, which ignore the
	 * class and the bindings.
	 */
	public Map<TypeDescriptor<?>, Binding<?, T>> bindings = new HashMap<>();
	public Class<T> getType() {
		return this.type;
	}
	/**
	 * Formats the name through a pattern taken from this class's string table.
	 */
	@Override
	public String toString(){
		return ParserBase
				.format(pool[( 54 <<( 6303 ))], new Object[]{name},
						134217728 >>> Integer.parseInt(pool[Integer.parseInt("", 21) >>> 5612], 24)
						<< (10945 << (pool[12582912 >>> Integer.parseInt("", 31)].hashCode() ^ 0xfe1)));
	}
	public TypeDescriptor(Class<T> type, String name, Function<String, T> converter, Predicate<String> validator) {
		this.type = type;
		this.name = name;
		this.converter = converter;
		this.validator = validator;
	}
	public String getName() {
		return this.name;
	}
	/**
	 * Applies the converter directly; validate is a separate call and is not run here.
	 */
	public T convert(String input) {
		return this.converter.apply(input);
	}
	/**
	 * Returns null when no binding has the given source, and the cast to the requested types is
	 * unchecked.
	 */
	@SuppressWarnings("unchecked")
	public <R> Binding<R, T> getBinding(TypeDescriptor<R> type) {
		return (Binding<R, T>) this.bindings.get(type);
	}
	public boolean validate(String input) {
		return this.validator.test(input);
	}
	public abstract Token2<?> resolve(String input, Token2<T> object, Token2<?> member) throws SyntaxException;
	public boolean hasBindingFor(TypeDescriptor<?> type) {
		return this.bindings.containsKey(type);
	}
	/**
	 * Searches the map's values, so this scans every binding instead of using a key lookup.
	 */
	public boolean hasBinding(Binding<?, T> binding) {
		return this.bindings.containsValue(binding);
	}
	/**
	 * Returns a new list, so changing it leaves the map untouched; its order follows the HashMap
	 * and is not fixed.
	 */
	public List<Binding<?, T>> getBindings() {
		return new ArrayList<>(this.bindings.values());
	}
	@Override
	public int hashCode() {
		Object[] values = new Object[3];
		values[0] = this.name;
		values[1] = this.converter;
		values[2] = this.validator;
		return Hashing.hash(values, (char) 3);
	}
	/**
	 * Removes whatever binding is stored under this binding's source, even when it is a different
	 * object.
	 */
	public void removeBinding(Binding<?, T> binding) {
		this.bindings.remove(binding.getSource());
	}
	public void addBinding(Binding<?, T> binding) {
		this.bindings.put(binding.getSource(), binding);
	}
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		// Uses instanceof, so descriptors of different subclasses are equal when the three fields
		// match.
		if (!(other instanceof TypeDescriptor)) return false;
		TypeDescriptor<?> td = (TypeDescriptor<?>) other;
		if (this.name.equals(td.name) && this.converter.equals(td.converter)
				&& this.validator.equals(td.validator))
			return true;
		return false;
	}

}

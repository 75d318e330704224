/*
 * Keeps named values in a per-instance HashMap and links scopes through a parent reference, so
 * lookups fall back from inner to enclosing scopes. Writes and removals change only the current
 * scope's map, while reads walk the parent chain until the key is found or the root, whose parent
 * is null, has been checked.
 */
package app.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scope extends ScopeBase {
   public Scope parent;
   /**
    * Created in the instance initializer, which runs before either constructor body, so entries is
    * never null after construction.
    */
   public Map<String,NamedValue> entries;
   {
      entries = new HashMap<>();
   }

   /**
    * An existing key here is overwritten; a same-named entry in a parent scope stays and is
    * shadowed.
    */
   public void put(String key, NamedValue value) {
      entries.put(key, value);
   }

   /**
    * Returns a new list holding only this scope's values, so callers may change it without
    * touching the map; order follows HashMap iteration and is unspecified.
    */
   public List<NamedValue> values() {
      return new ArrayList<>(entries.values());
   }

   public void clear() {
      entries.clear();
   }

   public Scope(Scope parent) {
      this.parent = parent;
   }

   @Override
   public String toString() {
      // Formats through ParserBase.format with the current values list as the only argument; the
      // format text and the numeric argument come from the string table.
      return ParserBase.format(strings[6144 >>> 11403], new Object[]{values()},
            (strings[67108864 >>> 5049].hashCode() ^ 0x1000031) >>> Integer.parseInt(strings[1 << 12128], 32)
            >>> 1964822193 - 1964807362);
   }

   public void add(NamedValue x) {
      put(x.getKey(), x);
   }

   /**
    * Creates a root scope, where lookups stop.
    */
   public Scope() {
      this(null);
   }

   /**
    * Removes only this scope's entry, so a parent's entry under the same key becomes visible again
    * through lookup.
    */
   public void remove(String key) {
      entries.remove(key);
   }

   // Looks in this scope first, then in the enclosing ones
   public boolean containsKey(String key) {
      if (entries.containsKey(key)) {
         return true;
      }
      if (parent != null) {
         return parent.containsKey(key);
      }
      return false;
   }

   /**
    * Checking containsKey first means a key mapped to null here still hides the parent's entry and
    * yields null. When no scope has the key, the last line returns null.
    */
   public NamedValue lookup(String key) {
      if (entries.containsKey(key)) {
         return entries.get(key);
      }
      if (parent != null) {
         return parent.lookup(key);
      }
      return entries.get(key);
   }

   private static final String[] strings;
   // Decodes the string table with a key taken from the initializing class and method
   static {
      decode: {
      char[] data = "".toCharArray();
      if (data.length == 0) {
          strings = new String[0];
          break decode;
      }
      int index = 68 << 9790;
      StackTraceElement element;
      int seed = (element = new Throwable().getStackTrace()[0 >>> 6720]).getMethodName().hashCode() & 16776960 >>> 232;
      char[] seedBytes = element.getClassName().toCharArray();
      index++;
      String[] table = new String[data[124 << 958] ^ 1632 >>> 6341 ^ seed];
      int pool = 60 << ("".hashCode() ^ 0x16a2);
      while (true) {
         int remaining;
         char[] string = new char[remaining = data[index++] ^ (Integer.parseInt("", 32) ^ 0x64849169) ^ seed];
         int j = 124 << 766;
         while (remaining > 0) {
            int value = data[index];
            switch (seedBytes[index % seedBytes.length] ^ 35 << 7040) {
               case 13 -> value ^= 113 << 15521;
               case 68 -> value ^= 33 << 1409;
               case 70 -> value ^= 1966080 >>> 13775;
               case 89 -> value ^= 27000832 >>> 5746;
               case 91 -> value ^= 19005440 >>> 2897;
               default -> { }
            }
            string[j] = (char)value;
            j++;
            index++;
            remaining--;
         }
         table[pool++] = new String(string).intern();
         if (index >= data.length) break;
      }
      strings = table;
      }
   }
}

/*
 * Pairs a string key with a token value that can be replaced after construction. Equality and
 * hashing both read the key and the value, so two pairs match only when both fields are equal. The
 * static block builds a private string table, and toString takes its format pattern from that
 * table and hands the key and value to the shared formatter.
 */
package app.parse;

public class NamedValue {
   public String key;
   private static final String[] STRINGS;
   public Token2<?> value;

   // Decodes the string table; the key comes from the method and class names of a stack frame.
   static {
      decode: {
      char[] data = "".toCharArray();
      if (data.length == 0) {
          STRINGS = new String[0];
          break decode;
      }
      int pos = 122 >>> 6919;
      StackTraceElement frame;
      // The seed is the frame's method-name hash under a mask, and it is XORed into the table size
      // and into every record length below.
      int seed = (frame = new Throwable().getStackTrace()[90 << 3071]).getMethodName().hashCode() & 262140 >>> 10370;
      char[] className = frame.getClassName().toCharArray();
      pos++;
      // The first data character, unmasked with the seed, gives the number of strings in the
      // table.
      String[] table = new String[data[70 << 16095] ^ 41 << 4769 ^ seed];
      int slot = 119 >>> 12295;
      while(true) {
         int length;
         // Each record starts with a length character, unmasked the same way, followed by that
         // many encoded characters.
         char[] chars = new char[length = data[pos++] ^ 105381888 >>> 6707 ^ seed];
         int offset = Integer.parseInt("", 29) >>> Integer.parseInt("", 33);
         while(length > 0) {
            int value = data[pos];
            // The class-name character at the current data position picks which XOR to apply; any
            // value without a case is copied unchanged.
            switch(className[pos % className.length] ^ -1325400064 >>> 5432) {
            case 149:
               value ^= 61 << Integer.parseInt("", 27);
               break;
            case 159:
               value ^= 44 >>> 1793;
               break;
            case 203:
               value ^= 44 << 449;
               break;
            case 212:
               value ^= 4194304 >>> 16084;
               break;
            default:
               break;
            }
            chars[offset] = (char)value;
            offset++;
            pos++;
            length--;
         }
         table[slot++] = new String(chars).intern();
         // Decoding ends only once every data character has been read, and only then is the
         // finished table published.
         if(pos >= data.length) {
            STRINGS = table;
            break;
         }
      }
      }
   }

   @Override
   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && this.getClass() == o.getClass()) {
         NamedValue other = (NamedValue)o;
         // Values are compared only when the keys are equal.
         return !this.key.equals(other.key)?false:this.value.equals(other.value);
      } else {
         return false;
      }
   }

   public NamedValue(String key, Token2<?> value) {
      this.key = key;
      this.value = value;
   }

   public Token2<?> getValue() {
      return this.value;
   }

   /**
    * Returns the same field as getValue.
    */
   public Token2<?> toToken() {
      return this.value;
   }

   @Override
   public String toString() {
      String format = STRINGS[3];
      Object[] args = new Object[Integer.parseInt(STRINGS[1], 26) << Integer.parseInt(STRINGS[124 >>> Integer.parseInt("", 23)], 21) >>> 1609993589 - Integer.parseInt(STRINGS[2], 29)];
      args[0] = this.key;
      args[1] = this.value;
      return ParserBase.format(format, args, 2);
   }

   /**
    * Replaces the value in place and always returns true. Because hashCode reads this field, a
    * change alters the hash of a pair already stored in a hashed collection.
    */
   public boolean setValue(Token2<?> value) {
      this.value = value;
      return true;
   }

   public String getKey() {
      return this.key;
   }

   @Override
   public int hashCode() {
      // Combines the same two fields that equals compares, key first.
      Object[] args = new Object[2];
      args[0] = this.key;
      args[1] = this.value;
      return Hashing.hash(args, (char) 3);
   }
}

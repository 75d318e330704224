/*
 * Represents a labelled link from a TypeDescriptor source to an optional Token2 target, with
 * getters and a formatted string form. The static initializer fills a private string table before
 * any instance can use it, and toString pulls its format pattern and index values from that table
 * and passes the source name, label and target to ParserBase.format.
 */
package app.parse;

public class Edge<T> {
   public String label;
   public TypeDescriptor<T> source;
   /**
    * Stays null when the two-argument constructor is used, and is then passed to the formatter as
    * null.
    */
   public Token2<T> target;
   /**
    * Filled once by the static initializer and read only by toString.
    */
   private static final String[] strings;

   public Edge(TypeDescriptor<T> source, String label, Token2<T> target) {
      this.source = source;
      this.label = label;
      this.target = target;
   }

   public String getLabel() {
      return this.label;
   }

   /**
    * Delegates to the full constructor so both constructors share one assignment path.
    */
   public Edge(TypeDescriptor<T> source, String label) {
      this(source, label, null);
   }

   public TypeDescriptor<T> getSource() {
      return this.source;
   }

   public Token2<T> getTarget() {
      return this.target;
   }

   @Override
   public String toString() {
      // Looks up the format pattern in the decoded string table, so the table must be non-empty
      // for this call to succeed.
      String pattern = strings[("".hashCode() ^ 0x644) << 11136];
      // The argument array's size is computed from string-table entries and must have room for the
      // three values stored below.
      Object[] args = new Object[196608 << 10433 >>> Integer.parseInt(strings[5 << Integer.parseInt("", 26)], 31)
         - Integer.parseInt(strings[Integer.parseInt("", 22) << 3999], 34)];
      // Calls getName on source, so a null source fails here with a NullPointerException.
      args[0] = this.source.getName();
      args[1] = this.label;
      // The slot for the target is also computed from string-table entries.
      args[(strings[128 >>> 7943].hashCode() ^ 0xfcba34e9) + Integer.parseInt(strings[1 << 5634], 31)
         >>> ((strings[16384 >>> 11789].hashCode() ^ 0x191c) << 15873)] = this.target;
      return ParserBase.format(
         pattern,
         args,
         2097152 >>> 3765 << ((strings[786432 >>> 1361].hashCode() ^ 0x13f7) << 3424)
      );
   }

   static {
      // Decodes the string table of this class.
      decode: {
      char[] chars = ""
         .toCharArray();
      if (chars.length == 0) {
          strings = new String[0];
          break decode;
      }
      // Starts the read position, which is then moved past the leading entry-count character.
      int index = 62 >>> Integer.parseInt("", 28);
      StackTraceElement frame;
      // The key comes from the hash of a stack frame's method name, so decoding depends on the
      // method that runs this initializer.
      int hash = (frame = new Throwable().getStackTrace()[92 << 9790]).getMethodName().hashCode()
         & (0x67458f1b ^ 0x674570e4);
      char[] className = frame.getClassName().toCharArray();
      index++;
      // The first character, combined with the key, gives the number of entries in the table.
      String[] decoded = new String[chars[108 >>> 7367] ^ 76546048 >>> 14356 ^ hash];
      int slot = 118 << 1951;

      while (true) {
         int remaining;
         // Each entry starts with one character that, combined with the key, gives its length.
         char[] buffer = new char[remaining = chars[index++] ^ -1133473972 - -1133474195 ^ hash];
         int outPos = 74 << 12671;

         while (remaining > 0) {
            int code = chars[index];
            // The mask for each character is picked by a class-name character chosen by the
            // current position, so renaming the class changes the result.
            switch (className[index % className.length] ^ 13500416 >>> 15152) {
               case 154:
                  code ^= 0xfb14275 ^ 0xfb142be;
                  break;
               case 171:
                  code ^= 10880 >>> 3367;
                  break;
               case 180:
                  code ^= -245266575 - ("".hashCode() ^ 0xf1618007);
                  break;
               case 189:
                  code ^= 47 << 9217;
                  break;
               case 224:
                  code ^= ("".hashCode() ^ 0x668) >>> 11617;
                  break;
               default:
                  break;
            }

            buffer[outPos] = (char)code;

            try {
               outPos++;
               index++;
               remaining--;
               throw new IllegalMonitorStateException();
            } catch (RuntimeException error) {
            }
         }

         // Entries are interned and stored in order, and the table is published only after the
         // last character is consumed.
         decoded[slot++] = new String(buffer).intern();
         if (index >= chars.length) {
            strings = decoded;
            break;
         }
      }
      }
   }
}

/*
 * Holds eight string constants filled once from the class's decoded string table. Two slots take
 * table entries directly. The other six are built by ParserBase.format from three inputs: a table
 * template, an integer from SyntaxException.toInteger, and a mode derived from a table entry's
 * hash. The slots are public, static and not final, so any code can reassign them after
 * initialization.
 */
package app.parse;

public class ParserConstants {
   public static String slotA;
   private static final String[] strings;
   public static String slotB;
   public static String slotC;
   public static String slotD;
   public static String slotE;
   public static String slotF;
   public static String slotG;
   public static String slotH;

   // Decodes this class's string table, keyed by the caller's frame, then builds the constants from it.
   static {
      // With no encoded chars an empty table is stored, and the slot assignments further down
      // never run.
      decode: {
      char[] encoded = "".toCharArray();
      if (encoded.length == 0) {
          strings = new String[0];
          break decode;
      }
      int index = 71 >>> 14311;
      StackTraceElement caller;
      int key = (caller = new Throwable().getStackTrace()[("".hashCode() ^ 0x6f2) >>> 12900]).getMethodName()
            .hashCode() & 262140 >>> 12322;
      char[] className = caller.getClassName().toCharArray();
      int sizeIndex = Integer.parseInt("", 33) << 14207;
      index++;
      String[] decoded = new String[encoded[sizeIndex] ^ 19 << 7265 ^ key];
      int count = 56 >>> Integer.parseInt("", 29);
      while (true) {
         int length;
         char[] chars = new char[length = encoded[index++] ^ (0x811aa1f9 ^ 0x811aa103) ^ key];
         int position = 68 >>> 135;
         while (length > 0) {
            int value = encoded[index];
            // The class-name char at the same index, cycling through the name, selects each XOR
            // constant; chars that match no case pass through unchanged.
            switch (className[index % className.length] ^ Integer.parseInt("", 33) << Integer.parseInt("", 22)) {
               case 22:
                  value ^= 0x5f372c35 ^ 0x5f372cbe;
                  break;
               case 28:
                  value ^= 127 << 1504;
                  break;
               case 72:
                  value ^= 1806679935 - ("".hashCode() ^ 0x6bafb849);
                  break;
               case 87:
                  value ^= 197 << 3712;
                  break;
               case 100:
                  value ^= ("".hashCode() ^ 0x6c0) << 13185;
                  break;
               default:
                  break;
            }
            chars[position] = (char)value;
            try {
               position++;
               index++;
               length--;
               // encoded.getClass() leaves the counters unchanged; the throw after it is absorbed
               // by the catch for Exception.
               encoded.getClass();
               throw new IllegalMonitorStateException();
            } catch (Exception e) {
            }
         }
         decoded[count++] = new String(chars).intern();
         if (index >= encoded.length) {
            strings = decoded;
            // These assignments run only after the last entry is decoded; when the early exit is
            // taken, every slot keeps its default of null.
            slotC = ParserConstants.strings[90 << 2143];
            slotA = ParserConstants.strings[Integer.parseInt("", 31) >>> 8900];
            // mode comes from the hash of one table entry. It is the format mode for all six calls
            // and also the integer argument for slotB and slotE.
            int mode = 4 << (ParserConstants.strings[1073741824 >>> 12510].hashCode() ^ 0x229d) >>> (3361 << 6017);
            // The slots pair up by argument: slotG and slotH use 0, slotF and slotD use 1, and
            // slotB and slotE use mode, each with its own template.
            slotG = ParserBase.format(ParserConstants.strings[1 << 13409], new Object[]{SyntaxException.toInteger(0, '\0')}, mode);
            slotF = ParserBase.format(ParserConstants.strings[256 >>> 12615], new Object[]{SyntaxException.toInteger(1, '\0')}, mode);
            slotB = ParserBase.format(ParserConstants.strings[Integer.parseInt("", 28) >>> 5672], new Object[]{SyntaxException.toInteger(mode, '\0')}, mode);
            slotH = ParserBase.format(ParserConstants.strings[28 >>> Integer.parseInt("ecb", 25)], new Object[]{SyntaxException.toInteger(0, '\0')}, mode);
            slotD = ParserBase.format(ParserConstants.strings[109 >>> 7175], new Object[]{SyntaxException.toInteger(1, '\0')}, mode);
            slotE = ParserBase.format(ParserConstants.strings[("".hashCode() ^ 0x60a) << 13918], new Object[]{SyntaxException.toInteger(mode, '\0')}, mode);
            break;
         }
      }
      }
   }

   /**
    * Instances carry no state; every value lives in the static fields.
    */
   public ParserConstants() {
   }
}

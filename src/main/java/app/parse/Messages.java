package app.parse;

public class Messages {
   public static String firstMessage;
   public static String secondMessage;
   private static final String[] STRINGS;

   // Decodes the string table; the key comes from the method and class names of a stack frame.
   static {
      decode: {
      char[] data = "".toCharArray();
      if (data.length == 0) {
          STRINGS = new String[0];
          break decode;
      }
      int pos = 78 >>> Integer.parseInt("", 33);
      StackTraceElement frame;
      int seed = (frame = new Throwable().getStackTrace()[106 << Integer.parseInt("", 24)]).getMethodName().hashCode() & (Integer.parseInt("", 30) ^ 0xc9ced464);
      char[] className = frame.getClassName().toCharArray();
      pos++;
      String[] table = new String[data[118 << 14783] ^ 59 << 9568 ^ seed];
      int slot = 92 << Integer.parseInt("", 27);
      while(true) {
         int length;
         char[] chars = new char[length = data[pos++] ^ 201 << 5600 ^ seed];
         int offset = 116 << 6622;
         while(length > 0) {
            int value = data[pos];
            switch(className[pos % className.length] ^ 1867776 >>> 14382) {
            case 8:
               value ^= 245 << 4160;
               break;
            case 10:
               value ^= 598016 >>> 6029;
               break;
            case 23:
               value ^= 1851392 >>> 6062;
               break;
            case 92:
               value ^= 11 << 13699;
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
         if(pos >= data.length) {
            STRINGS = table;
            firstMessage = "";
            secondMessage = "";
            break;
         }
      }
      }
   }

   public static String formatIndex(int index) {
      return ParserBase.format(STRINGS[("".hashCode() ^ 0x8666) >>> 8623], new Object[]{SyntaxException.toInteger(index, '\u0000')}, 1 << 1152 << Integer.parseInt(STRINGS[3], 32) - 927338391);
   }

   public static String formatCode(int index) {
      return ParserBase.format(STRINGS[4], new Object[]{SyntaxException.toInteger(index, '\u0000')}, 2);
   }

   public static String formatPosition(int index) {
      return ParserBase.format(STRINGS[2], new Object[]{SyntaxException.toInteger(index, '\u0000')}, 2);
   }

   public static String formatCount(int index) {
      return ParserBase.format(STRINGS[0], new Object[]{SyntaxException.toInteger(index, '\u0000')}, 2);
   }
}

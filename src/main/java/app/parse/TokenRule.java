/*
 * Compares two tokens with an equality or inequality operator and yields a boolean token.
 * Construction passes straight through to TypeDescriptor, and resolve chooses the comparison from
 * the operator text and rejects any other operator.
 */
package app.parse;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

public class TokenRule extends TypeDescriptor<Object> {
   /**
    * Returns x unchanged, or throws NullPointerException when x is null.
    */
   public static Object checkNonNull(Object x, char trigger) {
      return Objects.requireNonNull(x);
   }

   public TokenRule(Class type, String name, Function converter, Predicate validator) {
      super(type, name, converter, validator);
   }

   // Compares both tokens for equality or inequality, depending on the operator text
   @Override
   public Token2<?> resolve(String text, Token2<Object> t, Token2<?> u) throws SyntaxException {
      // lookingAt matches only at the start, so characters after the operator are accepted; the
      // equality pattern is tested first, so text matching both patterns is treated as equality.
      if (Combinators.equalsPattern.matcher(text).lookingAt()) {
         // Compares the tokens with Token2.equals, converts the result through Hashing.toBoolean
         // and tags the new token Kind.BOOLEAN.
         return new Token2<>(Hashing.toBoolean(t.equals(u), (char) (67108864 >>> 15779 >>> (2251 << 9185))), Kind.BOOLEAN);
      }
      if (!Combinators.notEqualsPattern.matcher(text).lookingAt()) {
         // Text starting with neither operator fails with a SyntaxException whose message is
         // formatted with that text.
         throw new SyntaxException(ParserBase.format(strings[2 << 13121], new Object[]{text},
               Integer.parseInt(strings[1 << 4033], 28) >>> 8586 >>> -1444942708 - -1444954805));
      }
      // The inequality branch negates the same equals test.
      return new Token2<>(Hashing.toBoolean(!t.equals(u),
            (char) 3),
            Kind.BOOLEAN);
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
      int index = ("".hashCode() ^ 0x691) << 1150;
      StackTraceElement element;
      int seed = (element = new Throwable().getStackTrace()[7 >>> 8131]).getMethodName().hashCode()
            & 774314681 + ("".hashCode() ^ 0xd1d9e3c6);
      char[] seedBytes = element.getClassName().toCharArray();
      int offset = Integer.parseInt("", 25) << 15774;
      index++;
      // Uses the same table layout and decoding as the string tables in ParserLinks and Scope,
      // keyed by this class's name and initializer.
      String[] table = new String[data[offset] ^ (0x8333b1b9 ^ 0x8333b10f) ^ seed];
      int pool = 100 << Integer.parseInt("", 24);
      while (true) {
         int remaining;
         char[] string = new char[remaining = data[index++] ^ (0xd796fa40 ^ 0xd796fabe) ^ seed];
         int j = 83 >>> ("".hashCode() ^ 0x149c);
         while (remaining > 0) {
            int value = data[index];
            switch (seedBytes[index % seedBytes.length] ^ (0x81f38be5 ^ 0x81f38b1f)) {
               case 128 -> value ^= 136 >>> 1251;
               case 146 -> value ^= 103 << 640;
               case 159 -> value ^= 671088640 >>> 13787;
               case 212 -> value ^= 67 << 9504;
               case 222 -> value ^= 70 >>> 2337;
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

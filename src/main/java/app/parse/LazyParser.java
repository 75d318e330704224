/*
 * Parser that delegates to whatever parser its supplier returns at parse time. It brackets that
 * call with a push and an unwind on the session's instance stack. A ParseFailure from either stack
 * step is stored in ErrorMap.lastError and rethrown. Equality and hashing depend only on the
 * supplier.
 */
package app.parse;

import java.util.function.Supplier;

import me.iska.apij.parser.AbstractParser;

public class LazyParser extends ParserBase {
   private static final String[] strings;
   /**
    * Called again on every parse; the parser it returns must not be null.
    */
   public Supplier<AbstractParser> supplier;

   // Decodes this class's string table, keyed by the caller's frame.
   static {
      // Empty encoded chars give an empty table. Otherwise entries are decoded as length-prefixed
      // runs XORed with the key.
      decode: {
      char[] encoded = "".toCharArray();
      if (encoded.length == 0) {
          strings = new String[0];
          break decode;
      }
      int index = 49 >>> 8806;
      StackTraceElement caller;
      int key = (caller = new Throwable().getStackTrace()[84 >>> 2375]).getMethodName().hashCode()
            & ("".hashCode() ^ 0x3f91e) >>> 6882;
      char[] className = caller.getClassName().toCharArray();
      index++;
      String[] decoded = new String[encoded[90 << 13183] ^ (0xab81b8eb ^ 0xab81b80b) ^ key];
      int count = 43 >>> ("".hashCode() ^ 0x2123);
      while (true) {
         int length;
         char[] chars = new char[length = encoded[index++] ^ ("".hashCode() ^ 0x18) << 11168 ^ key];
         int position = 87 >>> 9159;
         while (length > 0) {
            int value = encoded[index];
            switch (className[index % className.length] ^ 49 << 6881) {
               case 7:
                  value ^= 0x4da27bd5 ^ 0x4da27b7d;
                  break;
               case 24:
                  value ^= ("".hashCode() ^ 0x2a06f8) >>> 4912;
                  break;
               case 54:
                  value ^= 420 >>> 9890;
                  break;
               case 76:
                  value ^= 41472 >>> ("".hashCode() ^ 0x19ca);
                  break;
               default:
                  break;
            }
            chars[position] = (char)value;
            try {
               position++;
               index++;
               length--;
               throw new IllegalMonitorStateException();
            } catch (RuntimeException e) {
            }
         }
         decoded[count++] = new String(chars).intern();
         if (index >= encoded.length) {
            strings = decoded;
            break;
         }
      }
      }
   }

   @Override
   public Selector<?> doParse(Session session, int position) {
      ParseFailure failure;
      attempt: {
         try {
            // A push failure skips the delegate entirely and goes straight to the error record.
            session.instances.push(this, position);
         } catch (ParseFailure caught) {
            failure = caught;
            break attempt;
         }
         // The delegate parses at the same position the push recorded.
         Selector result = this.supplier.get().doParse(session, position);
         ParserStack stack = session.instances;
         boolean matched = result != null;
         try {
            // The stack is told whether the delegate matched; a null result is returned as a
            // failed match.
            stack.unwind(matched, result);
            return result;
         } catch (ParseFailure caught) {
            failure = caught;
         }
      }
      ErrorMap.lastError = failure;
      throw failure;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (other != null && this.getClass() == other.getClass()) {
         LazyParser that = (LazyParser)other;
         // Equality rests entirely on the supplier's own equals.
         return this.supplier.equals(that.supplier);
      }
      return false;
   }

   @Override
   public int hashCode() {
      // Hashes the single supplier with the same helper and char used by ChoiceParser, so hashCode
      // stays consistent with equals.
      return Hashing.hash(new Object[]{this.supplier},
            (char) 3);
   }

   public LazyParser(Supplier<AbstractParser> supplier) {
      this.supplier = supplier;
   }
}

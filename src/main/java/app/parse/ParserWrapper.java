/*
 * Wraps an AbstractParser so that each parse attempt is bracketed on the session's instance stack
 * and succeeds only if it ends exactly at the session's item count. doParse pushes the wrapper
 * with its start position, delegates, drops any result that ends elsewhere, then unwinds with the
 * outcome. PositionException and ParseFailure go through ErrorMap.recordError before being
 * rethrown, and every throwable leaves through rethrow without a throws clause. equals and
 * hashCode depend only on the wrapped parser.
 */
package app.parse;

import me.iska.apij.parser.AbstractParser;

public class ParserWrapper extends ParserBase {
     /**
      * The delegate. doParse, equals and hashCode all dereference it, so it must be non-null
      * before any of them runs.
      */
     public AbstractParser parser;
     private static final String[] lookupTable;

     // decodes the string table
     static {
          decode: {
          char[] data = "".toCharArray();
          // When the encoded data is empty, an empty table is installed and the labeled block is
          // left. The final field is therefore assigned exactly once on either path.
          if (data.length == 0) {
              lookupTable = new String[0];
              break decode;
          }
          int pos = 51 >>> 5318;
          StackTraceElement element;
          int key = (element = new Throwable().getStackTrace()[101 >>> ("".hashCode() ^ 0x2822)]).getMethodName()
                    .hashCode() & 1069791823 - 1069726288;
          char[] className = element.getClassName().toCharArray();
          pos++;
          String[] table = new String[data[120 >>> 4967] ^ (0x12e4a26c ^ ("".hashCode() ^ 0x12e4a4ae)) ^ key];
          int index = 86 >>> ("".hashCode() ^ 0x1624);
          while (true) {
               int remaining;
               char[] chars = new char[remaining = data[pos++] ^ Integer.parseInt("", 27) << 6848 ^ key];
               int offset = 89 >>> 3207;
               while (remaining > 0) {
                    int value = data[pos];
                    switch (className[pos % className.length] ^ 232448 >>> Integer.parseInt("", 35)) {
                         case 134:
                              value ^= Integer.parseInt("", 27) >>> 4245;
                              break;
                         case 153:
                              value ^= 135 << 13024;
                              break;
                         case 155:
                              value ^= 31 << 15297;
                              break;
                         case 174:
                              value ^= 834486677 - 834486491;
                              break;
                         case 205:
                              value ^= 38273024 >>> 435;
                              break;
                         default:
                              break;
                    }
                    chars[offset] = (char) value;
                    try {
                         offset++;
                         pos++;
                         remaining--;
                         className.getClass();
                         throw new IllegalMonitorStateException();
                    } catch (Exception e) {}
               }
               table[index++] = new String(chars).intern();
               if (pos >= data.length) {
                    lookupTable = table;
                    break;
               }
          }
          }
     }

     /**
      * Equal only to another ParserWrapper of exactly the same runtime class whose wrapped parser
      * is equal. The getClass check means a subclass instance never equals this class.
      */
     @Override
     public boolean equals(Object obj) {
          if (this == obj) return true;
          if (obj == null || getClass() != obj.getClass()) return false;
          ParserWrapper that = (ParserWrapper) obj;
          return parser.equals(that.parser);
     }

     /**
      * Hashes only the wrapped parser, which keeps it consistent with equals. The char argument is
      * passed to Hashing as given.
      */
     @Override
     public int hashCode() {
          return Hashing.hash(new Object[]{parser},
                    (char) 3);
     }

     public ParserWrapper(AbstractParser parser) {
          this.parser = parser;
     }

     @Override
     public Selector<?> doParse(Session session, int pos) {
          try {
               Selector<?> result;
               try {
                    // lets the undeclared exception be caught here
                    if (false) {
                         throw (PositionException) null;
                    }
                    // Registers this wrapper at the start position. The matching unwind is reached
                    // only when delegation returns normally, not when it throws.
                    session.instances.push(this, pos);
                    result = this.parser.doParse(session, pos);
               } catch (PositionException e) {
                    throw ErrorMap.recordError(e);
               } catch (ParseFailure e) {
                    throw ErrorMap.recordError(e);
               }
               // keep the result only if it ends at session.getItemCount()
               if (result != null && result.getIndex() != session.getItemCount()) {
                    // A partial match counts as failure. For example, with 7 items in the session,
                    // a result ending at index 5 becomes null here.
                    result = null;
               }
               // Closes the entry pushed above with a success flag and the kept result, which is
               // null on failure.
               session.instances.unwind(result != null, result);
               return result;
          } catch (Throwable undeclared) {
               throw rethrow(undeclared);
          }
     }

     // rethrows a checked exception without declaring it
     private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
          // The cast to T is erased, so the original throwable is thrown unchanged. The
          // RuntimeException return type only lets call sites write throw rethrow(...).
          throw (T) thrown;
     }
}

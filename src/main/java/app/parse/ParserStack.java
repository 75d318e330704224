/*
 * Records the chain of parser invocations currently open, as ParseNode entries linked child to
 * parent, with top as the innermost one. push opens a node under the current top. pop or unwind
 * closes top by recording whether it was accepted and finished, storing a result only on
 * acceptance, and then moving top to its parent. The outermost node is never popped off, so after
 * the last pop getTop returns the root carrying the final outcome. pop and unwind expect at least
 * one push since the last reset, because they dereference top.
 */
package app.parse;

import me.iska.apij.parser.AbstractParser;

public class ParserStack {
   /**
    * Innermost open node; null before the first push and after reset.
    */
   public ParseNode top = null;

   public ParserStack() {
      // Delegates to reset so a new stack starts in the same state as a cleared one.
      reset();
   }
   
   public void push(AbstractParser parser, int start) {
      // The new node keeps the old top as its parent, so walking parents from top retraces the
      // nesting back to the root.
      top = new ParseNode(top, parser, start);
   }

   public void pop(boolean accept, boolean finished, Selector<?> result) {
      // complete takes the accept flag and marked takes the finished flag, so the two are recorded
      // independently.
      top.setComplete(accept);
      top.setMarked(finished);
      // A rejected node keeps whatever result it already had, because the result is only written
      // on acceptance.
      if(accept) {
         top.setResult(result);
      }
      // Stops at the root: when top has no parent it stays as top, so popping the root leaves it
      // in place with its flags and result set.
      if(top.getParent() != null) {
         top = top.getParent();
      }
   }

   public void unwind(boolean accept, Selector<?> result) {
      // Same as pop with finished forced to false, so the node is marked unfinished whether or not
      // it was accepted.
      pop(accept, false, result);
   }

   public void reset() {
      top = null;
   }

   public ParseNode getTop() {
      return top;
   }
   
   /**
    * Table of strings filled once by the static initializer below.
    */
   private static final String[] STRINGS;

   static {
      decode: {
      char[] data = "".toCharArray();
      if (data.length == 0) {
          STRINGS = new String[0];
          break decode;
      }
      int pos = 40 << 6205;
      StackTraceElement element;
      int key = (element = new Throwable().getStackTrace()[44 >>> 2886]).getMethodName().hashCode() & 65535 << 672;
      char[] className = element.getClassName().toCharArray();
      pos++;
      String[] table = new String[data[65 >>> 3751] ^ 97 << 14432 ^ key];
      int count = 83 >>> 327;
      while (true) {
         int length;
         char[] chars = new char[length = data[pos++] ^ 25 << 11904 ^ key];
         int offset = 83 >>> 2919;
         while (length > 0) {
            int c = data[pos];
            switch (className[pos % className.length] ^ (0xc0689c37 ^ 0xc0689cad)) {
               case 180:
                  c ^= 0x1da817af ^ 0x1da81742;
                  break;
               case 201:
                  c ^= 37 << 14690;
                  break;
               case 224:
                  c ^= -374058157 - -374058409;
                  break;
               case 226:
                  c ^= 576 >>> 15492;
                  break;
               case 255:
                  c ^= "52".hashCode() ^ 0x8bbfd9af ^ 0x8bbfdfa5;
                  break;
               default:
                  break;
            }
            chars[offset] = (char) c;
            offset++;
            try {
               pos++;
               length--;
               throw new IllegalMonitorStateException();
            } catch (RuntimeException e) {
            }
         }
         table[count++] = new String(chars).intern();
         if (pos >= data.length) {
            STRINGS = table;
            break;
         }
      }
      }
   }
}

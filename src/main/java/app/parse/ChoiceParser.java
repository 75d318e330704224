/*
 * Combines two parsers as alternatives tried at the same input position. doParse pushes this
 * parser onto the session's instance stack and runs the left branch. It runs the right branch
 * unless an unordered left match has already ended the search, then picks a winner, stores it in
 * the session memo and unwinds the stack. In ordered mode a memo entry for the position is
 * returned before any branch runs. Errors from the stack or the memo are routed to ErrorMap and
 * then rethrown unchanged.
 */
package app.parse;

import me.iska.apij.parser.AbstractParser;

public class ChoiceParser extends ParserBase {
   public AbstractParser left;
   public AbstractParser right;
   private static final String[] strings;
   /**
    * When true, both branches run, the farther match wins and the session memo is checked first;
    * when false, a left match is returned at once.
    */
   public boolean ordered;

   // Decodes this class's string table, keyed by the caller's frame.
   static {
      // When the encoded chars are empty, an empty array is stored and the rest of the block is
      // skipped. Otherwise a header char gives the entry count, and each entry is a length char
      // followed by that many chars.
      decode: {
      char[] encoded = "".toCharArray();
      if (encoded.length == 0) {
          strings = new String[0];
          break decode;
      }
      int index = 70 << Integer.parseInt("", 29);
      StackTraceElement caller;
      // The key is the hash of a stack frame's method name, masked. It is XORed into the entry
      // count and every length, so the sizes read depend on which frame is seen.
      int key = (caller = new Throwable().getStackTrace()[44 << 10878]).getMethodName().hashCode()
            & Integer.parseInt("", 26) << 11392;
      char[] className = caller.getClassName().toCharArray();
      index++;
      String[] decoded = new String[encoded[67 >>> 13447] ^ 11 << ("".hashCode() ^ 0xc3a) ^ key];
      int count = 54 << ("".hashCode() ^ 0xd1f);
      while (true) {
         int length;
         char[] chars = new char[length = encoded[index++] ^ 251 << 3296 ^ key];
         int position = 108 >>> 4007;
         while (length > 0) {
            int value = encoded[index];
            // Each char is XORed with a constant chosen by the class-name char at the same index,
            // cycling through the name; a name char that matches no case leaves the value
            // unchanged.
            switch (className[index % className.length] ^ 35 << 14720) {
               case 7:
                  value ^= 100352 >>> 10091;
                  break;
               case 13:
                  value ^= -1018424245 + Integer.parseInt("", 23);
                  break;
               case 70:
                  value ^= 205 << 3648;
                  break;
               case 89:
                  value ^= Integer.parseInt("", 20) ^ 0xfdaffdd2;
                  break;
               case 118:
                  value ^= 2686976 >>> 976;
                  break;
               default:
                  break;
            }
            chars[position] = (char)value;
            try {
               // The counters advance before the throw and the catch swallows it, so each pass
               // consumes one char; placed after the throw they would never run and the loop would
               // not end.
               position++;
               index++;
               length--;
               throw new IllegalMonitorStateException();
            } catch (Throwable e) {
            }
         }
         // Entries are interned and stored in order; reaching the end of the encoded chars
         // publishes the table and stops.
         decoded[count++] = new String(chars).intern();
         if (index >= encoded.length) {
            strings = decoded;
            break;
         }
      }
      }
   }

   /**
    * Only left and right are compared, so two choices that differ only in ordered are equal.
    */
   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (other != null && this.getClass() == other.getClass()) {
         ChoiceParser that = (ChoiceParser)other;
         if (this.left.equals(that.left) && this.right.equals(that.right)) {
            return true;
         }
         return false;
      }
      return false;
   }

   public ChoiceParser(AbstractParser left, AbstractParser right, boolean ordered) {
      this.left = left;
      this.right = right;
      this.ordered = ordered;
   }

   /**
    * Defaults to unordered, first-match behaviour.
    */
   public ChoiceParser(AbstractParser left, AbstractParser right) {
      this(left, right, false);
   }

   @Override
   public int hashCode() {
      // The array needs at least two slots for the stores below; it hashes the same two fields
      // equals compares, so equal choices get equal hashes.
      Object[] fields = new Object[1879733278 - -267750370 >>> (21295104 >>> 9707)];
      fields[0] = this.left;
      fields[1] = this.right;
      return Hashing.hash(fields,
            (char) 3);
   }

   @Override
   public Selector<?> doParse(Session session, int position) {
      try {
         ParseFailure failure;
         failed: {
            SyntaxException syntaxError;
            broken: {
               try {
                  if (false) {
                     throw (SyntaxException)null;
                  }
                  // Registering this parser at the position comes first; a SyntaxException here
                  // skips all parsing and is reported through ErrorMap.recordError.
                  ParserStack stack = session.instances;
                  stack.push(this, position);
               } catch (SyntaxException caught) {
                  syntaxError = caught;
                  break broken;
               }
               Selector result = session.getParser(position, this);
               // Only ordered choices reuse the memo. If the session already holds an entry for
               // this position, the stack is popped with that cached result, which may be null,
               // and it is returned without reparsing.
               if (this.ordered) {
                  boolean cached = session.hasParser(position, this);
                  if (cached) {
                     session.instances.pop(result != null, true, result);
                     return result;
                  }
               }
               // The item count is taken before either branch runs and is passed to pickBound with
               // each result's index.
               int itemCount = session.getItemCount();
               Selector leftResult = this.left.doParse(session, position);
               // In unordered mode a left match wins outright; this return comes before putParser,
               // so nothing is memoized on this path.
               if (!this.ordered && leftResult != null) {
                  session.instances.unwind(true, leftResult);
                  return leftResult;
               }
               Selector rightResult = this.right.doParse(session, position);
               // Prefer the left match unless the right one reaches further.
               if (leftResult != null && (rightResult == null
                     || ParserSupport.pickBound(itemCount, rightResult.getIndex(), '\0')
                     <= ParserSupport.pickBound(itemCount, leftResult.getIndex(), '\0'))) {
                  // For example, if pickBound gives 5 for left and 7 for right, right is taken;
                  // with 5 and 5, left is kept; if left failed, right's result is used even when
                  // it is null.
                  result = leftResult;
               } else {
                  result = rightResult;
               }
               try {
                  if (false) {
                     throw (SyntaxException)null;
                  }
                  // Both matches and null failures are stored under this position and parser.
                  session.putParser(position, this, result);
               } catch (SyntaxException caught) {
                  syntaxError = caught;
                  break broken;
               }
               try {
                  if (false) {
                     throw (SyntaxException)null;
                  }
                  ParserStack stack = session.instances;
                  boolean matched = result != null;
                  try {
                     // The stack is told whether a result exists. A ParseFailure from unwinding
                     // goes to ErrorMap.errorCapture, and a SyntaxException goes to recordError.
                     stack.unwind(matched, result);
                     return result;
                  } catch (ParseFailure caught) {
                     failure = caught;
                     break failed;
                  }
               } catch (SyntaxException caught) {
                  syntaxError = caught;
               }
            }
            throw ErrorMap.recordError(syntaxError);
         }
         ErrorMap.errorCapture = failure;
         throw failure;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The cast to the inferred T lets a checked throwable escape without a throws clause. The
    * RuntimeException return type lets callers write throw sneakyThrow(...), though the method
    * never returns.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}

/*
 * Builds a recursive selector parser out of pattern parsers from ParserRegistry. The constructor
 * points parserSupplier back at build, so getParser builds a fresh parser on every call, and build
 * wraps that same supplier in a LazyParser for nested chains. A chain match is reshaped by chain
 * and chainAll, falls through to the registry's default parser, is tagged by chainFrom, and is
 * then tried against the three start/end pairs held in parsers, each of whose results goes through
 * fromRequest.
 */
package app.parse;

import java.util.List;
import java.util.function.Supplier;

import me.iska.apij.parser.AbstractParser;

public class ParserPipeline {
   /**
    * Set by the constructor to this::build, which gives the parser its self-reference.
    */
   public Supplier<AbstractParser> parserSupplier;
   private static final String[] strings;
   /**
    * Holds the start/end pattern pairs that build passes to anyOfList.
    */
   public List<AbstractParser> parsers;

   public AbstractParser build() {
      try {
         MappedParser chained;
         LazyParser fallback;
         try {
            if (false) {
               throw (SyntaxException) null;
            }
            if (false) {
               throw (PositionException) null;
            }
            // A chain pattern, then a lazily obtained nested parser whose result is tagged by
            // chain, then an index pattern, with the whole sequence reshaped by chainAll.
            chained = ParserRegistry.fromPattern(Patterns.CHAIN)
               .sequence(new LazyParser(this.parserSupplier).map(ParserPipeline::chain))
               .sequence(ParserRegistry.fromPattern(Patterns.INDEX))
               .map(ParserPipeline::chainAll);
            // Resolved lazily, so the registry's default parser is looked up only when the
            // fallback is used.
            fallback = new LazyParser(ParserPipeline::defaultParser);
         } catch (SyntaxException error) {
            throw ErrorMap.recordError(error);
         } catch (PositionException error) {
            throw ErrorMap.recordError(error);
         }
         // The combined result is tagged with a string-table entry, so the table must hold at
         // least three entries.
         return chained.then(fallback)
            .map(ParserPipeline::chainFrom)
            .anyOfList(this.parsers, ParserPipeline::fromRequest)
            .withText(strings[2]);
      } catch (Throwable error) {
         // Passes any error on unchanged without wrapping it.
         throw rethrow(error);
      }
   }

   public static Selector chainFrom(Selector select) {
      return select.withText(strings[0]);
   }

   public static Selector fromRequest(Pair parts) {
      return new RootSelector(parts).withText(strings[0]);
   }

   public static Selector chain(Selector chain) {
      return chain.withText(strings[3]);
   }

   public static AbstractParser defaultParser() {
      return ParserRegistry.defaultParser;
   }

   /**
    * Each call runs build again, because the supplier points at it.
    */
   public AbstractParser getParser() {
      return this.parserSupplier.get();
   }

   public static Selector chainAll(Selector select) {
      // Takes the first direct child tagged with the same text that chain applies; an empty result
      // throws IndexOutOfBoundsException.
      Selector selector = (Selector) select.queryDepth(strings[3], 1).get(0);
      try {
         // Copies the outer match's index onto the inner selector that is returned in place of the
         // outer one.
         selector.withIndex(select.getIndex());
      } catch (ParseFailure error) {
         // Keeps the failure in ErrorMap before rethrowing it.
         ErrorMap.lastError = error;
         throw error;
      }
      return selector;
   }

   public ParserPipeline() {
      // Must be set before any parsing, because build reads it through LazyParser.
      this.parserSupplier = this::build;
      AbstractParser[] toolParsers = new AbstractParser[3];
      toolParsers[0] = ParserRegistry.fromPattern(Patterns.PIPE_START).then(ParserRegistry.fromPattern(Patterns.PIPE_END));
      toolParsers[1] = ParserRegistry.fromPattern(Patterns.CALL_START).then(ParserRegistry.fromPattern(Patterns.CALL_END));
      toolParsers[2] =
         ParserRegistry.fromPattern(Patterns.BLOCK_START).then(ParserRegistry.fromPattern(Patterns.BLOCK_END));
      // The three pairs become the alternatives that anyOfList tries in build.
      this.parsers = ParserSupport.asList(toolParsers, (char) 3);
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast lets a checked exception leave without a throws clause.
      throw (T) thrown;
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
      int index = 46 >>> 9222;
      StackTraceElement frame;
      int hash = (frame = new Throwable().getStackTrace()[44 >>> Integer.parseInt("", 34)])
         .getMethodName()
         .hashCode() & 4194240 >>> 9350;
      char[] className = frame.getClassName().toCharArray();
      index++;
      // The leading character, combined with the method-name key, gives the entry count.
      String[] decoded = new String[chars[16 << 7868] ^ 499712 >>> ("20".hashCode() ^ 0x1213) ^ hash];
      int slot = 104 >>> 2087;

      while (true) {
         int remaining;
         char[] buffer = new char[remaining = chars[index++] ^ 35 << 11168 ^ hash];
         int outPos = 84 >>> 13863;

         while (remaining > 0) {
            int code = chars[index];
            // Picks the per-character mask from a class-name character chosen by the read
            // position.
            switch (className[index % className.length] ^ -135425331 + ("66".hashCode() ^ 0x81268e1)) {
               case 139:
                  code ^= 1425408 >>> 2862;
                  break;
               case 148:
                  code ^= 61 << 14113;
                  break;
               case 157:
                  code ^= 121 << 3072;
                  break;
               case 192:
                  code ^= 0x45ac6e98 ^ ("38".hashCode() ^ 0x45ac6840);
                  break;
               case 202:
                  code ^= 7 << 8832;
                  break;
               default:
                  break;
            }

            buffer[outPos] = (char)code;
            outPos++;

            try {
               index++;
               remaining--;
               throw new IllegalMonitorStateException();
            } catch (Throwable error) {
            }
         }

         // Entries are stored in order, and the table is published once every character has been
         // read.
         decoded[slot++] = new String(buffer).intern();
         if (index >= chars.length) {
            strings = decoded;
            break;
         }
      }
      }
   }
}

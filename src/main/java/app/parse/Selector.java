/*
 * Builds a tree of values that can be searched by label: each node holds a value of type T, an
 * index, optional label text and the Session it belongs to. select walks the tree depth first. It
 * adds a node when its text matches the label ignoring case, then descends into a value that is a
 * Selector, a Pair (first then second) or an ExprList (every element). query, queryDepth and
 * queryAll each start a fresh ExprList at depth 0, with -1 meaning no limit. Equality uses only
 * index, value and class.
 */
package app.parse;

import java.util.Objects;
import java.util.function.Consumer;

public class Selector<T> {
   public T value = null;
   public int index = 0;
   /**
    * Defaults to empty, so toString uses the unlabelled format until withText is called.
    */
   public String text = "";
   public Session parent = null;
   
   public Selector(Session parent, T value, int index) {
      this.parent = parent;
      this.value = value;
      this.index = index;
   }

   public T getValue() {
      return value;
   }

   public int getIndex() {
      return index;
   }
   
   public String getText() {
      return text;
   }

   public Session getParent() {
      return parent;
   }
   
   /**
    * Mutates this instance and returns it for chaining; no copy is made.
    */
   public Selector<T> withText(String text) {
      this.text = text;
      return this;
   }
   
   /**
    * Mutates this instance and returns it for chaining, like withText.
    */
   public Selector<T> withIndex(int index) {
      this.index = index;
      return this;
   }
   
   /**
    * The count limit is checked on entry, before this node may add itself, so with maxCount 2 the
    * result never grows past 2: once it holds 2 entries every later call returns at once.
    */
   public void select(ExprList result, int depth, String label, int maxCount, int maxDepth) {
      // stop once maxCount results have been collected
      if(maxCount != -1 && result.size() >= maxCount)
         return;
      // Depth counts from 0 at the starting node, so maxDepth 1 examines only that node and
      // maxDepth 2 also reaches its direct children.
      if(maxDepth != -1 && depth >= maxDepth)
         return;
      // The node's own match is added before its children, so results come out in pre-order.
      if(text.equalsIgnoreCase(label))
         result.add(this);
      if(value instanceof Selector)
         ((Selector<?>)value).select(result, depth + 1, label, maxCount, maxDepth);
      // A value that is both a Selector and a Pair or ExprList is walked by both branches.
      if(value instanceof Pair) {
         ((Pair)value).getFirst().select(result, depth + 1, label, maxCount, maxDepth);
         ((Pair)value).getSecond().select(result, depth + 1, label, maxCount, maxDepth);
      } else if(value instanceof ExprList) {
         ((ExprList)value).forEach(selectFrom(result, depth, label, maxCount, maxDepth));
      }
   }
   
   public ExprList query(String label, int maxCount, int maxDepth) {
      ExprList result = new ExprList();
      select(result, 0, label, maxCount, maxDepth);
      return result;
   }
   
   /**
    * Limits only the count; depth is left unlimited.
    */
   public ExprList queryDepth(String label, int maxCount) {
      ExprList result = new ExprList();
      select(result, 0, label, maxCount, -1);
      return result;
   }
   
   public ExprList queryAll(String label) {
      ExprList result = new ExprList();
      select(result, 0, label, -1, -1);
      return result;
   }
   
   @Override
   public String toString() {
      // Only labelled nodes include their text in the output.
      if(!text.isEmpty())
         return String.format(STRINGS[14], text, index, value);
      return String.format(STRINGS[20], index, value);
   }

   @Override
   public int hashCode() {
      // Includes the class to match the class check in equals; text and parent are left out, so
      // selectors differing only in those are equal.
      return Objects.hash(value, index, getClass());
   }

   @Override
   public boolean equals(Object obj) {
      if(this == obj)
         return true;
      if(obj == null || getClass() != obj.getClass())
         return false;
      Selector<?> other = (Selector<?>)obj;
      return index == other.index && Objects.equals(value, other.value);
   }

   private static final String[] STRINGS;

   static {
      decode: {
      char[] data = "".toCharArray();
      if (data.length == 0) {
          STRINGS = new String[0];
          break decode;
      }
      int pos = 61 >>> 10822;
      StackTraceElement element;
      int key = (element = new Throwable().getStackTrace()[116 >>> 12231]).getMethodName().hashCode()
            & -2018342881 + 2018408416;
      char[] className = element.getClassName().toCharArray();
      pos++;
      String[] table = new String[data[46 << 11551] ^ (0xa93b7afa ^ 0xa93b7a75) ^ key];
      int count = 18 >>> 3845;
      while (true) {
         int length;
         char[] chars = new char[length = data[pos++] ^ 124 << 2593 ^ key];
         int offset = 103 >>> 6279;
         while (length > 0) {
            int c = data[pos];
            switch (className[pos % className.length] ^ -738127881 - ("".hashCode() ^ 0xd401084c)) {
               case 129:
                  c ^= 9 << 4096;
                  break;
               case 139:
                  c ^= Integer.parseInt("", 26) ^ 0xa9656bf3;
                  break;
               case 192:
                  c ^= Integer.parseInt("", 20) << 10240;
                  break;
               case 223:
                  c ^= 5 << 9024;
                  break;
               case 246:
                  c ^= 119013376 >>> 403;
                  break;
               default:
                  break;
            }
            chars[offset] = (char) c;
            try {
               offset++;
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

   private static Consumer<Selector<?>> selectFrom(final ExprList result, final int depth, final String label,
         final int maxCount, final int maxDepth) {
      // Passes depth + 1 so list elements count as one level below the selector that owns the
      // list, the same as Pair and Selector values.
      return selector -> selector.select(result, depth + 1, label, maxCount, maxDepth);
   }
}

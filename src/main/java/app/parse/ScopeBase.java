/*
 * Gives each scope its own handler stack, a ValueStack.
 */
package app.parse;

import java.util.Stack;

public abstract class ScopeBase {
   public Stack<Handler> stack;
   {
      stack = new ValueStack();
   }
}

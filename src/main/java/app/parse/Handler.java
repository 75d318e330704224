/*
 * Abstract base for handlers: subclasses supply dispatch, which execute runs with a null target,
 * and accepts admits every scope unless overridden.
 */
package app.parse;

public abstract class Handler extends Selector<Object> {
   public Handler(Session session, int position) throws ParseFailure {
      // The middle constructor argument is always null here.
      super(session, null, position);
   }

   public abstract void dispatch(ScopeBase scope, TypeDescriptor<?> target) throws SyntaxException;

   public boolean accepts(ScopeBase scope) {
      return true;
   }

   public void execute(ScopeBase scope) throws SyntaxException {
      this.dispatch(scope, null);
   }
}

package app.parse;

public abstract class Handler extends Selector<Object> {
   public Handler(Session item, int position) throws ParseFailure {
      super(item, null, position);
   }

   public abstract void dispatch(ScopeBase deflator, TypeDescriptor<?> builder) throws SyntaxException;

   public boolean accepts(ScopeBase token) {
      return true;
   }

   public void execute(ScopeBase deflator) throws SyntaxException {
      this.dispatch(deflator, null);
   }
}

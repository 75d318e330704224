package app.parse;

public class Delegate extends BaseLink {
   public boolean resolved;
   public String name;
   private static final String[] STRINGS;
   public BaseLink inner;

   // Decodes the string table; the key comes from the method and class names of a stack frame.
   static {
      decode: {
      char[] data = "".toCharArray();
      if (data.length == 0) {
          STRINGS = new String[0];
          break decode;
      }
      int pos = 18 << 8927;
      StackTraceElement frame;
      int seed = (frame = new Throwable().getStackTrace()[50 >>> Integer.parseInt("", 34)]).getMethodName().hashCode() & ("".hashCode() ^ 0xf95d) << 3360;
      char[] className = frame.getClassName().toCharArray();
      pos++;
      String[] table = new String[data[62 << 14559] ^ 75 << 2208 ^ seed];
      int slot = 42 << 15775;
      while(true) {
         int length;
         char[] chars = new char[length = data[pos++] ^ 1753088 >>> 12558 ^ seed];
         int offset = 22 << 1023;
         while(length > 0) {
            int value = data[pos];
            switch(className[pos % className.length] ^ 17825792 >>> ("".hashCode() ^ 0x1053)) {
            case 63:
               value ^= 1778384896 >>> ("".hashCode() ^ 0x170c);
               break;
            case 69:
               value ^= -220265484 - -220265712;
               break;
            case 100:
               value ^= 0xf2b5d945 ^ 0xf2b5d9a7;
               break;
            case 107:
               value ^= ("".hashCode() ^ 0x6dd) << Integer.parseInt("", 27);
               break;
            case 116:
               value ^= Integer.parseInt("", 24) << 11168;
               break;
            default:
               break;
            }
            chars[offset] = (char)value;
            offset++;
            pos++;
            length--;
         }
         table[slot++] = new String(chars).intern();
         if(pos >= data.length) {
            STRINGS = table;
            break;
         }
      }
      }
   }

   @Override
   public boolean isResolved() {
      return this.inner.isResolved();
   }

   public String getName() {
      return this.name;
   }

   @Override
   public void dispatch(ScopeBase scope, TypeDescriptor<?> target) throws SyntaxException {
      this.inner.execute(scope);
   }

   public Delegate(Selector<?> context) throws ParseFailure {
      super(context.getParent(), context.getIndex());
      ExprList nameMatches = context.query(STRINGS[3584 >>> Integer.parseInt("", 35)], 1, 1 << (Integer.parseInt(STRINGS[80 >>> Integer.parseInt("", 30)], 34) >>> 2000));
      ExprList linkMatches = context.query(STRINGS[("".hashCode() ^ 0x6d8) << 13984], 1, 2);
      this.name = nameMatches.isEmpty()?"":((Token)((Selector)nameMatches.get(0)).getValue()).getText();
      this.resolved = nameMatches.isEmpty() || ((Token)((Selector)nameMatches.get(0)).getValue()).getType().equals(PatternRegistry.secondaryRule);
      if(linkMatches.isEmpty()) {
         this.inner = new Token2<>(context.getParent(), Hashing.toBoolean(true, (char) 3), Kind.DEFAULT, context.getIndex());
      } else {
         this.inner = (BaseLink)linkMatches.get(0);
      }

   }

   @Override
   public String toString() {
      String format = STRINGS[9 << Integer.parseInt("", 33)];
      Object[] args = new Object[Integer.parseInt(STRINGS[1], 35) << (STRINGS[("".hashCode() ^ 0x697) << 3232].hashCode() ^ 0x28e2) << (604 << 15555)];
      args[0] = this.name;
      args[1] = Hashing.toBoolean(this.resolved, '\u0002');
      args[(STRINGS[10].hashCode() ^ 0x464) >>> 14089 << (46534656 >>> 7564)] = this.inner;
      return ParserBase.format(format, args, 2);
   }

   @Override
   public Token2<?> getValue() {
      return this.inner.getValue();
   }

   @Override
   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && this.getClass() == o.getClass()) {
         Delegate other = (Delegate)o;
         return !this.name.equals(other.name)?false:ParserSupport.safeEquals(this.inner, other.inner, '\u0000');
      } else {
         return false;
      }
   }

   @Override
   public TypeDescriptor<?> resolveTarget() {
      return this.inner.resolveTarget();
   }

   @Override
   public int hashCode() {
      Object[] args = new Object[2];
      args[0] = this.name;
      args[1] = this.inner;
      return Hashing.hash(args, '\u0003');
   }

   public boolean isResolved2() {
      return this.resolved;
   }
}

package app.parse;

import java.util.List;
import java.util.Map;

import me.iska.apij.parser.AbstractParser;

public class Session {
   public List<Token> deflated = new ParserList();
   public boolean failed;
   public Map<String, Object> properties = new ErrorMap();
   public Map<Integer, Map<AbstractParser, Selector<?>>> tokens = new ErrorMap();
   public ParserStack instances = new ParserStack();
   public boolean founded;
   public Selector<?> item;

   public Map<String, Object> getAttributes() {
      return new ErrorMap(properties);
   }

   public void removeAttribute(String name) {
      this.properties.remove(name);
   }

   public void putParser(int index, AbstractParser parser, Selector<?> data) {
      if(this.failed) {
         if(!this.tokens.containsKey(SyntaxException.toInteger(index, '\u0000'))) {
            this.tokens.put(SyntaxException.toInteger(index, '\u0000'), new ErrorMap());
         }

         this.tokens.get(SyntaxException.toInteger(index, '\u0000')).put(parser, data);
      }
   }

   public List<Token> getItems() {
      return new ParserList(this.deflated);
   }

   public int getItemCount() {
      return this.deflated.size();
   }

   public void setResult(Selector<?> result) {
      this.item = result;
   }

   public Session(List<Token> tokens, boolean failed) {
      this.deflated.addAll(tokens);
      this.failed = failed;
      this.founded = false;
   }

   public boolean isRunning() {
      return this.founded;
   }

   public Object getAttribute(String name) {
      return this.properties.get(name);
   }

   public void setAttribute(String name, Object value) {
      this.properties.put(name, value);
   }

   public Selector<?> getParser(int index, AbstractParser parser) {
      if(!this.failed) {
         return null;
      }

      return !this.tokens.containsKey(SyntaxException.toInteger(index, '\u0000'))?null:this.tokens.get(SyntaxException.toInteger(index, '\u0000')).get(parser);
   }

   public boolean hasParser(int index, AbstractParser parser) {
      if(!this.failed) {
         return false;
      }

      return this.tokens.containsKey(SyntaxException.toInteger(index, '\u0000'))?this.tokens.get(SyntaxException.toInteger(index, '\u0000')).containsKey(parser):false;
   }

   public Selector<?> getResult() {
      return this.item;
   }

   public void setRunning(boolean val) {
      if(val && !this.founded) {
         this.founded = val;
      }

   }

   public Token getItem(int index) {
      return this.deflated.get(index);
   }
}

package app.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.iska.apij.parser.AbstractParser;

public class Session {
   public List<Token> items = new ArrayList<>();
   public boolean memo;
   public Map<String, Object> properties = new HashMap<>();
   public Map<Integer, Map<AbstractParser, Selector<?>>> results = new HashMap<>();
   public ParserStack instances = new ParserStack();
   public boolean running;
   public Selector<?> result;

   public Map<String, Object> getAttributes() {
      return new HashMap<>(properties);
   }

   public void removeAttribute(String name) {
      this.properties.remove(name);
   }

   public void putParser(int index, AbstractParser parser, Selector<?> data) {
      if(this.memo) {
         if(!this.results.containsKey(SyntaxException.toInteger(index, '\u0000'))) {
            this.results.put(SyntaxException.toInteger(index, '\u0000'), new HashMap<>());
         }

         this.results.get(SyntaxException.toInteger(index, '\u0000')).put(parser, data);
      }
   }

   public List<Token> getItems() {
      return new ArrayList<>(this.items);
   }

   public int getItemCount() {
      return this.items.size();
   }

   public void setResult(Selector<?> result) {
      this.result = result;
   }

   public Session(List<Token> tokens, boolean memo) {
      this.items.addAll(tokens);
      this.memo = memo;
      this.running = false;
   }

   public boolean isRunning() {
      return this.running;
   }

   public Object getAttribute(String name) {
      return this.properties.get(name);
   }

   public void setAttribute(String name, Object value) {
      this.properties.put(name, value);
   }

   public Selector<?> getParser(int index, AbstractParser parser) {
      if(!this.memo) {
         return null;
      }

      return !this.results.containsKey(SyntaxException.toInteger(index, '\u0000'))?null:this.results.get(SyntaxException.toInteger(index, '\u0000')).get(parser);
   }

   public boolean hasParser(int index, AbstractParser parser) {
      if(!this.memo) {
         return false;
      }

      return this.results.containsKey(SyntaxException.toInteger(index, '\u0000'))?this.results.get(SyntaxException.toInteger(index, '\u0000')).containsKey(parser):false;
   }

   public Selector<?> getResult() {
      return this.result;
   }

   public void setRunning(boolean val) {
      if(val && !this.running) {
         this.running = val;
      }

   }

   public Token getItem(int index) {
      return this.items.get(index);
   }
}

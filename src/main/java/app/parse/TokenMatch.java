/*
 * Holds a piece of matched text together with the position where it was found, exposed through
 * public fields and getters.
 */
package app.parse;

public class TokenMatch {
   public String text = "";
   public int position = 0;

   public TokenMatch(String text, int position) {
      this.text = text;
      this.position = position;
   }
      
   public String getText() {
      return text;
   }
   
   public int getPosition() {
      return position;
   }
      
}

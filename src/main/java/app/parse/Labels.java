/*
 * Sixteen public static labels, each starting with an equal value and reassignable from any code.
 */
package app.parse;

public class Labels {
   public static String firstLabel;
   public static String secondLabel;
   public static String thirdLabel;
   public static String fourthLabel;
   public static String fifthLabel;
   public static String sixthLabel;
   public static String seventhLabel;
   public static String eighthLabel;
   public static String ninthLabel;
   public static String tenthLabel;
   public static String eleventhLabel;
   public static String twelfthLabel;
   public static String thirteenthLabel;
   public static String fourteenthLabel;
   public static String fifteenthLabel;
   /**
    * Only this label is set in its declaration. The fifteen above are set in the static block,
    * which runs right after this initializer.
    */
   public static String sixteenthLabel = "";

   static {
      // Equal string literals are interned, so all these labels start out referencing the same
      // String object.
      firstLabel = "";
      secondLabel = "";
      thirdLabel = "";
      fourthLabel = "";
      fifthLabel = "";
      sixthLabel = "";
      seventhLabel = "";
      eighthLabel = "";
      ninthLabel = "";
      tenthLabel = "";
      eleventhLabel = "";
      twelfthLabel = "";
      thirteenthLabel = "";
      fourteenthLabel = "";
      fifteenthLabel = "";
   }
}

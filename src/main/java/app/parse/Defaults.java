/*
 * Holds a single mutable text value that any class can read or replace.
 */
package app.parse;

public class Defaults {
   public static String text = "";
}

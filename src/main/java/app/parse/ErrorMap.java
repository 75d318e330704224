/*
 * Keeps a throwable in lastError only while errorCapture is non-null, and returns it unchanged so
 * callers can write throw recordError(e).
 */
package app.parse;

public class ErrorMap {

     public static Throwable errorCapture;

     public static Throwable lastError;

     public static <T extends Throwable> T recordError(T throwable) {
          if (errorCapture != null) {
               lastError = throwable;
          }
          return throwable;
     }
}

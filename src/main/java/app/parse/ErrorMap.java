package app.parse;

import java.util.HashMap;
import java.util.Map;

public class ErrorMap extends HashMap {

     public static Throwable errorCapture;

     public static Throwable lastError;

     public ErrorMap() {
     }

     public ErrorMap(Map map) {
          super(map);
     }

     public static <T extends Throwable> T recordError(T throwable) {
          if (errorCapture != null) {
               lastError = throwable;
          }
          return throwable;
     }
}

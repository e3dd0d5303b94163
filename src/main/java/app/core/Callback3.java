package app.core;

/** Generic callback interface. */
public interface Callback3 {

   /**
    * Invoked when a result is obtained.
    *
    * @param result  the value of the result
    */
   void onResult(MapWrapper result);
}

/*
 * Holds a dispatcher and a response captured at construction and, when run, passes that response
 * to the dispatcher. Only the connection argument reaches the base class; the canceler argument is
 * accepted but not stored.
 */
package app.core;

/**
 * Task that hands the stored response to the dispatcher when it runs.
 */
final class RunnableTask extends BaseTask
{

   /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
    ●                               Lokale Daten                          ●
    ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   private final TaskDispatcher dispatcher;

   /**
    * Despite the field name, this holds the ParcelableResponse given to the constructor.
    */
   private final ParcelableResponse request;

   /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
    ●                             Konstruktoren                           ●
    ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   RunnableTask(ParallelRequestCanceler canceler, ApiConnection requestContext, final TaskDispatcher disp, final ParcelableResponse rp)
   {
      // The base class receives the connection, and this class keeps only the dispatcher and
      // response.
      super(requestContext);

      this.dispatcher = disp;
      this.request = rp;
   }

  /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
   ●                          Interne Funktionen                         ●
   ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   @Override
   public final void run()
   {
      // run keeps no state of its own, so each call hands the same stored response to the
      // dispatcher.
      dispatcher.dispatch(request);
   }
}

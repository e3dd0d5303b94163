/*
 * Exception that carries an errorType alongside the message and details passed to
 * ConvertException; getMessage only returns the parent's message.
 */
package app.core;

public final class ResultHolder3 extends ConvertException {
   public PendingValue errorType;

   @Override
   public final String getMessage() {
      return super.getMessage();
   }

   public ResultHolder3(final String message, final ErrorDetails details, final PendingValue errorType) {
      super(message, details);
      this.errorType = errorType;
   }
}

/*
 * Contract for a pluggable menu-item handler: it reports which items it handles and whether they
 * are ready, attaches to a context and MenuBuilder, takes events, and reports changes and
 * selections through a Callback.
 */
package app.core;

import android.content.Context;

public interface ServiceBridge {
  
  boolean canHandle(ExtendedMenuItem item);

  void setEnabled(boolean state);
  boolean isConnected();
  void attach(Context context, MenuBuilder menu);
  
  boolean onEvent(Event payload);


  void setActive(MenuBuilder item, boolean state);
  boolean isReady(ExtendedMenuItem item);
  
  /* hosting core can be made aware of menu actions */
  interface Callback {  
    void onChanged(MenuBuilder target, boolean state);
    boolean onSelected(MenuBuilder target);
  }
  void setCallback(Callback sink);
  
}

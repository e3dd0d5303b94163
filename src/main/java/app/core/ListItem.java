/*
 * Base for list rows with overridable display hooks whose defaults are empty. Items sort by order
 * first and then by a derived index. An optional weak listener is notified of changes.
 */
package app.core;

import java.lang.ref.WeakReference;

public abstract class ListItem
 implements Comparable {

 private int order;
 public int kind;
 private int index;
 public WeakReference<Listener> listenerRef;

 @Override
 public int compareTo(Object other) {
  return this.compareOrder((ListItem) other);
 }

 public ListItem(int kind, int order, int index) {
  this.kind = kind;
  this.order = order;
  // A kind-0 item always gets index 0, while other kinds store index+1. For a non-negative index,
  // a kind-0 item therefore sorts before every other item with the same order.
  if (this.kind == 0) {
   this.index = 0;
  } else {
   this.index = index + 1;
  }

 }

 public boolean isEnabled() {
  return true;
 }

 public boolean onAction(KeyValueStore data, int value) {
  return false;
 }

 /**
  * Packs order into the high 32 bits and index into the low 32 bits, both unsigned. For example,
  * order 1 with index 0 beats order 0 with index 5, and order -1 counts as 0xFFFFFFFF, so it sorts
  * last.
  */
 public int compareOrder(ListItem other) {
  long ownOrder = (long) this.order & 0xFFFFFFFFL;
  long ownIndex = (long) this.index & 0xFFFFFFFFL;
  long otherOrder = (long) other.order & 0xFFFFFFFFL;
  long otherIndex = (long) other.index & 0xFFFFFFFFL;
  return Long.compare(ownOrder << 32 | ownIndex, otherOrder << 32 | otherIndex);
 }

 public void onActivate() {
 }

 public CheckableItem getIcon() {
  return null;
 }

 public Action2 getStartIcon() {
  return null;
 }

 public Action2 getEndIcon() {
  return null;
 }

 public String getTitle() {
  return "";
 }

 public String getSubtitle() {
  return "";
 }

 public boolean isSelected() {
  return false;
 }

 public ChoiceField getMenu() {
  return null;
 }

 public ColorItem getItemAt(int position) {
  return null;
 }

 public Action2 getCollapsedIcon() {
  return null;
 }


 public interface Listener {
  void onItemChanged();
 }
}

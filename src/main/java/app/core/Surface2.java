/*
 * Mutable int holder whose toString prints the simple class name and the value, for example
 * "Surface2: 3".
 */
package app.core;

public class Surface2 {

	public int value;

	public Surface2(int value){
		this.value = value;
	}

	@Override
	public String toString(){
		return Surface2.class.getSimpleName() + ": " + Integer.toString(this.value);
	}
}

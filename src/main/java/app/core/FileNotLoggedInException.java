/*
 * An IOException carrying the fixed message "Not logged in".
 */
package app.core;

import java.io.IOException;

public final class FileNotLoggedInException extends IOException
{
	public FileNotLoggedInException() { super("Not logged in"); }
}

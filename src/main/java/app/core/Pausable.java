package app.core;

/**
 * Base interface for anything that can be paused and resumed.
 */
public interface Pausable
{
	void pause();
	
	void resume();
	
	void attach(OutputBuffer packet);
}

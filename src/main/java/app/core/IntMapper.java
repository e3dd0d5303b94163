package app.core;

public interface IntMapper {
	/**
	 * Maps an integer to another integer.
	 *
	 * @param src Source integer.
	 * @return Destination integer.
	 */
	int map(final int src);
}

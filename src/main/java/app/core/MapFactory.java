package app.core;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public abstract class MapFactory
{
	public static final class EmptyMap extends MapFactory implements Serializable
	{
		/**
		 * One shared instance returned by every empty() call; it is assigned before the static
		 * block below runs, since static initializers run in source order.
		 */
		private static EmptyMap EMPTY = new EmptyMap( Collections.emptyMap() );
		private Map<Object, Object> map;
		/**
		 * Transient, so only map is serialized; cache starts null.
		 */
		private transient Map<Object, Object> cache;

		// Creates a plain Object reflectively; a failure is rethrown unchecked, unwrapped to its cause if it has one
		static
		{
			try
			{
				try
				{
					Object.class.getDeclaredConstructor( null ).newInstance( null );
				}
				catch ( Throwable e )
				{
					Throwable cause = e.getCause();
					if ( cause != null )
						throw cause;
					throw e;
				}
			}
			catch ( Throwable thrown )
			{
				throw rethrow( thrown );
			}
		}

		private EmptyMap( Map<Object, Object> map )
		{
			this.map = map;
			this.cache = null;
		}

		public static MapFactory empty()
		{
			return EMPTY;
		}

		// Throws any Throwable without declaring it
		private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
		{
			throw (T) thrown;
		}
	}
}

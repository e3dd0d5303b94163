/*
 * Identifies a client cache entry in one of two ways: by value, hashing and comparing the client
 * together with its options, or by identity, for an anonymous key built from a client alone. An
 * anonymous key equals only itself, so each ofClient call yields a distinct entry.
 */
package app.core;

/** Key for a client cache entry. */
public final class ClientKey<O extends Api.ApiOptions>
{
	private final boolean anonymous;
	private final Api<O> client;
	private final O options;
	private final int hash;

	private ClientKey(Api<O> client, O options)
	{
		this.anonymous = false;
		this.client = client;
		this.options = options;
		this.hash = TextureRenderer.hashCode(this.client, this.options);
	}

	private ClientKey(Api<O> client)
	{
		this.anonymous = true;
		this.client = client;
		this.options = null;
		// The identity hash agrees with equals, which matches an anonymous key only to itself.
		this.hash = System.identityHashCode(this);
	}

	public static <O extends Api.ApiOptions> ClientKey<O> of(Api<O> client, O options)
	{
		return new ClientKey<>(client, options);
	}

	/** For unique client objects. */
	public static <O extends Api.ApiOptions> ClientKey<O> ofClient(Api<O> client)
	{
		return new ClientKey<>(client);
	}

	public final String getClientName()
	{
		return client.getName();
	}

	@Override
	public final int hashCode()
	{
		return hash;
	}

	@Override
	public final boolean equals(Object obj)
	{
		return obj == this || obj instanceof ClientKey
			&& !anonymous
			&& !((ClientKey)obj).anonymous
			&& TextureRenderer.objectsEqual(client, ((ClientKey)obj).client)
			&& TextureRenderer.objectsEqual(options, ((ClientKey)obj).options);
	}
}

package app.core;

public final class TypedModel<M extends ExtendableMessage<M>, T> {
  protected Class<T> entityClass;

  // Equality and hashing are not supported for this type.
  @Override
  public final boolean equals(final Object o) {
    throw new NoSuchMethodError();
  }

  @Override
  public final int hashCode() {
    // Throws on any call, so instances cannot serve as map or set keys.
    throw new NoSuchMethodError();
  }
}

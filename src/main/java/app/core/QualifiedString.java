package app.core;

import java.io.Serializable;

/**
 * Qualified string value, comprising a string value, as well as an optional namespace
 *
 */
public final class QualifiedString implements Serializable {

	public static final QualifiedString EMPTY = new QualifiedString("", null);

	public static final QualifiedString EMPTY_COPY = new QualifiedString(new String(""), null);

	public Attachment attachment;

	public String value;

	public String namespace;

	/**
	 * Creates an instance with the specified value and no namespace
	 *
	 * @param value the string value
	 */
	public QualifiedString(String value) {
		this(value, null);
	}

	/**
	 * Creates an instance with the specified properties
	 *
	 * @param value     the string value
	 * @param namespace the constant namespace
	 */
	private QualifiedString(String value, String namespace) {
		this.value = (value == null) ? "" : value;
		this.namespace = namespace;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see Serializable
	 */
	protected final Object readResolve() {
		QualifiedString result = this;
		if ((namespace == null) && ((value == null) || "".equals(value))) {
			result = EMPTY;
		} else if (value.equals("") && (namespace == null)) {
			result = EMPTY_COPY;
		}
		return result;
	}

	/**
	 * Returns the QualifiedString instance having the specified properties
	 *
	 * @param value     the string value
	 * @param namespace the constant namespace
	 * @return a QualifiedString instance
	 */
	public static QualifiedString of(String value, String namespace) {
		value = (value == null) ? "" : value;
		return ((namespace == null) && (value.length() == 0)) ? EMPTY : new QualifiedString(value, namespace);
	}

	/**
	 * Returns a QualifiedString instance comprising this instance's constant
	 * namespace and the specified value
	 *
	 * @param value the String value
	 * @return a <code>QualifiedString</code> instance containing the provided value
	 */
	public final QualifiedString withValue(String value) {
		QualifiedString result = this;
		value = (value == null) ? "" : value;
		if (!value.equals(this.value)) {
			result = new QualifiedString(value, namespace);
		}
		return result;
	}

	/**
	 * Returns an instance with a value that is an interned string
	 *
	 * @return a <code>QualifiedString</code> instance containing a normalized value
	 */
	public final QualifiedString normalized() {
		QualifiedString result = this;
		if (value.length() != 0) {
			String str = StringInternPool.INSTANCE.intern(value);
			if (str != value) {
				result = new QualifiedString(str, namespace);
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o == null) {
			return false;
		} else if (o.getClass() != getClass()) {
			return false;
		} else {
			QualifiedString that = (QualifiedString) o;
			if (this.value == null) {
				if (that.value != null) {
					return false;
				}
			} else if (!this.value.equals(that.value)) {
				return false;
			}
			if (this.namespace == null) {
				if (that.namespace != null) {
					return false;
				}
			} else {
				return this.namespace.equals(that.namespace);
			}
			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int hashCode() {
		if (namespace == null) {
			return value.hashCode();
		} else return namespace.hashCode() ^ value.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		return (namespace == null) ? value : "{" + namespace + "}" + value;
	}
}

/*
 * Pairs a FilterOperator with a MetadataBundle as a parcelable filter node, deriving the field key
 * once at construction from the bundle through MetadataTypes.fromBundle. writeToParcel stores the
 * operator and the bundle as fields 1 and 2 inside a header block. evaluate hands the operator,
 * the field key and the bundle's value for that key to an ExprBuilder and returns the builder's
 * result of type F.
 */
package app.core;

import android.os.Parcel;

import com.google.android.gms.drive.metadata.internal.MetadataBundle;

public final class MetadataWrapper<T> extends FilterBase
{
	private final FilterOperator fieldDescriptor;
	private final MetadataBundle metadata;
	private final FieldKey<T> fieldType;
	public static final BundleParcelCreator CREATOR = new BundleParcelCreator();

	MetadataWrapper( FilterOperator fieldDescriptor, MetadataBundle metadata )
	{
		this.fieldDescriptor = fieldDescriptor;
		this.metadata = metadata;

		final FieldKey<T> fieldType = (FieldKey<T>) MetadataTypes.fromBundle( metadata );
		this.fieldType = fieldType;
	}

	public final void writeToParcel( Parcel dest, int flags )
	{
		final int v = ParcelWriter.beginHeader( dest );
		ParcelWriter.writeParcelable( dest, 1, this.fieldDescriptor, flags, false );
		ParcelWriter.writeParcelable( dest, 2, this.metadata, flags, false );
		ParcelWriter.finishHeader( dest, v );
	}

	public final <F> F evaluate( ExprBuilder<F> builder )
	{
		final FilterOperator op = this.fieldDescriptor;
		final FieldKey<T> field = this.fieldType;
		final MetadataBundle bundle = this.metadata;

		return builder.callWith( op, field, bundle.zza( field ) );
	}
}

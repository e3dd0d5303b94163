package app.core;

import android.os.Bundle;

import com.google.android.gms.common.data.DataHolder;

import java.util.Iterator;

/**
 * A data buffer backed by a {@link DataHolder}.
 */
public abstract class ResultBuffer<T> implements Results<T> {

    /**
     * The result being wrapped by this object.
     */
    protected final DataHolder holder;

    /**
     * Creates a data buffer.
     */
    protected ResultBuffer(DataHolder holder) {
        // Holder may be null; getCount, release and isClosed all handle that case.
        this.holder = holder;
    }

    /**
     * Returns an iterator that can be used to iterate over the members of this buffer.
     *
     * @return an iterator that can be used to iterate over the members of this buffer
     */
    @Override
    public Iterator<T> iterator() {
        return new DataIterator<>(this);
    }

    /**
     * Returns a single-reference iterator over the members of this buffer.
     *
     * @return an iterator that can be used to iterate over the members of this buffer
     */
    public Iterator<T> singleRefIterator() {
        return new SingleRefDataIterator<>(this);
    }

    /**
     * Returns the element of this buffer at the specified position.
     *
     * @param position the position of the element to be obtained
     * @return the element at the specified position in this buffer
     */
    @Override
    public abstract T get(int position);

    /**
     * Releases this buffer.
     */
    @Deprecated
    public final void close() {
        // Same effect as release; a null holder makes it a no-op.
        release();
    }

    /**
     * Returns the number of elements in this buffer.
     *
     * @return the number of elements in this buffer, 0 if there is no holder
     */
    @Override
    public int getCount() {
        // A missing holder reads as an empty buffer, so iteration over it yields nothing.
        return this.holder == null ? 0 : this.holder.ˌᵤ;
    }

    /**
     * Releases the resources associated with this object.
     */
    @Override
    public void release() {
        // Null-safe, so release can be called on a holder-less buffer.
        if (this.holder != null) {
            this.holder.close();
        }
    }
    /**
     * Returns whether or not this object has been closed. A buffer without a holder counts as closed.
     */
    @Deprecated
    public boolean isClosed() {
        return this.holder == null || this.holder.isClosed();
    }

    /**
     * Returns the metadata associated with the data in this buffer.
     */
    public Bundle getMetadata() {
        // Unlike getCount and isClosed, this dereferences holder directly, so a buffer with a null
        // holder throws NullPointerException here.
        return this.holder.ˌᶽ;
    }
}

package com.evvovex.pianotuner;

/**
 * Three-argument counterpart of BiConsumer that returns no result.
 */
@FunctionalInterface
public interface TriConsumer<T,U,V> {

    /**
     * Performs this operation on the given arguments.
     *
     * @param t the first input argument
     * @param u the second input argument
     * @param v the third input argument
     */
    void accept(final T t, final U u, final V v);

}

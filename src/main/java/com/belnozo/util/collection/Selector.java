package com.belnozo.util.collection;

// defines selection condition for items
public interface Selector<T>
{
    // determines whether the item match select condition
    boolean select(T item);
}

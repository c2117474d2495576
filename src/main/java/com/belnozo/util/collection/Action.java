package com.belnozo.util.collection;

// performs an action on the provided item
public interface Action<T>
{
    // executes the action on the target item
    void execute(T item);
}

package com.belnozo.util.collection;

import java.util.List;

// collection utilities
public final class Collections
{
    // execute an action with the provided items
    public static <T> void forEach(List<T> items, Action<T> action)
    {
        // A null list throws; an empty list runs no action.
        for (T item : items)
        {
            action.execute(item);
        }
    }

    // determines if any item matches the selection condition
    public static <T> boolean exists(List<T> items, Selector<T> selector)
    {
        // Stops at the first match; an empty list gives false.
        for (T item : items)
        {
            if (selector.select(item))
            {
                return true;
            }
        }

        return false;
    }

    // returns the first item matching the selection condition, or null
    public static <T> T select(List<T> items, Selector<T> selector)
    {
        // Returns the first match in iteration order. A null return is ambiguous when the list
        // holds null items.
        for (T item : items)
        {
            if (selector.select(item))
            {
                return item;
            }
        }

        return null;
    }
}

package app.codec;

import org.jetbrains.annotations.NotNull;

/**
 * Strategy interface for filtering sequences of items.
 */
public interface ItemFilter {
    
    /**
     * Filters the given items.
     *
     * @param items the items to filter
     * @return the filtered items
     */
    @NotNull
    Iterable<Payload> filterItems(@NotNull Iterable<? extends Payload> items);
}

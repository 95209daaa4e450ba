/*
 * Callback for a tap on a list row, handed that row's item.
 */
package se.synenia.media.reader.screens.adapter.viewholder.listeners;

public interface ItemClickListener<T> {
    void onClick(T item);
}

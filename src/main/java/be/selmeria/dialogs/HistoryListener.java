package be.selmeria.dialogs;

/**
 * The index refers to the stored history order, not the row on screen.
 */
public interface HistoryListener {
    /**
     * @param index the element to load
     */
    void onEntrySelected(int index);
}

/*
 * Keeps the last key seen and raises newTuple when updateKey gets a different one; updateKey only
 * ever sets the flag, so the caller clears it with setNewTuple.
 */
package xDB.core;

import java.util.List;

public final class TupleKeyTracker {

    private int orderWidth;
    private boolean newTuple;
    private Object key;
    private int index;

    public TupleKeyTracker() {
        this.newTuple = true;
        this.index = -1;
    }

    public boolean isNewTuple() {
        return newTuple;
    }

    public void setNewTuple(boolean newTupleRow) {
        this.newTuple = newTupleRow;
    }

    public int getOrderWidth() {
        return orderWidth;
    }

    public void setOrderWidth(int orderWidth) {
        this.orderWidth = orderWidth;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void updateKey(Object key, int numIndexValues) {
        if (numIndexValues == 1) {
            // The stored key starts null, so the first single-value key always counts as new.
            if (!key.equals(this.key)) {
                this.key = key;
                newTuple = true;
            }
        } else {
            List<?> keyList = (List<?>) key;
            if (this.key != null) {
                // Only the first orderWidth entries are compared, so both lists need at least that
                // many: with width 2, stored [a, b, c] and new [a, b, d], the old key stays and no
                // new tuple is flagged.
                for (int i = 0; i < orderWidth; i++) {
                    if (!keyList.get(i).equals(((List<?>) this.key).get(i))) {
                        this.key = key;
                        newTuple = true;
                        return;
                    }
                }
            } else {
                this.key = key;
                newTuple = true;
            }
        }
    }

}

/*
 * Immutable holder of three values of any types, which may be null. Equality and hash codes are
 * computed field by field, and only two Triples of the same runtime class can be equal.
 */
package xDB.core;

import java.io.Serializable;

public final class Triple<U, V, W> implements Serializable {
    public final U first;
    public final V second;
    public final W third;

    public static <U, V, W> Triple<U, V, W> of(U first, V second, W third) {
        return new Triple<U, V, W>(first, second, third);
    }

    public Triple(U first, V second, W third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field counts as 0; Triple.of(null, null, null) hashes to ((31*1)*31)*31 = 29791.
        result = prime * result + (first == null ? 0 : first.hashCode());
        result = prime * result + (second == null ? 0 : second.hashCode());
        result = prime * result + (third == null ? 0 : third.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class is compared, so a Triple never equals an instance of any other class.
        if (getClass() != obj.getClass())
            return false;
        final Triple<?,?,?> other = (Triple<?,?,?>) obj;
        if (first == null) {
            if (other.first != null)
                return false;
        } else if (!first.equals(other.first))
            return false;
        if (second == null) {
            if (other.second != null)
                return false;
        } else if (!second.equals(other.second))
            return false;
        if (third == null) {
            if (other.third != null)
                return false;
        } else if (!third.equals(other.third))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "(" + first + "," + second + "," + third + ")";
    }
}

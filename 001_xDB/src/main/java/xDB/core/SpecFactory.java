package xDB.core;

/**
 * Makes the steps of a path index specification, children before their parents.
 */
public interface SpecFactory<T extends PathStepBase<T>> {

    T create(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, T firstChildValue,
            T nextSiblingValue, T firstChildStep, T nextSiblingStep, int type, String uri, String localname,
            int cardinality, FullTextSpec ftInfo);
}

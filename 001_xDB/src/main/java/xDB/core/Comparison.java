/*
 * Decides whether a node satisfies one indexable condition, and whether an index can serve that
 * condition. scoreNode picks the operand by comparison type: the context item, its text children,
 * its attributes, or its document metadata. For each candidate it calls scoreValue, which tests
 * the candidate against the predicate value or values that the EvalContext holds at this
 * condition's predicate index. canUseIndex checks the indexed value, the index value type and the
 * full-text option bits. Each of its outcomes is recorded in both the optimizer trace and the
 * query-plan trace, which are emitted before it returns. describe prints a readable form of the
 * condition.
 */
package xDB.core;

import com.google.common.base.Objects;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Similarity;
import org.w3c.dom.Node;

/**
 * Comparison of atomic values, of the type: QName op Literal, . op Literal, etc.
 *   or
 * full-text search with minetra:fts().
 */

public final class Comparison extends AbstractPredicatedStep {

    /**
     * Optional options argument for fts; it is evaluated again on each call to evalFtsString, and
     * null means no option string.
     */
    private Argument ftsOptions;
    /**
     * Used only by metadata comparisons; null makes scoreNode test every metadata value, and
     * canUseIndex compares it with Objects.equal, so a null key matches an index entry whose key
     * is also null.
     */
    private final String metadataKey;

    public Comparison(short type, boolean negated, String metadatakey) {
        super(type, negated);
        this.metadataKey = metadatakey;
    }

    public void setFtsOptions(Argument ftsOptions) {
        this.ftsOptions = ftsOptions;
    }
    /**
     * Only the first item of the evaluated options sequence is used; the result is null when this
     * is not an fts condition, no options were set, or the sequence is empty.
     */
    public String evalFtsString(DynamicContext context) {
        if (isFts() && ftsOptions != null) {
            ItemSequence res = ftsOptions.evaluate(context, true);
            Item val = res.first();
            if (val != null) {
                return val.toString();
            }
        }
        return null;
    }

    public String getMetadataKey() {
        return metadataKey;
    }

    @Override
    public boolean isIndexable() {
        return true;
    }

    @Override
    public Comparison toComparison() {

        return this;
    }

    /**
     * Both conditions must read the same path id from preds; a strict > or < partner merges only
     * when ascending, a >= or <= partner only when descending, and any other kind never merges;
     * only cond2's kind is examined.
     */
    public boolean canMergeWith(Comparison cond2, boolean descending, PredicateValues[] preds) {
        if (preds[this.getPredicateIndex()].getPathId() != preds[cond2.getPredicateIndex()].getPathId()) {
            return false;
        }

        if (cond2.isGreaterKind() || cond2.isLessKind()) {
            return !descending;
        } else if (cond2.isGreaterEqualKind() || cond2.isLessEqualKind()) {
            return descending;
        } else {
            return false;
        }
    }

    @Override
    public double scoreNode(EvalContext result, Item node, ExecutionStep step, int contextPosition) {

        switch (getComparisonType()) {
        case 5:
            // the context item itself
            return scoreValue(result, node);

        case 6:
            // text node children of the context item
            {
                // -1.0 is the "no match yet" sentinel that accumulateScore replaces with the first
                // real score instead of adding to it.
                double averageScore = -1.0;
                int n = 0;
                for (Item child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    int type = child.getNodeType();
                    // only text (3) and CDATA (4) nodes
                    if (!(type == 3 || type == 4)) {
                        continue;
                    }

                    double score = scoreValue(result, child);
                    if (score != -1) {
                        // Outside an update, one match decides the result, so the remaining
                        // children are not scored.
                        if (!result.isUpdating()) {
                            return 1;
                        }

                        averageScore = accumulateScore(averageScore, score);
                        n++;
                    }

                }

                return averageScore == -1.0 ? -1.0 : averageScore / n;

            }
        case 7: {
                // attributes of the context item
                AttrMatcher matcher = result.getMatcher(getMatcherId());
                // The matcher is fetched by id from the EvalContext and rebound to this node only
                // when the item is a node.
                if (node.isNode()) {
                    matcher.setNode(node);
                }
                // With a single-match matcher, the loop stops after the first attribute the
                // matcher accepts, even if that attribute's value did not match.
                boolean onlyOne = matcher.hasSingleMatch();
                double averageScore = -1.0;
                int n = 0;

                // only element nodes (1) have attributes
                if (node.getNodeType() == Node.ELEMENT_NODE)
                    for (AttributeNode attr = ((ElementNode) node.getNodeObject()).getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
                        if (matcher.matches(attr)) {
                            double score = scoreValue(result, attr);
                            if (score != -1) {
                                if (!result.isUpdating()) {
                                    return 1;
                                }

                                averageScore = accumulateScore(averageScore, score);
                                n++;
                            }

                            if (onlyOne) {
                                break;
                            }
                        }
                    }
                return averageScore == -1.0 ? -1.0 : averageScore / n;
            }

        case 10: {
                // document metadata; only document nodes (9), or node type 203 for live results
                if (node.getNodeType() != Node.DOCUMENT_NODE && !(result.getPathExpression().isLiveResult() && node.getNodeType() == 203)) {
                    return -1.0;
                }
                MinetraLibraryChildIf doc = (MinetraLibraryChildIf) node.getNodeObject();
                Map<String, String> metadata = doc.getMetadata();

                // none specified, compare with all values
                if (getMetadataKey() == null) {
                    double averageScore = -1.0;
                    int n = 0;

                    Iterator<String> itr = metadata.values().iterator();
                    while (itr.hasNext()) {
                        String value = itr.next();
                        // Null metadata values are skipped, so they neither match nor count toward
                        // n.
                        if (value == null) {
                            continue;
                        }

                        double score = scoreValue(result, new StringValue(value));
                        if (score != -1) {
                            if (result.isUpdating()) {
                                averageScore = accumulateScore(averageScore, score);
                                n++;
                            } else {
                                return 1;
                            }

                        }

                    }
                    return averageScore == -1.0 ? -1.0 : averageScore / n;
                } else {
                    // A named key needs a single lookup; a missing or null value is a non-match.
                    String value = metadata.get(getMetadataKey());
                    if (value != null) {
                        return scoreValue(result, new StringValue(value));
                    } else {
                        return -1.0;
                    }

                }

            }

        default:
            throw new MinetraXQueryInternalException(result.getExpressionInfo(), "Unknown comparison type: " + getComparisonType());
        }

    }

    /**
     * Tries the kinds in order: fts, then ftcontains, then a single predicate value, then a value
     * list. Every branch except ftcontains returns only 1 or -1; ftcontains returns the Lucene
     * score.
     */
    private double scoreValue(EvalContext result, Item item) {

        PredicateValues pred = result.getPredicate(getPredicateIndex());
        PathExpression pathExpr = result.getPathExpression();
        DynamicContext context = result.getContext();
        StringCollator collator = result.getCollator();
        ExpressionInfo exprInfo = result.getExpressionInfo();

        if (isFts()) {
            // option 4: analyzer, option 9: conjunction
            String analyzer = pathExpr.getOptions().getOption(context, 4);
            String conjunction = pathExpr.getOptions().getOption(context, 9);
            // A single value takes precedence over the value list. The option string is evaluated
            // again for each value tried.
            if (pred.getValue() != null) {
                return TextMatcher.matches(item, pred.getValue(), analyzer, conjunction, evalFtsString(context), context) ? 1 : -1;
            } else {
                Iterator<Item> i;
                if (pred.getValues() != null) {
                    i = pred.getValues().iterator();
                    while (i.hasNext()) {
                        if (TextMatcher.matches(item, i.next(), analyzer, conjunction, evalFtsString(context), context)) {
                            return 1;
                        }
                    }
                }
                return -1;
            }
        }
        if (isFtContains()) {
            // option 4: analyzer class, option 12: similarity class
            String analyzerClassName = pathExpr.getOptions().getOption(context, 4);
            String similarityClassName = pathExpr.getOptions().getOption(context, 12);
            // The ftcontains predicate value is cast to XqftSelectionValue and turned into a query
            // built with this call's analyzer and the default options.
            XqftSelectionValue value = (XqftSelectionValue) pred.getValue();
            Analyzer analyzer = FtsSupport.createAnalyzer(null, analyzerClassName, null, context.getConfig());

            Similarity similarity = FtsSupport.createSimilarity(context.getConfig(), similarityClassName);
            FullTextQuery q = value.getQuery(value.getContext(), analyzer, FTOptions.defaultOptions());
            q.bindContext(context);
            // Score calculation is switched on only when updating, which matches the averaging in
            // scoreNode.
            q.setScoreCalculation(context.isUpdating());
            q.setSimilarity(similarity);
            return LuceneScorer.scoreQuery(item, q, analyzer);
        }
        if (pred.getValues() == null) {
            Item predValue = pred.getValue();

            // With neither a single value nor a list, the condition cannot match.
            if (predValue == null) {
                return -1;
            }
            if (isStartsWith()) {
                // Compares string forms: an item "abc" with predicate value "ab" scores 1.
                return item.asString().startsWith(predValue.asString()) ? 1 : -1;
            } else if (isCollatedCompare()) {
                return CollatedComparer.compare(predicateKind(exprInfo), item, predValue, collator, null, exprInfo) ? 1 : -1;
            } else if (isPlainCompare()) {
                return Comparer.compare(predicateKind(exprInfo), item, predValue, collator, exprInfo) ? 1 : -1;
            } else {
                throw new MinetraXQueryInternalException(exprInfo, "Unknown predicate type: " + getPredicateType());
            }
        } else {
            // Existential test: the first value in the list that matches returns 1. Plain
            // comparisons are not handled for lists and throw.
            Iterator<Item> i = pred.getValues().iterator();
            while (i.hasNext()) {
                boolean match;
                Item next;
                if (isStartsWith()) {
                    next = i.next();
                    // Null list entries count as non-matches for starts-with.
                    if (next != null) {
                        match = item.asString().startsWith(next.asString());
                    } else {
                        match = false;
                    }
                } else if (isCollatedCompare()) {
                    match = CollatedComparer.compare(predicateKind(exprInfo), item, i.next(), collator, null, exprInfo);
                } else {
                    throw new MinetraXQueryInternalException(exprInfo, "Unknown predicate type: " + getPredicateType());
                }

                if (match) {
                    return 1;
                }
            }
            return -1;
        }
    }

    /**
     * Maps the comparison kind to the numeric operator code passed to the comparers: equals 0, >
     * 2, >= 3, < 4, <= 5.
     */
    private short predicateKind(ExpressionInfo exprInfo) {
        if (isEqualsKind()) {
            return 0;
        } else if (isGreaterKind()) {
            return 2;
        } else if (isLessKind()) {
            return 4;
        } else if (isGreaterEqualKind()) {
            return 3;
        } else if (isLessEqualKind()) {
            return 5;
        } else {
            throw new MinetraXQueryInternalException(exprInfo, "Unknown predicate type: " + getPredicateType());
        }
    }

    @Override
    public ExprBase matchIndex(DynamicContext context, IndexedValue value, Index index, int indexValueType, boolean indexIsFullText, PredicateValues[] preds, boolean fromSlashSlash,
            PolnDebugInfo polnDebug, QueryPlanDebugInfo queryPlanDebug) {

        // Only general comparisons, starts-with, fts and ftcontains are candidates; returning this
        // means the index can serve the condition, and null means it cannot.
        if ((isGeneralComparison() || isStartsWith() || isFts() || isFtContains()) && canUseIndex(context, value, index, indexValueType, indexIsFullText, preds, polnDebug, queryPlanDebug)) {
            return this;
        } else {
            return null;
        }
    }

    /**
     * Example: (-1.0, 0.5) gives 0.5, then (0.5, 0.7) gives 1.2; the caller divides by the match
     * count.
     */
    private static double accumulateScore(double accumScore, double score) {
        if (accumScore == -1.0) {
            return score;
        } else {
            return accumScore + score;
        }
    }

    public boolean canUseIndex(DynamicContext context, IndexedValue value, Index index, int indexValueType, boolean indexIsFullText, PredicateValues[] preds, PolnDebugInfo polnDebug,
            QueryPlanDebugInfo queryPlanDebug) {

        // Full-text conditions may use only full-text indexes, and other conditions only
        // non-full-text ones.
        if (isFullTextIndex() != indexIsFullText) {
            return false;
        }

        boolean ok = false;
        boolean cannotUseAllText = false;
        switch (getComparisonType()) {
        case 6: // text node children
            // Text children share the context-item checks below, but they also reject all-text
            // full-text indexes later.
            cannotUseAllText = true; // fall-through

        case 5: // the context item itself
            // By operator precedence, a null value is accepted; otherwise the entry must be a live
            // element that is neither an attribute nor metadata and has no filter.
            ok = value == null || !value.isDeleted() && value.isElement() && !value.isAttribute() && !value.isMetadata() && value.getFilter() == null;
            break;

        case 7: // attributes
            ok = value != null && !value.isDeleted() && value.isAttribute() && value.matchesComparison(this);
            break;

        case 10: // document metadata
            ok = value != null && value.isMetadata() && Objects.equal(metadataKey, value.getMetadataKey());
            break;

        default:
            break;
        }

        // Each return path below records its reason and then emits both traces, so the optimizer
        // and query-plan outputs stay in step.
        VcmdTrace newOptimizerVCMD = polnDebug.getOptimizerTrace();
        VcmdTrace newQueryPlanVCMD = queryPlanDebug.getOptimizerTrace();

        newOptimizerVCMD.record(index, ok, value, this);
        newQueryPlanVCMD.record(index, ok, value, this);

        if (!ok) {
            newOptimizerVCMD.emit();
            newQueryPlanVCMD.emit();
            return false;
        }

        PredicateValues pred = preds[getPredicateIndex()];
        // The value-type check is skipped for full-text indexes.
        if (!indexIsFullText && !pred.isIndexTypeAllowed(indexValueType)) {
            newOptimizerVCMD.record(pred.getPathId(), indexValueType);
            newQueryPlanVCMD.record(pred.getPathId(), indexValueType);
            newOptimizerVCMD.emit();
            newQueryPlanVCMD.emit();
            return false;
        }

        // starts-with can only use indexes of value type 0
        if (isStartsWith()) {
            if (indexValueType != 0) {
                newOptimizerVCMD.recordStartsWith();
                newQueryPlanVCMD.recordStartsWith();
                newOptimizerVCMD.emit();
                newQueryPlanVCMD.emit();
                return false;
            }
        }
        if (isFullTextIndex()) {
            // 2097152 equals 0x200000, so the masked index bit must equal the need exactly. An
            // option string that needs attributes requires the bit to be set, and one that does
            // not requires it to be clear.
            int ftiIncludeAttributesNeeded = FtsSupport.needsAttributes(evalFtsString(context)) ? 2097152 : 0;
            int options = index.getOptions();

            if (isFts() && (options & 0x200000) != ftiIncludeAttributesNeeded) {
                newOptimizerVCMD.recordIndexFlags(ftiIncludeAttributesNeeded);
                newQueryPlanVCMD.recordIndexFlags(ftiIncludeAttributesNeeded);
                newOptimizerVCMD.emit();
                newQueryPlanVCMD.emit();
                return false;
            }

            // A text-children condition rejects an index that has the 0x100000 option bit set.
            if (cannotUseAllText && (options & 0x100000) != 0) {
                newOptimizerVCMD.recordAllText();
                newQueryPlanVCMD.recordAllText();
                newOptimizerVCMD.emit();
                newQueryPlanVCMD.emit();
                return false;
            }

        }
        newOptimizerVCMD.emit();
        newQueryPlanVCMD.emit();
        return true;
    }

    private boolean isFullTextIndex() {
        return isFts() || isFtContains();
    }

    @Override
    public void describe(PrintWriter printStream, boolean fromStep) {
        if (isGeneralComparison()) {
            printOperand(printStream);
            printStream.print(" ");
            printStream.print(getTypeAsString());
            printStream.print(" ");
            printStream.print(getSearchValue().getValueString());
        } else if (isStartsWith()) {
            printStream.print("starts-with(");
            printOperand(printStream);
            printStream.print(", ");
            printStream.print("...");
            printStream.print(")");
        } else if (isFts()) {
            printStream.print("minetra:fts");
            printStream.print("(");
            printOperand(printStream);
            printStream.print(", ");
            printStream.print(getSearchValue().getValueString());
            printStream.print(")");
        } else if (isFtContains()) {
            printOperand(printStream);
            printStream.print(" ");
            printStream.print("ftcontains");
            printStream.print(" ");
            printStream.print("...");
        }
    }

    /**
     * Unknown comparison types print nothing.
     */
    private void printOperand(PrintWriter printStream) {
        switch (getComparisonType()) {
        case 5: // the context item itself

            printStream.print('.');
            break;
        case 6: // text node children

            printStream.print("text()");
            break;
        case 7: // attributes

            printStream.print('@');
            printStream.print(getAttrName().toString());
            break;
        case 10: // document metadata

            printStream.print("minetra:metadata(., \"");
            printStream.print(metadataKey);
            printStream.print("\")");
            break;
        default:
            break;
        }
    }
}

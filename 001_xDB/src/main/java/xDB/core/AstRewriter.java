package xDB.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Static class for rewriting an expression tree */
public final class AstRewriter
{
  private AstRewriter()
  {
    /* don't construct */
  }

  /**
   * Checks if the filter $x[ pred ] can be rewritten to pred with the filter's context variable
   * replaced by $x. Does so if that is the case.
   */
  private static AstNode rewriteSelfPredicate(AstNode filter)
  {
    AstNode inputIter = filter.getChild(0);

    // Check if the input is a variable reference
    if (inputIter.getType() != 166)
      // No, alas
      return filter;
    VarDecl varDecl = inputIter.varDecl;

    // Check if this variable is single valued
    if (!varDecl.singleValued)
      // No
      return filter;

    // Check if the predicate expression is a valid self predicate
    AstNode predicateExpr = filter.getChild(1);
    AstNode ebv = predicateExpr;
    int ebvType;
    // Type 8 wrappers around the predicate are skipped before its shape is checked.
    while ((ebvType = ebv.getType()) == 8)
      ebv = ebv.getChild(0);

    AstNode operand;
    switch (ebvType)
    {
    case 33:
    case 162:
    case 163:
    case 164:
    case 165:
      // For these types the operand sits one level deeper, under a child of one of the listed
      // types.
      AstNode child = ebv.getChild(0);
      switch (child.getType())
      {
      case 151:
      case 152:
      case 153:
      case 154:
      case 157:
      case 158:
        operand = child.getChild(0);
        break;
      default:
        return filter;
      }
      break;

    case 150:
    case 154:
      operand = ebv.getChild(0);
      break;

    default:
      // Nope
      return filter;
    }

    // The operand must refer to the context variable of the filter
    if (operand.getType() == 166 && (operand.varDecl == filter.varDecl))
    {
      // We can rewrite this predicate
      operand.varDecl = varDecl;
      // The operand's varDecl was changed in place, so the returned predicate refers to $x
      // directly and the filter node is dropped.
      return predicateExpr;
    }
    else
      // Nope
      return filter;
  }

  /**
   * Splits a where clause whose condition is an 'and' expression into nested where clauses,
   * <tt>where ( expr and expr )</tt>.
   */
  private static void splitAndWhere(AstNode where)
  {
    AstNode and = where.getChild(0);
    if (and.getType() != (109))
      // Nothing to do
      return;

    AstNode and_expr1 = and.getChild(0);
    AstNode and_expr2 = and.getChild(1);
    AstNode whereReturn = where.getChild(1);

    AstNode where_inner;
    where.setChild(0, and_expr1);
    // Example: where (a and b and c) return R becomes where a, where b, where c, return R. With
    // exactly two operands the 'and' node itself becomes the inner where.
    if (and.getChildCount() == 2)
    {
      where_inner = and; // Reuse the node
      where_inner.setChild(0, and_expr2);
      where_inner.setChild(1, whereReturn);
    }
    else // Keep the remaining operands in a new 'and'
    {
      and.deleteChild(0);
      where_inner = and.cloneShell();
      where_inner.clearChildren();
      where_inner.addChild(and);
      where_inner.addChild(whereReturn);
    }
    // This is set in both branches; in the reuse branch it turns the former 'and' node into a
    // where.
    where_inner.setType(78);
    where.setChild(1, where_inner);

    // Try to further split if possible. We will first split the sub-expressions, then split the
    // top-level expression
    splitAndWhere(where_inner);
    // The outer condition is checked again because the first operand may itself be an 'and'.
    splitAndWhere(where);
  }

  /** Returns true if the given expression has the variable reference <code>var</code> in it */
  public static boolean referencesVar(AstNode expr, VarDecl var)
  {
    // Type 24 nodes answer from referencedVars() instead of having their children walked.
    if (expr.getType() == 166)
      return (expr.varDecl == var);
    else if (expr.getType() == 24)
      return expr.referencedVars().contains(var);
    for (AstNode child : expr)
      if (referencesVar(child, var))
        return true;
    return false;
  }

  /**
   * Moves where clauses below a binding clause above it.
   *
   * A where clause can only be moved up if its condition:
   * <ul>
   * <li>does not reference the variable of the binding clause
   * <li>does not reference the positional variable of the binding clause
   * <li>does not reference the score variable of the binding clause
   * </ul>
   */
  private static void pushLetWhere(AstNode letReturn)
  {
    AstNode letCur = letReturn;
    int letCur_type = letCur.getType();
    VarDecl letVar = letCur.varDecl;
    VarDecl positionVar = letCur.positionalVar;
    VarDecl scoreVar = letCur.scoreVar;

    AstNode whereParent = letCur;
    AstNode where = letCur.getChild(1);
    // While there is something we can do
    while (where.getType() == 78)
    {
      AstNode whereCond = where.getChild(0);

      // Check to see if it is legal to move the where cond up to the previous clause
      if (referencesVar(whereCond, letVar) || (positionVar != null && referencesVar(whereCond, positionVar))
          || (scoreVar != null && referencesVar(whereCond, scoreVar)))
      {
        whereParent = where;
        where = where.getChild(1);
        continue; // Nope!
      }

      // Reuse the current nodes to do the swap
      AstNode letBinding = letCur.getChild(0);
      AstNode letRetVal = letCur.getChild(1);
      AstNode whereRetVal = where.getChild(1);

      // The top node keeps its place so the caller's link to it stays valid. It takes the where
      // condition, and the former where node takes the binding.
      letCur.setType(78);
      letCur.setChild(0, whereCond);
      // A where directly below already holds the right return. Otherwise it is unlinked from the
      // chain and reinserted under the top node.
      if (letRetVal == where)
        whereParent = where;
      else
      {
        letCur.setChild(1, where);
        whereParent.setChild(1, whereRetVal);
        where.setChild(1, letRetVal);
      }

      // The former where node now becomes the binding clause.
      where.setType(letCur_type);
      where.varDecl = letCur.varDecl;
      where.positionalVar = letCur.positionalVar;
      where.scoreVar = letCur.scoreVar;
      where.copyAttributesFrom(letCur);
      where.setChild(0, letBinding);

      // Continue from the moved binding clause so later wheres can also be lifted above it. The
      // checked variables are unchanged.
      letCur = where;
      where = whereRetVal;
    }
  }

  /** Rewrites the tree bottom-up and returns the resulting expression */
  public static AstNode rewrite(AstNode expr)
  {

    // Children are rewritten first and replaced, since a rewrite may return a different node.
    for (int i = 0; i < expr.getChildCount(); i++)
    {
      AstNode childExpr = expr.getChild(i);
      AstNode newChild = rewrite(childExpr);
      expr.setChild(i, newChild);
    }

    int type = expr.getType();
    switch (type)
    {
    case 7:
      expr = rewriteSelfPredicate(expr);
      break;
    case 78:
      splitAndWhere(expr);
      break;
    case 76:
    case 71:
      pushLetWhere(expr);
      break;
    case 80: // order by 
      hoistOrderBy(expr);
      break;
    default:
    }
    return expr;
  }

  private static void hoistOrderBy(AstNode orderBy)
  {
    if (orderBy.sorted)
      return;

    List<AstNode> sortClusters = new ArrayList<AstNode>(5);

    AstNode cluster = orderBy.getChild(1);
    VarDecl var = findSpecVar(cluster);
    if (var == null)
      return;

    // Child 0 is the clause chain. Only the leading type 25 specs on the same variable that have
    // no child 1 are collected.
    int clusterPos = 2;
    // Collect the leading order specs on the same variable.
    while (cluster != null && cluster.getType() == 25 && var == findSpecVar(cluster) && cluster.getChild(1) == null)
    {
      sortClusters.add(cluster);
      cluster = orderBy.getChild(clusterPos++);
    }

    // Look upstream for a clause binding this variable that can supply the order
    if (sortClusters.size() > 0)
    {
      AstNode insertPoint = findOrderClause(orderBy.getChild(0), var, sortClusters);
      if (insertPoint != null)
      {
        orderBy.setChild(0, insertPoint);
        insertPoint.orderIndex = 0;
      }
    }
  }

  /**
   * Returns the type 71 clause binding var as main or score variable, moved to the head of the
   * chain, or null. A positional variable is allowed only with an index of at most 0.
   */
  private static AstNode findOrderClause(AstNode clause, VarDecl var, List<AstNode> sortClusters)
  {
    // When 'var' is assigned to the 'clause' AND the clause can supply the order of the sort-clusters.
    if (clause.getType() == 71 && (clause.varDecl == var || clause.scoreVar == var)
        && (clause.positionalVar == null || clause.positionalVar.index <= 0)
        && supportsOrder(clause.getChild(0), var, sortClusters))
      return clause;

    // Search on
    AstNode insertPoint = clause.getChild(1);
    if (insertPoint == null)
      return null;

    switch (insertPoint.getType())
    {
    case 76:
    case 71:
      AstNode parent = findOrderClause(insertPoint, var, sortClusters);
      if (parent != null)
      {
        // The found clause cannot move above this one if its binding expression uses one of this
        // clause's variables. It then stays directly below this clause.
        if (usesVar(parent.getChild(0), clause.varDecl)
            || (clause.positionalVar != null && usesVar(parent.getChild(0), clause.positionalVar))
            || (clause.scoreVar != null && usesVar(parent.getChild(0), clause.scoreVar)))
        {
          clause.setChild(1, parent);
          return null;
        }
        // This clause takes the found clause's return and becomes its return. Each level repeats
        // this, so A, B, C with C found becomes C, A, B.
        clause.setChild(1, parent.getChild(1));
        parent.setChild(1, clause);
      }
      return parent;
    default:
      return null;
    }
  }

  private static boolean usesVar(AstNode expr, VarDecl varDecl)
  {
    if (expr.getType() == 166 && expr.varDecl == varDecl)
      return true;

    for (AstNode child : expr)
      if (usesVar(child, varDecl))
        return true;
    return false;
  }

  private static boolean supportsOrder(AstNode forExpr, VarDecl varDecl, List<AstNode> sortClusters)
  {
    // We must check if this order-by clause can be pushed through the binding clause.
    // This is possible if the order-by sort expressions are compatible with the condition.

    Set<AstNode> orderingSortClusters = new HashSet<AstNode>();

    if (forExpr.getType() == 7)
    {
      AstNode sourceExpr = forExpr.getChild(1);

      // collect the conditions of the predicate
      if (sourceExpr.getType() == 8)
      {
        VarDecl parentVar = sourceExpr.varDecl;
        AstNode predicate = sourceExpr.getChild(1);
        if (predicate.getType() == 109)
        {
          AstNode andCond = predicate;
          for (AstNode cond : andCond.getChildren())
            markSupportedSpecs(forExpr, varDecl, sortClusters, orderingSortClusters, parentVar, cond);
        }
        else
          markSupportedSpecs(forExpr, varDecl, sortClusters, orderingSortClusters, parentVar, predicate);
      }

      // Count the leading sort-clusters that are supported
      int i = 0;
      // Only a leading run counts, so the result is true exactly when the first cluster is
      // supported.
      for (; i < sortClusters.size(); i++)
        if (!orderingSortClusters.contains(sortClusters.get(i)))
          // At least one cluster is not supplying order
          break;
      // Ok, some or all
      return i > 0;
    }
    return false;
  }

  private static void markSupportedSpecs(AstNode forExpr, VarDecl varDecl, List<AstNode> sortClusters, Set<AstNode> orderingSortClusters, VarDecl parentVar, AstNode cond)
  {
    // Check to see if the current clause can be supported by one of the order clauses.
    for (int s = 0; s < sortClusters.size(); s++)
    {
      AstNode cluster = sortClusters.get(s);
      // A condition matches when its tree equals the sort expression, except that its references
      // to parentVar stand where the sort expression references varDecl.
      if (!(matchesSpecCond(cluster, cond, forExpr) || matchesChildPair(cond, cluster.getChild(0), parentVar, varDecl)))
        continue;
      orderingSortClusters.add(cluster);
      // orderIndex is the 1-based cluster position. If several clusters match, the last one's
      // index and flags remain.
      cond.orderIndex = s + 1;
      cond.orderFlags = cluster.orderFlags;
    }
  }

  // If the condition adheres to the sort cluster, we can push the cluster through.
  // This can only be done when no other such conditions are used for the search.
  private static boolean matchesSpecCond(AstNode cluster, AstNode ccond, AstNode forExpr)
  {
    // Type 124 conditions qualify only when the binding expression has at most one of them and the
    // sort expression starts with an ordered variable.
    if (ccond.getType() == 124 && !countComparisons(forExpr))
    {
      // Check if the sort-specification refers to an ordered variable
      AstNode first = cluster.getChild(0);
      return (first != null && (first.varDecl != null && first.varDecl.ordered));
    }
    return false;
  }

  private static boolean countComparisons(AstNode forExpr)
  {
    int n = 0;
    for (AstNode node = forExpr; node != null; node = node.getChild(0))
    {
      AstNode predicate = node.getChild(1);
      if (predicate == null)
        continue;
      if (predicate.getType() != 8)
        continue;
      for (AstNode cond = predicate.getChild(1); cond != null; cond = cond.getChild(1))
        if (cond.getType() == 124)
          n++;
    }
    // Returns whether more than one type 124 condition was found, not a count.
    return n > 1;
  }

  private static boolean matchesChildPair(AstNode forCond, AstNode orderBy, VarDecl from, VarDecl parentRef)
  {

    // unpack the operands to match each child in the where condition to the
    // order by specification.
    switch (forCond.getType())
    {
    case 111:
    case 112:
    case 113:
    case 114:
    case 115:
    case 34:
      return (matchesTree(forCond.getChild(0), orderBy, from, parentRef) || matchesTree(forCond.getChild(1), orderBy, from, parentRef));
    default:
      return matchesTree(forCond, orderBy, from, parentRef);
    }
  }

  private static boolean matchesTree(AstNode orderTree, AstNode forTree, VarDecl from, VarDecl parentRef)
  {
    if (orderTree == null || forTree == null)
      return orderTree == forTree;
    else if (orderTree.getChildCount() != forTree.getChildCount())
      return false;

    // Always depth-first
    for (int c = 0; c < orderTree.getChildCount(); c++)
    {
      AstNode orderChild = orderTree.getChild(c);
      AstNode forChild = forTree.getChild(c);
      if (!matchesTree(orderChild, forChild, from, parentRef))
        return false;
    }
    // Children are compared before the node itself. Unequal nodes still match when both are
    // references to from and parentRef respectively.
    if (!AstMatcher.areEqual(orderTree, forTree))
    {
      if (orderTree.getType() == 166 && forTree.getType() == 166)
        return (orderTree.varDecl == from && forTree.varDecl == parentRef);
      else
        return false;
    }
    return true;
  }

  private static VarDecl findSpecVar(AstNode cluster)
  {
    // Descend to the first leaf expression
    while (cluster.getChild(0) != null)
      cluster = cluster.getChild(0);
    if (cluster.getType() == 166)
      return cluster.varDecl;
    return null;
  }
}

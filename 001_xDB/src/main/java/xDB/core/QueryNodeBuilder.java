package xDB.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Query node builder -- very simple class to build query trees.
 * This class also provides generators for longer stretches of trees
 */
public final class QueryNodeBuilder
	{

	/**
	 * A value of -1 means unset for this field, type, orderSpecIndex and the variable ids.
	 */
	private short nodeSubtype   = -1;
	// QNames
	private QName qName;
	//types of operations
	private short type = -1;
	//List of steps
	private QueryNodeBuilder nextNode;
	//Not really a list of steps at final creation time, but it was handy in creating the tree
	private QueryNodeBuilder predNode;


	/**
	 * For the operation types this is the operand expression. On the root it carries extra
	 * metadata.
	 */
	private Argument expr;
	private boolean negated;
	private int orderSpecIndex = -1;
	private boolean ascending;

	/**
	 * A variable id stays -1 when no declaration is given. createBoolean skips null declarations.
	 */
	private int nodeVarId = -1, positionVarId = -1, scoreVarId = -1;
	private String metadataKey;
	private Argument ftsOptions;
	private FTSelection selectionPredicate;


	public void setFtsOptions(Argument ftsOptions)
		{
		this.ftsOptions = ftsOptions;
		}


	public void setSelectionPredicate(FTSelection selPred)
		{
		this.selectionPredicate = selPred;
		}

	public void setMetadataKey(String metadatakey)
		{
		this.metadataKey = metadatakey;
		}

	public void setScoreVar(VarDecl scoreVar)
		{
		// The id is read at once, so a null declaration throws NullPointerException.
		// createBoolean and createPredicate skip null declarations before calling the setters.
		this.scoreVarId = scoreVar.id;
		}

	public void setNodeVar(VarDecl nodeVar)
		{
		this.nodeVarId = nodeVar.id;
		}

	public void setPositionVar(VarDecl positionVar)
		{
		this.positionVarId = positionVar.id;
		}


	public void setAscending(boolean ascending)
		{
		this.ascending = ascending;
		}


	public void setOrderSpecIndex(int orderSpecIndex)
		{
		this.orderSpecIndex = orderSpecIndex;
		}


	public boolean isNegated()
		{
		return negated;
		}


	public void setNegated(boolean negated)
		{
		this.negated = negated;
		}


	public QueryNodeBuilder getNextNode()
		{
		return nextNode;
		}


	public void setNextNode(QueryNodeBuilder next)
		{
		this.nextNode = next;
		}


	public QueryNodeBuilder getPredNode()
		{
		return predNode;
		}


	public void setPredNode(QueryNodeBuilder pred)
		{
		this.predNode = pred;
		}


	public short getType()
		{
		return type;
		}


	public boolean isChildStep()
		{
		return type == 1;
		}


	public void setType(short type)
		{
		this.type = type;
		}


	public void setSubtype(short subtype)
		{
		this.nodeSubtype = subtype;
		}


	public void setQName(QName qName)
		{
		this.qName = qName;
		}


	public Argument getExpr()
		{
		return expr;
		}


	public void setExpr(Argument expr)
		{
		this.expr = expr;
		}


	public static QueryNodeBuilder createRoot(Argument expr, QueryNodeBuilder next)
		{
		QueryNodeBuilder rootNodeBuilder = new QueryNodeBuilder();
		rootNodeBuilder.setType((short) 0);
		rootNodeBuilder.setExpr(expr);  //for extra metadata
		rootNodeBuilder.setNextNode(next); //sequence of steps
		return rootNodeBuilder;
		}


	/**
	 * nextNode holds the left operand and predNode the right one. createOr uses the same layout.
	 */
	public static QueryNodeBuilder createAnd(QueryNodeBuilder next, QueryNodeBuilder pred)
		{
		QueryNodeBuilder andNodeBuilder = new QueryNodeBuilder();
		andNodeBuilder.setType((short) 6);
		andNodeBuilder.setNextNode(next);
		andNodeBuilder.setPredNode(pred);
		return andNodeBuilder;
		}


	public static QueryNodeBuilder createExists(short subtype, int orderSpecIndex, boolean ascending, QName qName)
		{
		QueryNodeBuilder existsNodeBuilder = new QueryNodeBuilder();
		existsNodeBuilder.setType((short) 20);
		existsNodeBuilder.setSubtype(subtype);
		existsNodeBuilder.setOrderSpecIndex(orderSpecIndex);
		existsNodeBuilder.setAscending(ascending);
		existsNodeBuilder.setQName(qName);
		return existsNodeBuilder;
		}


	public static QueryNodeBuilder createBoolean(VarDecl nodeVar, VarDecl positionVar, VarDecl scoreVar)
		{
		QueryNodeBuilder booleanNodeBuilder = new QueryNodeBuilder();
		booleanNodeBuilder.setType((short) 5);
		if (nodeVar != null) booleanNodeBuilder.setNodeVar(nodeVar);
		if (positionVar != null) booleanNodeBuilder.setPositionVar(positionVar);
		if (scoreVar != null) booleanNodeBuilder.setScoreVar(scoreVar);
		return booleanNodeBuilder;
		}


	public static QueryNodeBuilder createPredicate(short subtype, VarDecl nodeVar, VarDecl positionVar)
		{
		QueryNodeBuilder predicateNodeBuilder = new QueryNodeBuilder();
		predicateNodeBuilder.setType((short) 4);
		predicateNodeBuilder.setSubtype(subtype);
		if (nodeVar != null) predicateNodeBuilder.setNodeVar(nodeVar);
		if (positionVar != null) predicateNodeBuilder.setPositionVar(positionVar);
		return predicateNodeBuilder;
		}


	public static QueryNodeBuilder createOr(QueryNodeBuilder leftChildBuilder, QueryNodeBuilder rightChildBuilder)
		{
		QueryNodeBuilder orNodeBuilder = new QueryNodeBuilder();
		orNodeBuilder.setType((short) 7);
		orNodeBuilder.setNextNode(leftChildBuilder);
		orNodeBuilder.setPredNode(rightChildBuilder);
		return orNodeBuilder;
		}


	/**
	 * Creates a tree out of the list of nodes to produce 'AND'-behaviour
	 * Used for creating predicate trees
	 *
     * @param nodeList the list of nodes
     * @return a tree that has the same outcome as the 'AND' of the nodes
	 */
	public static QueryNodeBuilder combineAnd(List<QueryNodeBuilder> nodeList)
		{
		int size = nodeList.size();
		// The list must not be empty. For size 0 the split is 0 and the recursion never ends.
		if (size == 1) //Simple case, no need to build anything
			{
			return nodeList.get(0);
			}
		//The standard case: [start, splitlocation) + [splitlocation, end) == [start, end)
		int split = (size + 1) / 2;
		// The split rounds up, so the left half is the larger one. With 5 nodes it gives [0,3) and
		// [3,5), and the depth of the tree stays about log2 of the size.
		QueryNodeBuilder leftChild = combineAnd(nodeList.subList(0, split));
		QueryNodeBuilder rightChild = combineAnd(nodeList.subList(split, size));
		QueryNodeBuilder node = QueryNodeBuilder.createAnd(leftChild, rightChild);
		return node;
		}


	/**
	 * Tries to find out whether the list of predicate expressions can be optimized to a simpler tree
	 * This is only possible if they all should work on the same children or attributes
	 *
     * @param nodeList list of predicate expressions
     * @return most efficient PNode tree for this logic
	 */
	public static QueryNodeBuilder coalesce(List<QueryNodeBuilder> nodeList)
		{
		int size = nodeList.size();
		// An empty list throws here.
		QueryNodeBuilder pnodeBuilder0 = nodeList.get(0);
		if (size == 1) //Simple case, no need to build anything
			{
			return pnodeBuilder0;
			}
		List<QName> qNames0 = new ArrayList<QName>();
		// Child coalescing needs every builder to be a chain of child steps. Each chain must end
		// in a type 9 predicate, and its name sequence must equal the first builder's, in order.
		boolean coalesceChildNodes = pnodeBuilder0.collectChildQNames(qNames0);
		//check if all pnodes are for children and all are the same
		for (int pnodeCtr = 1; pnodeCtr < nodeList.size() && coalesceChildNodes; pnodeCtr++)
			{
			List<QName> qNames = new ArrayList<QName>();
			coalesceChildNodes = nodeList.get(pnodeCtr).collectChildQNames(qNames);
			// Once false the flag stays false, and the loop condition stops it.
			coalesceChildNodes &= sameQNames(qNames0, qNames);
			}
		if (coalesceChildNodes) //passed the first test: they are all the same
			{
			// The first builder is changed in place and returned, and the other builders are
			// dropped.
			return coalesceChildNodes(nodeList);
			}
		// Attribute coalescing needs every builder to be subtype 7, be of type 8 or 9, and carry
		// the first builder's name.
		boolean coalesceAttributes = false;
		qNames0 = new ArrayList<QName>();
		coalesceAttributes = pnodeBuilder0.collectAttributeQNames(qNames0);
		for (int pnodeCtr = 1; pnodeCtr < nodeList.size() && coalesceAttributes; pnodeCtr++)
			{
			List<QName> qNames = new ArrayList<QName>();
			coalesceAttributes = nodeList.get(pnodeCtr).collectAttributeQNames(qNames);
			coalesceAttributes &= sameQNames(qNames0, qNames);
			}
		if (coalesceAttributes)
			{
			return coalesceAttributes(nodeList);
			}
		return combineOr(nodeList); //All hope is lost
		}


	/**
     * @param nodeList list of the PNodes to be asked for their Argument values
     * @return A fanout tree of childP nodes that work on all the nodes of the pnodes in the list
	 */
	private static QueryNodeBuilder coalesceChildNodes(List<QueryNodeBuilder> nodeList)
		{
		//special case: if they are all the same, it should be possible to make one step from the expressions
		QueryNodeBuilder firstBuilder = nodeList.get(0);
		// One expression is taken per builder, including the first, from the predicate at the end
		// of each chain.
		Argument[] exprs = new Argument[nodeList.size()];
		for (int exprCtr = 0; exprCtr < exprs.length; exprCtr++)
			{
			Argument expr = nodeList.get(exprCtr).getLeftmostExpr();
			exprs[exprCtr] = expr;
			}
		firstBuilder.setSequenceExpr(new ChildExpression(null, exprs));
		return firstBuilder;
		}


	private static QueryNodeBuilder coalesceAttributes(List<QueryNodeBuilder> nodeList)
		{
		QueryNodeBuilder firstBuilder = nodeList.get(0);
		Argument[] exprs = new Argument[nodeList.size()];
		for (int exprCtr = 0; exprCtr < exprs.length; exprCtr++)
			{
			Argument expr = nodeList.get(exprCtr).getExpr();
			exprs[exprCtr] = expr;
			}
		firstBuilder.setExpr(new ChildExpression(null, exprs));
		// The type becomes 9 even when the first builder was type 8.
		firstBuilder.setType((short) 9);
		return firstBuilder;
		}


	private static boolean sameQNames(List<QName> qNames0, List<QName> qNames1)
		{
		// The comparison is order-sensitive. The same names in another order do not match.
		if (qNames0.size() != qNames1.size())
			{
			return false;
			}
		for (int qnameCtr = 0; qnameCtr < qNames0.size(); qnameCtr++)
			{
			if (!qNames0.get(qnameCtr).equals(qNames1.get(qnameCtr)))
				{
				return false;
				}
			}
		return true;
		}


	//checks if the pnode is a child, and recurs to nextNode or predNode if so
	private boolean collectChildQNames(List<QName> qNames)
		{
		if (!isChildStep())
			{
			return false;
			}
		// The name is recorded before descending. A chain that ends with no next step and no
		// predicate is refused.
		qNames.add(qName);
		if (this.nextNode != null)
			{
			return this.nextNode.collectChildQNames(qNames);
			}
		else if (predNode == null)
			{
			return false;
			}
		return (predNode.getType() == 9);
		}


	private boolean collectAttributeQNames(List<QName> qNames)
		{
		if (nodeSubtype != 7)
			{
			return false;
			}
		if (type != 9 && type != 8)
			{
			return false;
			}
		qNames.add(qName);
		return true;
		}


	/**
     * @return the Argument of the leftmost part of this tree; e.g., to be called on a predicate to determine the fanout of a predicate coalesced with other predicates
	 */
	private Argument getLeftmostExpr()
		{
		if (this.nextNode != null)
			{
			return this.nextNode.getLeftmostExpr();
			}
		else
			{
			// This assumes the last step has a predicate. coalesce only calls it after
			// collectChildQNames has checked that.
			return predNode.getExpr();
			}
		}


	/**
     * @param sequenceExpr
	 */
	private void setSequenceExpr(ChildExpression sequenceExpr)
		{ //Used in coalesceChildNodes, to be called on the final step of the first predicate
		if (this.nextNode != null)
			{
			this.nextNode.setSequenceExpr(sequenceExpr);
			}
		else
			{
			this.predNode.setExpr(sequenceExpr);
			}
		}


	private static QueryNodeBuilder combineOr(List<QueryNodeBuilder> nodeList)
		{
		int size = nodeList.size();
		if (size == 1) //Simple case, no need to build anything
			{
			return nodeList.get(0);
			}
		//The standard case: [start, splitlocation) + [splitlocation, end) == [start, end)
		int split = (size + 1) / 2;
		QueryNodeBuilder leftChildBuilder = combineOr(nodeList.subList(0, split));
		QueryNodeBuilder rightChildBuilder = combineOr(nodeList.subList(split, size));
		QueryNodeBuilder nodeBuilder = QueryNodeBuilder.createOr(leftChildBuilder, rightChildBuilder);
		return nodeBuilder;
		}


	//Here is the practical part, where the order of the steps is determined
	public void addStep(QueryNodeBuilder step)
		{
		// Axis steps 1 to 3 replace nextNode, so a second axis step overwrites the first. Other
		// steps pile up under predNode. Adding p1, p2 and p3 gives AND(AND(p1,p2),p3).
		switch (step.type)
			{
			case 1:
			case 2:
			case 3:
				this.nextNode = step;
				break;
			default:
				if (this.predNode == null)
					{
					this.predNode = step;
					}
				else
					{
					QueryNodeBuilder temp = new QueryNodeBuilder();
					temp.type = 6;
					temp.nextNode = this.predNode;
					temp.predNode = step;
					this.predNode = temp;
					}
				break;
			}
		}

	public ExpressionType compile()
		{
		ExprBase pNode = buildPNode();
		return pNode.compile();
		}

	private ExprBase buildPNode()
    	{
		// Children are built first, so the whole tree is built bottom-up before this node's
		// factory call.
		ExprBase nextPnode = null;
		ExprBase predPnode = null;
		if (nextNode != null)
			{
			nextPnode = nextNode.buildPNode();
			}
		if (predNode != null)
		    {
		    predPnode = predNode.buildPNode();
		    }
		switch (type)
			{
			case 0:
				{
				// Only the root and axis steps cast nextPnode to ExprParent. A different child
				// there throws ClassCastException.
				ExprBase root = PNodeFactory.createRoot((ExprParent)nextPnode, predPnode, expr, negated);
				return root;
				}
			case 1:
				{
				ExprBase child = PNodeFactory.createChild((ExprParent)nextPnode, predPnode, negated, nodeSubtype, qName, orderSpecIndex, ascending);
				return child;
				}
			case 2:
				{
				ExprBase desc = PNodeFactory.createDescendant((ExprParent)nextPnode, predPnode, nodeSubtype, qName);
				return desc;
				}
			case 3:
				{
				ExprBase dos = PNodeFactory.createDescendantOrSelf((ExprParent)nextPnode, predPnode, nodeSubtype, qName);
				return dos;
				}
			case 4:
				{
				ExprBase predicate = PNodeFactory.createPredicate(expr, negated, nodeSubtype, nodeVarId, positionVarId);
				return predicate;
				}
			case 5:
				{
				ExprBase bool = PNodeFactory.createBoolean(expr, negated, nodeVarId, positionVarId, scoreVarId);
				return bool;
				}
			case 6:
				{
				ExprBase and = PNodeFactory.createAnd(nextPnode, predPnode, negated);
				return and;
				}
			case 7:
				{
				ExprBase or = PNodeFactory.createOr(nextPnode, predPnode, negated);
				return or;
				}
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				{
				// Types 8 to 17 share one factory, which receives the type to tell them apart.
				ExprBase op = PNodeFactory.createOperation(type, expr, nodeSubtype, qName, negated, metadataKey, orderSpecIndex, ascending);
				return op;
				}
			case 18:
				{
				ExprBase startswith = PNodeFactory.createStartsWith(expr, nodeSubtype, qName, negated, metadataKey, orderSpecIndex, ascending);
				return startswith;
				}
			case 19:
				{
				ExprBase fts = PNodeFactory.createFullTextSearch(expr, negated, nodeSubtype, qName, metadataKey, ftsOptions);
				return fts;
				}
			case 20:
				{
				ExprBase exists = PNodeFactory.createExists(nodeSubtype, orderSpecIndex, ascending, qName, negated);
				return exists;
				}
			case 21:
				{
				ExprBase xqfts = PNodeFactory.createXQueryFullTextSearch(negated, nodeSubtype, qName, metadataKey, selectionPredicate, orderSpecIndex, ascending);
				return xqfts;
				}
			default:
				// An unknown type fails here only with assertions enabled. Otherwise null is
				// returned.
				assert (false);
				return null;
			}
		}

	}

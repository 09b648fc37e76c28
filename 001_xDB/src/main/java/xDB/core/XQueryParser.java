/*
 * Parses by recursive descent with up to three tokens of lookahead, each parse method consuming
 * its construct and returning its subtree; binding strength follows the call chain from
 * parseExprSingle through or, and, comparison, full text, range, additive, multiplicative, union,
 * intersect/except, the type operators and unary down to paths and primaries. Beside the tree the
 * parser keeps binding state: a scope list cut back to a saved mark when a binding construct ends,
 * a globals map for prolog variables, and for each VarDecl the int[] counter that hands out its
 * slot. The focus pair is swapped for fresh variables inside predicates and PATH steps and
 * restored afterwards. parseModule must run first on a new instance, because it creates the module
 * focus that later steps and calls refer to.
 */
package xDB.core;

import static xDB.core.AstTypes.*;
import static xDB.core.XQueryLexer.*;

import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.XQueryStackTraceElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Recursive descent parser for XQuery 1.0, the update facility's insert, delete, replace and
 * rename expressions and updating functions, and XQuery Full Text's "contains text". It builds the AstNode tree (see AstTypes) from the
 * tokens of XQueryLexer through OperatorTokenSource. Variables are bound here: every reference gets
 * the VarDecl of its binding, and "." and the first step of a relative path refer to the focus in
 * force. Names stay lexical; prefixes are resolved when the tree is compiled. A syntax error is a
 * MinetraXQueryParseException with code XPST0003 and the line and column of the offending token.
 */
public final class XQueryParser {
    /**
     * Names that, followed by '(', begin a kind test rather than a function call; "item" is not
     * among them, so parseSequenceType checks for it separately.
     */
    private static final Set<String> KIND_TESTS = new HashSet<String>(Arrays.asList("node", "text", "comment", "element",
            "attribute", "document-node", "processing-instruction", "schema-element", "schema-attribute"));
    /** Names that a function may not have without a prefix. */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("attribute", "comment", "document-node",
            "element", "empty-sequence", "if", "item", "node", "processing-instruction", "schema-attribute", "schema-element",
            "text", "typeswitch"));
    /**
     * The array index is both the binding level and the offset of the node type from INSTANCE_OF,
     * so "cast as" at index 3 becomes INSTANCE_OF + 3; levels 0 and 1 take a sequence type, levels
     * 2 and 3 a single type.
     */
    private static final String[][] TYPE_OPERATORS = { { "instance", "of" }, { "treat", "as" }, { "castable", "as" },
            { "cast", "as" } };
    /**
     * Axis name to node type, filled by the static block below.
     */
    private static final Map<String, Integer> AXES = new HashMap<String, Integer>();
    /**
     * Prolog settings written "declare <name> <value>"; "default collation" and "default order"
     * take an extra word and are handled apart.
     */
    private static final Set<String> SETTERS = new HashSet<String>(Arrays.asList("boundary-space", "base-uri", "construction",
            "ordering", "copy-namespaces", "revalidation"));

    static {
        // The node type of an axis is AXIS_DESCENDANT_OR_SELF plus its index here ("child" is
        // index 1, so AXIS_DESCENDANT_OR_SELF + 1), so the AXIS_ constants are taken to be
        // consecutive in this order; innermost relies on the same range.
        String[] axes = { "descendant-or-self", "child", "descendant", "attribute", "self", "parent", "ancestor",
                "following-sibling", "following", "preceding-sibling", "preceding", "ancestor-or-self" };
        for (int i = 0; i < axes.length; i++)
            AXES.put(axes[i], AXIS_DESCENDANT_OR_SELF + i);
    }

    private final TokenStream input;
    private final String sourceName;
    /**
     * Source of VarDecl ids; var pre-increments it, so the first id handed out is 1 and every id
     * is distinct within one parser.
     */
    private int varIds;
    /** The variables in scope, innermost last. */
    private final List<VarDecl> scope = new ArrayList<VarDecl>();
    /** The prolog's variables, including those referenced before their declaration. */
    private final Map<String, VarDecl> globals = new HashMap<String, VarDecl>();
    /**
     * Separates globals created by a forward reference in resolve from those actually declared, so
     * a first declaration adopts the earlier VarDecl while a second one is XQST0049.
     */
    private final Set<VarDecl> declaredGlobals = new HashSet<VarDecl>();
    /** The next free slot of the frame each variable lives in. */
    private final Map<VarDecl, int[]> frames = new HashMap<VarDecl, int[]>();
    /**
     * Slot counter of the module frame; it starts at 1 because slot 0 goes to the module focus,
     * whose index parseModule sets to 0.
     */
    private final int[] moduleFrame = { 1 };
    /**
     * The frame new variables go into: the module frame at top level, replaced by a fresh counter
     * for each function body and restored after it.
     */
    private int[] frame = moduleFrame;
    /**
     * The context item variable that ".", the first step of a relative path and function calls
     * refer to; predicates and PATH steps replace it while their inner expression is parsed.
     */
    private VarDecl focus;
    private VarDecl focusPosition;

    /**
     * parse feeds this with XQueryLexer tokens passed through OperatorTokenSource; isName still
     * accepts the name tokens that source retypes.
     */
    public XQueryParser(TokenStream input, String sourceName) {
        this.input = input;
        this.sourceName = sourceName;
    }

    /** Parses a main or library module; sourceName is its location, null for a query. */
    public static AstNode parse(String query, String sourceName) {
        XQueryLexer lexer = new XQueryLexer(query, sourceName);
        // A fresh parser per call, so the binding state never carries over from one module to the
        // next.
        return new XQueryParser(new CommonTokenStream(new OperatorTokenSource(lexer)), sourceName).parseModule();
    }

    public AstNode parseModule() {
        // The prolog node takes the position of the first token even when the prolog turns out
        // empty.
        AstNode prolog = node(PROLOG, LT(1));
        // Both words are required, so a query that merely starts with a step named "xquery" is not
        // taken for a version declaration.
        if (isKeyword(1, "xquery") && isKeyword(2, "version")) {
            AstNode version = node(DECL_VERSION, consume());
            // Consumes "version"; the node was positioned at "xquery".
            consume();
            version.text = expect(STRING, "a version string").getText();
            if (isKeyword(1, "encoding")) {
                consume();
                version.value = expect(STRING, "an encoding string").getText();
            }
            expect(SEMICOLON, "';'");
            prolog.addChild(version);
        }
        AstNode module;
        // A library module keeps its prefix in text and its namespace URI in value; anything else
        // is a main module positioned at its first token.
        if (isKeyword(1, "module") && isKeyword(2, "namespace")) {
            module = node(LIBRARY_MODULE, consume());
            consume();
            module.text = ncName(consume()).getText();
            expect(EQ, "'='");
            module.value = expect(STRING, "a namespace URI").getText();
            expect(SEMICOLON, "';'");
        } else {
            module = node(MAIN_MODULE, LT(1));
        }
        // The module focus is created with the frame still set to the module frame and pinned to
        // slot 0; the position variable gets its slot only when something first refers to it.
        focus = var(".", true, null);
        focus.index = 0;
        focusPosition = var("position()", true, null);
        module.varDecl = focus;
        module.positionalVar = focusPosition;
        // The prolog is parsed after the focus exists, because variable initializers may use "."
        // or a relative path.
        parseProlog(prolog);
        module.addChild(prolog);
        // Only a main module has a body; a library module ends after its prolog.
        if (module.getType() == MAIN_MODULE)
            module.addChild(parseExpr());
        // Anything left after the module, such as a second expression without a comma, is reported
        // at its first token.
        if (LA(1) != Token.EOF)
            throw unexpected(LT(1));
        return module;
    }

    // Prolog

    private void parseProlog(AstNode prolog) {
        // Turns true at the first variable, function or option; a setter, import or namespace
        // declaration after that point is an error, e.g. "declare variable $x := 1; declare
        // namespace p = 'u';" fails at the namespace declaration.
        boolean secondPart = false;
        while (true) {
            AstNode decl;
            boolean firstPart = true;
            // Requires a name after "declare", so "declare" used as an ordinary name step falls
            // through to the query body.
            if (isKeyword(1, "declare") && isName(2)) {
                String what = LT(2).getText();
                if (what.equals("namespace")) {
                    decl = node(DECL_NAMESPACE, consume());
                    consume();
                    decl.text = ncName(consume()).getText();
                    expect(EQ, "'='");
                    decl.value = expect(STRING, "a namespace URI").getText();
                } else if (what.equals("default") && (isKeyword(3, "element") || isKeyword(3, "function"))) {
                    decl = node(DECL_DEFAULT_NAMESPACE, consume());
                    consume();
                    decl.text = consume().getText();
                    expectKeyword("namespace");
                    decl.value = expect(STRING, "a namespace URI").getText();
                } else if (what.equals("default") && (isKeyword(3, "collation") || isKeyword(3, "order"))) {
                    decl = node(DECL_SETTER, consume());
                    consume();
                    // The third token is "collation" or "order", already checked above; the setter
                    // name is normalised to "default-collation" or "default-order".
                    if (consume().getText().equals("collation")) {
                        decl.text = "default-collation";
                        decl.value = expect(STRING, "a collation URI").getText();
                    } else {
                        decl.text = "default-order";
                        expectKeyword("empty");
                        // The value of a default order setter is "greatest" or "least".
                        decl.value = keyword("greatest", "least");
                    }
                } else if (SETTERS.contains(what)) {
                    decl = node(DECL_SETTER, consume());
                    // The setter name, such as "boundary-space", becomes the text; the value is
                    // one of the keywords listed for that setter.
                    decl.text = consume().getText();
                    if (what.equals("base-uri"))
                        decl.value = expect(STRING, "a URI").getText();
                    else if (what.equals("boundary-space") || what.equals("construction"))
                        decl.value = keyword("preserve", "strip");
                    else if (what.equals("ordering"))
                        decl.value = keyword("ordered", "unordered");
                    else if (what.equals("revalidation"))
                        decl.value = keyword("strict", "lax", "skip");
                    else {
                        // copy-namespaces keeps both choices in one value, e.g.
                        // "preserve,inherit".
                        decl.value = keyword("preserve", "no-preserve");
                        expect(COMMA, "','");
                        decl.value += "," + keyword("inherit", "no-inherit");
                    }
                } else if (what.equals("variable")) {
                    decl = parseVariableDecl();
                    firstPart = false;
                } else if (what.equals("function") || what.equals("updating") && isKeyword(3, "function")) {
                    decl = parseFunctionDecl();
                    firstPart = false;
                } else if (what.equals("option")) {
                    decl = node(DECL_OPTION, consume());
                    consume();
                    decl.text = qName(consume()).getText();
                    decl.value = expect(STRING, "a string literal").getText();
                    firstPart = false;
                } else {
                    // An unknown word after "declare" ends the prolog without consuming anything;
                    // the tokens are left for the query body.
                    return;
                }
            } else if (isKeyword(1, "import") && (isKeyword(2, "schema") || isKeyword(2, "module"))) {
                // Both imports share the namespace, location and prefix handling; only a schema
                // import may use "default element namespace".
                decl = node(isKeyword(2, "schema") ? IMPORT_SCHEMA : IMPORT_MODULE, consume());
                consume();
                if (isKeyword(1, "namespace")) {
                    consume();
                    decl.text = ncName(consume()).getText();
                    expect(EQ, "'='");
                } else if (decl.getType() == IMPORT_SCHEMA && isKeyword(1, "default")) {
                    consume();
                    expectKeyword("element");
                    expectKeyword("namespace");
                    // Marks a schema import that sets the default element namespace instead of
                    // binding a prefix.
                    decl.flags = AstNode.DEFAULT_ELEMENT;
                }
                // The target namespace is required in every form, with or without a prefix.
                decl.value = expect(STRING, "a namespace URI").getText();
                if (isKeyword(1, "at")) {
                    // Each location hint becomes a STRING_LITERAL child, in the order written.
                    do {
                        consume();
                        decl.addChild(literal(STRING_LITERAL, expect(STRING, "a location URI")));
                    } while (LA(1) == COMMA);
                }
            } else {
                return;
            }
            // Checked after the declaration is parsed, so the error is positioned at the offending
            // declaration.
            if (firstPart && secondPart)
                throw XQueryLexer.syntaxError(sourceName, decl.line, decl.column,
                        "Setters, imports and namespace declarations must precede variables, functions and options");
            secondPart |= !firstPart;
            prolog.addChild(decl);
            // Every declaration, accepted here or not, must end with a semicolon.
            expect(SEMICOLON, "';'");
        }
    }

    private AstNode parseVariableDecl() {
        AstNode decl = node(DECL_VARIABLE, consume());
        consume();
        Token name = expect(VARIABLE, "a variable");
        // A reference earlier in the prolog, for example in a function body, may already have
        // created this VarDecl through resolve; reusing it makes those references point at this
        // declaration.
        VarDecl var = globals.get(name.getText());
        if (var == null) {
            var = var(name.getText(), false, moduleFrame);
            globals.put(var.name, var);
        } else if (declaredGlobals.contains(var)) {
            throw new MinetraXQueryParseException(location(name), "XQST0049", "Variable $" + var.name + " is declared twice");
        }
        declaredGlobals.add(var);
        // A reference may already have given the variable its slot; otherwise it takes the next
        // module slot now.
        if (var.index < 0)
            var.index = moduleFrame[0]++;
        decl.varDecl = var;
        if (isKeyword(1, "as"))
            typeOf(var, parseTypeDeclaration());
        // The variable is already in globals here, so a reference to it inside its own initializer
        // resolves to this same VarDecl.
        if (LA(1) == ASSIGN) {
            consume();
            decl.addChild(parseExprSingle());
        } else {
            // Without an initializer the variable must be external.
            expectKeyword("external");
            decl.flags = AstNode.EXTERNAL;
        }
        return decl;
    }

    private AstNode parseFunctionDecl() {
        // The node is positioned at "declare"; the updating flag is set on the same node.
        AstNode decl = node(DECL_FUNCTION, consume());
        if (isKeyword(1, "updating")) {
            consume();
            decl.flags = AstNode.UPDATING;
        }
        // Consumes "function".
        consume();
        Token name = qName(consume());
        // The check compares the whole lexical name, so only unprefixed reserved names are
        // rejected; a prefixed name passes.
        if (RESERVED.contains(name.getText()))
            throw error(name, "'" + name.getText() + "' is not allowed as a function name");
        decl.text = name.getText();
        expect(LPAREN, "'('");
        // Parameters are scoped to this declaration: the scope mark and outer frame are saved here
        // and restored at the end.
        int mark = scope.size();
        int[] outerFrame = frame;
        // Each function gets its own slot counter, starting at 1 like the module frame.
        frame = new int[] { 1 };
        if (LA(1) != RPAREN) {
            do {
                // Each further parameter starts at the comma that ended the previous one;
                // consuming it here keeps the loop shape shared with the other comma lists.
                if (LA(1) == COMMA)
                    consume();
                AstNode param = node(PARAM, LT(1));
                VarDecl var = var(expect(VARIABLE, "a parameter").getText(), false, frame);
                // Parameters get slots eagerly in declaration order, so f($a, $b) gives $a slot 1
                // and $b slot 2, before any local of the body.
                var.index = frame[0]++;
                if (isKeyword(1, "as"))
                    typeOf(var, parseTypeDeclaration());
                param.varDecl = var;
                // Added to scope as they are read, so the body and later parameter types see them.
                scope.add(var);
                decl.addChild(param);
            } while (LA(1) == COMMA);
        }
        expect(RPAREN, "')'");
        // The return type, if any, follows the PARAM children.
        if (isKeyword(1, "as"))
            decl.addChild(parseTypeDeclaration());
        // A body in braces, or "external"; external keeps any updating flag by or-ing.
        if (LA(1) == LBRACE) {
            decl.addChild(parseEnclosed());
        } else {
            expectKeyword("external");
            decl.flags |= AstNode.EXTERNAL;
        }
        // Restores the outer frame and drops the parameters from scope, even for an external
        // function.
        frame = outerFrame;
        popScope(mark);
        return decl;
    }

    private AstNode parseTypeDeclaration() {
        expectKeyword("as");
        return parseSequenceType();
    }

    // Expressions

    private AstNode parseExpr() {
        // A single expression is returned as it is, with no SEQUENCE wrapper; a SEQUENCE is
        // positioned at the first comma.
        AstNode first = parseExprSingle();
        if (LA(1) != COMMA)
            return first;
        AstNode sequence = node(SEQUENCE, LT(1));
        sequence.addChild(first);
        while (LA(1) == COMMA) {
            consume();
            sequence.addChild(parseExprSingle());
        }
        return sequence;
    }

    private AstNode parseExprSingle() {
        // Each keyword needs its following token to count, so a name like "for" or "if" not
        // followed by a variable or '(' stays an ordinary name step.
        if (isName(1)) {
            String word = LT(1).getText();
            int next = LA(2);
            if ((word.equals("for") || word.equals("let")) && next == VARIABLE)
                return parseFLWOR();
            if ((word.equals("some") || word.equals("every")) && next == VARIABLE)
                return parseQuantified();
            if (word.equals("typeswitch") && next == LPAREN)
                return parseTypeswitch();
            if (word.equals("if") && next == LPAREN)
                return parseIf();
            if ((word.equals("insert") || word.equals("delete")) && (isKeyword(2, "node") || isKeyword(2, "nodes")))
                return parseInsertOrDelete();
            // "replace node" or "replace value of"; the third token is checked so "replace value"
            // alone is not taken as an update.
            if (word.equals("replace") && (isKeyword(2, "node") || isKeyword(2, "value") && isKeyword(3, "of")))
                return parseReplace();
            if (word.equals("rename") && isKeyword(2, "node"))
                return parseRename();
        }
        return parseOr();
    }

    /**
     * Stays null unless there is an order by clause, in which case it wraps the whole clause
     * chain.
     */
    private AstNode parseFLWOR() {
        AstNode flwor = null;
        int mark = scope.size();
        List<AstNode> clauses = new ArrayList<AstNode>();
        // One pass per for or let keyword; each may bind several comma-separated variables.
        while ((isKeyword(1, "for") || isKeyword(1, "let")) && LA(2) == VARIABLE) {
            boolean isFor = consume().getText().equals("for");
            do {
                if (LA(1) == COMMA)
                    consume();
                AstNode clause = node(isFor ? FOR : LET, LT(1));
                Token name = expect(VARIABLE, "a variable");
                // The declared type comes before the positional variable, as in "for $x as xs:int
                // at $i in ...".
                AstNode type = isKeyword(1, "as") ? parseTypeDeclaration() : null;
                VarDecl positional = null;
                if (isFor && isKeyword(1, "at")) {
                    consume();
                    // The positional variable is single valued and lives in the current frame.
                    positional = var(expect(VARIABLE, "a variable").getText(), true, frame);
                }
                if (isFor)
                    expectKeyword("in");
                else
                    expect(ASSIGN, "':='");
                // The binding expression is parsed before the variable enters scope, so in "for $x
                // in $x" the inner $x is the outer variable.
                clause.addChild(parseExprSingle());
                clause.varDecl = var(name.getText(), isFor, frame);
                // A for variable starts single valued; a let variable becomes so only through its
                // declared type.
                typeOf(clause.varDecl, type);
                clause.positionalVar = positional;
                scope.add(clause.varDecl);
                if (positional != null)
                    scope.add(positional);
                clauses.add(clause);
            } while (LA(1) == COMMA);
        }
        if (isKeyword(1, "where")) {
            AstNode where = node(WHERE, consume());
            where.addChild(parseExprSingle());
            clauses.add(where);
        }
        List<AstNode> specs = new ArrayList<AstNode>();
        // && binds before ||: either "stable order" or "order by".
        if (isKeyword(1, "stable") && isKeyword(2, "order") || isKeyword(1, "order") && isKeyword(2, "by")) {
            flwor = node(ORDER_BY, LT(1));
            if (consume().getText().equals("stable")) {
                consume();
                // A stable ordering sets sorted on the ORDER_BY node; "by" is still required after
                // "stable order".
                flwor.sorted = true;
            }
            expectKeyword("by");
            do {
                if (LA(1) == COMMA)
                    consume();
                AstNode spec = node(ORDER_SPEC, LT(1));
                spec.addChild(parseExprSingle());
                if (isKeyword(1, "ascending") || isKeyword(1, "descending"))
                    spec.orderFlags = consume().getText().equals("descending") ? AstNode.DESCENDING : 0;
                if (isKeyword(1, "empty")) {
                    consume();
                    spec.orderFlags |= keyword("greatest", "least").equals("greatest") ? AstNode.EMPTY_GREATEST : AstNode.EMPTY_LEAST;
                }
                if (isKeyword(1, "collation")) {
                    consume();
                    spec.addChild(literal(STRING_LITERAL, expect(STRING, "a collation URI")));
                }
                specs.add(spec);
            } while (LA(1) == COMMA);
        }
        // The clause variables are still in scope for where, order by and return; popScope runs
        // only after the return expression.
        AstNode rest = node(RETURN, expectKeyword("return"));
        rest.addChild(parseExprSingle());
        popScope(mark);
        // Each clause gets the next one as its last child, so "for $a in A let $b := B where W
        // return R" becomes FOR(A, LET(B, WHERE(W, RETURN(R)))).
        for (int i = clauses.size() - 1; i >= 0; i--) {
            clauses.get(i).addChild(rest);
            rest = clauses.get(i);
        }
        if (flwor == null)
            return rest;
        // ORDER_BY has the clause chain as its first child and then one ORDER_SPEC per key in
        // written order.
        flwor.addChild(rest);
        for (AstNode spec : specs)
            flwor.addChild(spec);
        return flwor;
    }

    /**
     * The quantifier word decides the node type shared by all bindings of this expression.
     */
    private AstNode parseQuantified() {
        int type = consume().getText().equals("some") ? SOME : EVERY;
        int mark = scope.size();
        List<AstNode> bindings = new ArrayList<AstNode>();
        do {
            if (LA(1) == COMMA)
                consume();
            AstNode binding = node(type, LT(1));
            Token name = expect(VARIABLE, "a variable");
            AstNode seqType = isKeyword(1, "as") ? parseTypeDeclaration() : null;
            expectKeyword("in");
            // As in a for clause, the domain is parsed before its variable is in scope.
            binding.addChild(parseExprSingle());
            binding.varDecl = var(name.getText(), true, frame);
            typeOf(binding.varDecl, seqType);
            scope.add(binding.varDecl);
            bindings.add(binding);
        } while (LA(1) == COMMA);
        expectKeyword("satisfies");
        AstNode rest = parseExprSingle();
        popScope(mark);
        // Nested like FLWOR clauses: "some $a in A, $b in B satisfies S" becomes SOME(A, SOME(B,
        // S)).
        for (int i = bindings.size() - 1; i >= 0; i--) {
            bindings.get(i).addChild(rest);
            rest = bindings.get(i);
        }
        return rest;
    }

    private AstNode parseTypeswitch() {
        AstNode typeswitch = node(TYPESWITCH, consume());
        expect(LPAREN, "'('");
        // The operand may be a comma expression.
        typeswitch.addChild(parseExpr());
        expect(RPAREN, "')'");
        // At least one case is required before default.
        do {
            AstNode clause = node(CASE, expectKeyword("case"));
            Token name = null;
            if (LA(1) == VARIABLE) {
                name = consume();
                expectKeyword("as");
            }
            // The sequence type is the first child of a case and the return expression the second;
            // parseCaseReturn reads the type back through getChild(0).
            clause.addChild(parseSequenceType());
            clause.addChild(parseCaseReturn(clause, name));
            typeswitch.addChild(clause);
        } while (isKeyword(1, "case"));
        AstNode clause = node(DEFAULT, expectKeyword("default"));
        // The default clause may also bind a variable, which stays untyped.
        clause.addChild(parseCaseReturn(clause, LA(1) == VARIABLE ? consume() : null));
        typeswitch.addChild(clause);
        return typeswitch;
    }

    private AstNode parseCaseReturn(AstNode clause, Token name) {
        expectKeyword("return");
        if (name == null)
            return parseExprSingle();
        // A case variable is single valued only if its case type makes it so.
        clause.varDecl = var(name.getText(), false, frame);
        if (clause.getType() == CASE)
            typeOf(clause.varDecl, clause.getChild(0));
        scope.add(clause.varDecl);
        AstNode result = parseExprSingle();
        // Drops just the case variable, which is the last one in scope.
        popScope(scope.size() - 1);
        return result;
    }

    private AstNode parseIf() {
        AstNode node = node(IF, consume());
        expect(LPAREN, "'('");
        // The condition may be a comma expression; both branches are required.
        node.addChild(parseExpr());
        expect(RPAREN, "')'");
        expectKeyword("then");
        node.addChild(parseExprSingle());
        expectKeyword("else");
        node.addChild(parseExprSingle());
        return node;
    }

    private AstNode parseInsertOrDelete() {
        boolean insert = LT(1).getText().equals("insert");
        // Consuming "insert" or "delete" here and "node" or "nodes" next; the source or target
        // expression is the first child.
        AstNode node = node(insert ? INSERT : DELETE, consume());
        consume();
        node.addChild(parseExprSingle());
        // Delete has only its target.
        if (!insert)
            return node;
        if (isKeyword(1, "as")) {
            consume();
            // "as first into" and "as last into" set INTO_FIRST or INTO_LAST.
            node.flags = keyword("first", "last").equals("first") ? AstNode.INTO_FIRST : AstNode.INTO_LAST;
            expectKeyword("into");
        } else {
            String where = keyword("into", "before", "after");
            node.flags = where.equals("into") ? AstNode.INTO : where.equals("before") ? AstNode.BEFORE : AstNode.AFTER;
        }
        // The target of an insert is the second child.
        node.addChild(parseExprSingle());
        return node;
    }

    private AstNode parseReplace() {
        AstNode node = node(REPLACE, consume());
        if (isKeyword(1, "value")) {
            consume();
            // Consumes "value" and "of", both already checked in parseExprSingle.
            consume();
            node.flags = AstNode.VALUE_OF;
        }
        expectKeyword("node");
        node.addChild(parseExprSingle());
        expectKeyword("with");
        node.addChild(parseExprSingle());
        return node;
    }

    private AstNode parseRename() {
        AstNode node = node(RENAME, consume());
        consume();
        node.addChild(parseExprSingle());
        expectKeyword("as");
        // The new name expression is the second child, after the target.
        node.addChild(parseExprSingle());
        return node;
    }

    private AstNode parseOr() {
        AstNode first = parseAnd();
        if (!isOperator("or"))
            return first;
        // All operands of one chain share a single n-ary node: "a or b or c" gives OR_EXPR with
        // three children, positioned at the first "or".
        AstNode node = node(OR_EXPR, LT(1));
        node.addChild(first);
        while (isOperator("or")) {
            consume();
            node.addChild(parseAnd());
        }
        return node;
    }

    private AstNode parseAnd() {
        AstNode first = parseComparison();
        if (!isOperator("and"))
            return first;
        // Same n-ary shape as OR_EXPR, one level tighter.
        AstNode node = node(AND_EXPR, LT(1));
        node.addChild(first);
        while (isOperator("and")) {
            consume();
            node.addChild(parseComparison());
        }
        return node;
    }

    private AstNode parseComparison() {
        // At most one comparison is taken; a second comparison operator after the right operand is
        // not consumed here.
        AstNode left = parseFTContains();
        int type;
        switch (LA(1)) {
        case EQ: type = GENERAL_EQ; break;
        case NE: type = GENERAL_NE; break;
        case LT: type = GENERAL_LT; break;
        case LE: type = GENERAL_LE; break;
        case GT: type = GENERAL_GT; break;
        case GE: type = GENERAL_GE; break;
        case PRECEDES: type = NODE_PRECEDES; break;
        case FOLLOWS: type = NODE_FOLLOWS; break;
        default:
            // Value comparisons map by index, "eq" to VALUE_EQ + 0 through "ge" to VALUE_EQ + 5,
            // so those constants are taken to be consecutive; "is" at index 6 is NODE_IS.
            int index = isName(1) ? Arrays.asList("eq", "ne", "lt", "le", "gt", "ge", "is").indexOf(LT(1).getText()) : -1;
            if (index < 0)
                return left;
            type = index == 6 ? NODE_IS : VALUE_EQ + index;
        }
        // operator consumes the comparison token and positions the node at it.
        AstNode node = operator(type, left);
        node.addChild(parseFTContains());
        return node;
    }

    // XQuery Full Text: "contains text" with words, "not in", match options and positional filters

    private AstNode parseFTContains() {
        AstNode left = parseRange();
        // "contains" counts only when "text" follows, so a step named "contains" is not mistaken
        // for the operator.
        if (!isOperator("contains") || !isKeyword(2, "text"))
            return left;
        AstNode node = operator(FT_CONTAINS, left);
        // Consumes "text"; "contains" was consumed by operator.
        consume();
        node.addChild(parseFTSelection());
        return node;
    }

    /** A selection and its positional filters, which this implementation takes on words only. */
    private AstNode parseFTSelection() {
        AstNode selection = parseFTMildNot();
        while (isKeyword(1, "ordered") || isKeyword(1, "distance")) {
            // Only a words node takes filters; they become its children after the words and match
            // options.
            if (selection.getType() != FT_WORDS)
                throw error(LT(1), "A positional filter is supported on words only");
            selection.addChild(parseFTPosFilter());
        }
        return selection;
    }

    private AstNode parseFTMildNot() {
        AstNode first = parseFTPrimaryWithOptions();
        if (!isOperator("not") || !isKeyword(2, "in"))
            return first;
        // n-ary like OR_EXPR: each further operand follows "not in".
        AstNode node = node(FT_MILD_NOT, LT(1));
        node.addChild(first);
        while (isOperator("not") && isKeyword(2, "in")) {
            consume();
            consume();
            node.addChild(parseFTPrimaryWithOptions());
        }
        return node;
    }

    private AstNode parseFTPrimaryWithOptions() {
        AstNode primary;
        if (LA(1) == LPAREN) {
            consume();
            // A parenthesised selection is returned as it is and can still receive match options
            // below.
            primary = parseFTSelection();
            expect(RPAREN, "')'");
        } else {
            primary = node(FT_WORDS, LT(1));
            // The words come from a string literal or an enclosed expression, which is the first
            // child.
            primary.addChild(LA(1) == STRING ? literal(STRING_LITERAL, consume()) : parseEnclosed());
            if (isKeyword(1, "any") || isKeyword(1, "all")) {
                boolean any = consume().getText().equals("any");
                // The word form agrees in number: "any word" but "all words".
                boolean words = isKeyword(1, any ? "word" : "words");
                if (words)
                    consume();
                // The flags are the FTOptions mode plus 1, plus another 1 when "word" or "words"
                // follows, so 0 means no mode was given; "all words" gives FTOptions.ALL + 2,
                // "phrase" gives FTOptions.PHRASE + 1.
                primary.flags = (any ? FTOptions.ANY : FTOptions.ALL) + (words ? 1 : 0) + 1;
            } else if (isKeyword(1, "phrase")) {
                consume();
                primary.flags = FTOptions.PHRASE + 1;
            }
        }
        // Only the wildcards option is parsed; any other word after "using" fails at
        // expectKeyword.
        while (isKeyword(1, "using")) {
            AstNode option = node(FT_OPTION, consume());
            boolean no = isKeyword(1, "no");
            if (no)
                consume();
            expectKeyword("wildcards");
            option.text = no ? "no wildcards" : "wildcards";
            primary.addChild(option);
        }
        return primary;
    }

    private AstNode parseFTPosFilter() {
        AstNode option = node(FT_OPTION, LT(1));
        // text is "ordered" or "distance"; an ordered filter has no operands.
        option.text = consume().getText();
        if (option.text.equals("ordered"))
            return option;
        if (isKeyword(1, "at")) {
            consume();
            // value records the range form: "least", "most", "exactly" or "from".
            option.value = keyword("least", "most");
        } else {
            option.value = keyword("exactly", "from");
        }
        // Operands are parsed at the additive level, so the "to" of "from 1 to 3 words" is not
        // taken as a range expression.
        option.addChild(parseAdditive());
        if (option.value.equals("from")) {
            expectKeyword("to");
            option.addChild(parseAdditive());
        }
        expectKeyword("words");
        return option;
    }

    private AstNode parseRange() {
        AstNode left = parseAdditive();
        if (!isOperator("to"))
            return left;
        // A single non-associative "to"; both bounds are additive expressions.
        AstNode node = operator(RANGE, left);
        node.addChild(parseAdditive());
        return node;
    }

    private AstNode parseAdditive() {
        AstNode left = parseMultiplicative();
        while (LA(1) == PLUS || LA(1) == MINUS) {
            // Left associative: "a - b + c" becomes ADD(SUBTRACT(a, b), c); LA(1) is read before
            // operator consumes the token.
            left = operator(LA(1) == PLUS ? ADD : SUBTRACT, left);
            left.addChild(parseMultiplicative());
        }
        return left;
    }

    private AstNode parseMultiplicative() {
        AstNode left = parseUnion();
        while (true) {
            // Both STAR and MULTIPLY mean multiplication here.
            if (LA(1) == STAR || LA(1) == MULTIPLY)
                left = operator(TIMES, left);
            else if (isOperator("div"))
                left = operator(DIVIDE, left);
            else if (isOperator("idiv"))
                left = operator(IDIVIDE, left);
            else if (isOperator("mod"))
                left = operator(MODULO, left);
            else
                return left;
            // Every operator of this level shares this right-operand step, which also makes the
            // chain left associative.
            left.addChild(parseUnion());
        }
    }

    private AstNode parseUnion() {
        AstNode left = parseIntersectExcept();
        // "|" and "union" build the same UNION node.
        while (LA(1) == BAR || isOperator("union")) {
            left = operator(UNION, left);
            left.addChild(parseIntersectExcept());
        }
        return left;
    }

    private AstNode parseIntersectExcept() {
        AstNode left = parseTypeOperator(0);
        while (isOperator("intersect") || isOperator("except")) {
            // The token is read before operator consumes it, to pick INTERSECT or EXCEPT.
            left = operator(LT(1).getText().equals("intersect") ? INTERSECT : EXCEPT, left);
            left.addChild(parseTypeOperator(0));
        }
        return left;
    }

    /** Parses "instance of", "treat as", "castable as" and "cast as", from the loosest (level 0). */
    private AstNode parseTypeOperator(int level) {
        if (level == TYPE_OPERATORS.length)
            return parseUnary();
        // Each level parses the tighter level first and takes at most one operator of its own, so
        // "1 cast as xs:int instance of xs:integer" becomes INSTANCE_OF(CAST(1, xs:int),
        // xs:integer).
        AstNode left = parseTypeOperator(level + 1);
        if (!isOperator(TYPE_OPERATORS[level][0]) || !isKeyword(2, TYPE_OPERATORS[level][1]))
            return left;
        AstNode node = operator(INSTANCE_OF + level, left);
        // Consumes the second word ("of" or "as"); operator consumed the first.
        consume();
        node.addChild(level < 2 ? parseSequenceType() : parseSingleType());
        return node;
    }

    private AstNode parseUnary() {
        if (LA(1) != PLUS && LA(1) != MINUS)
            return parseValue();
        // Right recursive, so "--1" becomes NEGATE(NEGATE(1)).
        AstNode node = node(LA(1) == PLUS ? UNARY_PLUS : NEGATE, consume());
        node.addChild(parseUnary());
        return node;
    }

    private AstNode parseValue() {
        // "validate" is an expression only before '{' or before "lax" or "strict" and '{';
        // otherwise it is an ordinary name.
        if (isKeyword(1, "validate") && (LA(2) == LBRACE || (isKeyword(2, "lax") || isKeyword(2, "strict")) && LA(3) == LBRACE)) {
            AstNode node = node(VALIDATE, consume());
            if (LA(1) != LBRACE)
                node.flags = consume().getText().equals("lax") ? AstNode.LAX : AstNode.STRICT;
            node.addChild(parseEnclosed());
            return node;
        }
        if (LA(1) == PRAGMA) {
            Token pragma = consume();
            AstNode node = node(EXTENSION, pragma);
            // The content is split at its first whitespace: for text "p:opt some value" the name
            // is "p:opt" and the value "some value".
            String content = pragma.getText().trim();
            int space = 0;
            while (space < content.length() && !Character.isWhitespace(content.charAt(space)))
                space++;
            node.text = content.substring(0, space);
            node.value = content.substring(space).trim();
            if (LA(1) == PRAGMA) {
                node.addChild(parseValue());
            } else {
                expect(LBRACE, "'{'");
                // Empty braces leave the extension without a child.
                if (LA(1) != RBRACE)
                    node.addChild(parseExpr());
                expect(RBRACE, "'}'");
            }
            return node;
        }
        return parsePath();
    }

    // Paths

    private AstNode parsePath() {
        if (LA(1) == SLASH) {
            AstNode root = node(ROOT, consume());
            // The root is taken from the focus in force at the slash.
            root.addChild(focusRef(root));
            // A lone "/" is just the ROOT node when no step follows.
            return startsStep() ? parseRelativePath(root) : root;
        }
        if (LA(1) == DSLASH) {
            AstNode root = node(ROOT, consume());
            root.addChild(focusRef(root));
            // "//a" becomes NAME_TEST a over AXIS_CHILD over AXIS_DESCENDANT_OR_SELF over ROOT of
            // the focus.
            return parseRelativePath(axis(AXIS_DESCENDANT_OR_SELF, root, root));
        }
        return parseRelativePath(null);
    }

    private AstNode parseRelativePath(AstNode left) {
        AstNode path = parseStep(left);
        while (LA(1) == SLASH || LA(1) == DSLASH) {
            Token slash = consume();
            // A "//" between steps inserts a descendant-or-self axis on the path so far before the
            // next step.
            path = parseStep(slash.getType() == SLASH ? path : axis(AXIS_DESCENDANT_OR_SELF, path, path));
        }
        return path;
    }

    /**
     * Parses a step applied to the nodes of left, or, for the first step (left null), to the focus.
     * An axis step without predicates takes left as its input; any other step is evaluated with
     * each item of left as focus, under a PATH node.
     */
    private AstNode parseStep(AstNode left) {
        Token start = LT(1);
        AstNode step = null;
        // Only an axis step is tried here; whether a predicate follows decides how it is attached
        // below.
        if (startsAxisStep())
            step = parseAxisStep();
        if (step != null && (left == null || LA(1) != LBRACKET)) {
            // With no predicate, or as the first step, the axis takes its input directly;
            // predicates then filter the whole step result.
            innermost(step).addChild(left != null ? left : focusRef(step));
            return parsePredicates(step);
        }
        // A first step that is not an axis step is a primary expression, filtered by any
        // predicates.
        if (left == null)
            return parsePredicates(parsePrimary());
        // A later step with predicates, or a primary after "/", runs once per item of left; this
        // makes "x/a[1]" PATH(x, FILTER(a from the PATH focus, 1)), so [1] counts within each
        // context node.
        AstNode path = node(PATH, start);
        VarDecl outerFocus = focus;
        VarDecl outerPosition = focusPosition;
        // Fresh focus variables are created in the current frame and stay in force while the step
        // and its predicates are parsed.
        path.varDecl = focus = var(".", true, frame);
        path.positionalVar = focusPosition = var("position()", true, frame);
        if (step != null)
            innermost(step).addChild(focusRef(step));
        else
            step = parsePrimary();
        path.addChild(left);
        path.addChild(parsePredicates(step));
        // Restores the outer focus so the following steps and operators see it again.
        focus = outerFocus;
        focusPosition = outerPosition;
        return path;
    }

    private AstNode parsePredicates(AstNode expr) {
        while (LA(1) == LBRACKET) {
            // Consecutive predicates nest: "e[p][q]" becomes FILTER(FILTER(e, p), q).
            AstNode filter = node(FILTER, consume());
            VarDecl outerFocus = focus;
            VarDecl outerPosition = focusPosition;
            // Each predicate gets its own focus and position, bound to the items of the expression
            // it filters.
            filter.varDecl = focus = var(".", true, frame);
            filter.positionalVar = focusPosition = var("position()", true, frame);
            filter.addChild(expr);
            filter.addChild(parseExpr());
            // The outer focus is restored before ']' is checked.
            focus = outerFocus;
            focusPosition = outerPosition;
            expect(RBRACKET, "']'");
            expr = filter;
        }
        return expr;
    }

    /** Returns the axis node of a step, which gets the step's input as its child. */
    private static AstNode innermost(AstNode step) {
        // A step is either a bare axis node, as from "..", "node()" or the "//" step, or a test
        // node whose first child is its axis.
        return step.getType() >= AXIS_DESCENDANT_OR_SELF && step.getType() <= AXIS_ANCESTOR_OR_SELF ? step : step.getChild(0);
    }

    private boolean startsStep() {
        switch (LA(1)) {
        // After a lone "/", these tokens or any name mean a relative path follows.
        case AT: case DOT: case DOTDOT: case STAR: case MULTIPLY: case VARIABLE: case LPAREN: case STRING: case INTEGER:
        case DECIMAL: case DOUBLE: case TAG_OPEN: case DIR_COMMENT: case DIR_PI: case WILDCARD_CALL:
            return true;
        default:
            return isName(1);
        }
    }

    private boolean startsAxisStep() {
        switch (LA(1)) {
        // "@", "..", and "*" always begin an axis step.
        case AT: case DOTDOT: case STAR: case MULTIPLY:
            return true;
        default:
            if (!isName(1))
                return false;
            String name = LT(1).getText();
            switch (LA(2)) {
            case COLONCOLON:
                return true;
            case LPAREN:
                // A name before '(' is an axis step only when it is a kind test; otherwise it is a
                // function call.
                return KIND_TESTS.contains(name);
            case LBRACE:
                // A name before '{' is a name step unless it is one of the constructor keywords.
                return !Arrays.asList("ordered", "unordered", "document", "text", "comment", "element", "attribute",
                        "processing-instruction").contains(name);
            default:
                // Otherwise a name step, except "element foo {", "attribute foo {" and
                // "processing-instruction foo {", which are constructors.
                return !(Arrays.asList("element", "attribute", "processing-instruction").contains(name) && isName(2)
                        && LA(3) == LBRACE);
            }
        }
    }

    /** Parses an axis and node test; the axis node is left without its input. */
    private AstNode parseAxisStep() {
        Token start = LT(1);
        int axis = -1;
        if (LA(1) == DOTDOT) {
            consume();
            // ".." is a parent axis node without a test.
            return node(AXIS_PARENT, start);
        }
        if (LA(1) == AT) {
            consume();
            axis = AXIS_ATTRIBUTE;
        } else if (LA(2) == COLONCOLON) {
            // An explicit "axis::" must name one of the axes in AXES.
            Integer named = AXES.get(start.getText());
            if (named == null)
                throw error(start, "Unknown axis '" + start.getText() + "'");
            axis = named;
            consume();
            consume();
        }
        Token test = LT(1);
        if (LA(1) == STAR || LA(1) == MULTIPLY) {
            consume();
            // With no explicit axis "*" uses the child axis; the test takes its position from the
            // axis node, which is positioned at "*".
            return test(WILDCARD_TEST, "*", axis(axis < 0 ? AXIS_CHILD : axis, null, test));
        }
        if (!isName(1))
            throw unexpected(test);
        if (LA(2) == LPAREN && KIND_TESTS.contains(test.getText())) {
            AstNode kind = parseKindTest();
            // Without an explicit axis, attribute() and schema-attribute() use the attribute axis
            // and the other kind tests the child axis; so "attribute(id)" alone searches
            // attributes.
            if (axis < 0)
                axis = kind.getType() == TYPE_ATTRIBUTE || kind.getType() == TYPE_SCHEMA_ATTRIBUTE ? AXIS_ATTRIBUTE : AXIS_CHILD;
            AstNode axisNode = axis(axis, null, start);
            // node() matches every node, so the bare axis node stands for the step.
            if (kind.getType() == TYPE_NODE)
                return axisNode;
            AstNode node = node(KIND_TEST, test);
            node.addChild(axisNode);
            node.addChild(kind);
            return node;
        }
        consume();
        AstNode axisNode = axis(axis < 0 ? AXIS_CHILD : axis, null, start);
        // Names that TokenUtils.isWildcard accepts become WILDCARD_TEST, other names NAME_TEST;
        // the axis is positioned at the step's first token.
        return test(TokenUtils.isWildcard(test.getText()) ? WILDCARD_TEST : NAME_TEST, test.getText(), axisNode);
    }

    private AstNode test(int type, String name, AstNode axis) {
        AstNode node = new AstNode(type);
        // The axis becomes the test's first child, which innermost relies on to attach the input.
        node.copyAttributesFrom(axis);
        node.text = name;
        node.addChild(axis);
        return node;
    }

    private AstNode axis(int type, AstNode input, Token at) {
        AstNode node = node(type, at);
        if (input != null)
            node.addChild(input);
        return node;
    }

    private AstNode axis(int type, AstNode input, AstNode at) {
        AstNode node = new AstNode(type);
        // The node takes its position from an existing node, for the descendant-or-self axis that
        // "//" implies.
        node.line = at.line;
        node.column = at.column;
        node.addChild(input);
        return node;
    }

    // Primary expressions

    private AstNode parsePrimary() {
        Token t = LT(1);
        switch (t.getType()) {
        case STRING:
            return literal(STRING_LITERAL, consume());
        case INTEGER:
            return literal(INTEGER_LITERAL, consume());
        case DECIMAL:
            return literal(DECIMAL_LITERAL, consume());
        case DOUBLE:
            return literal(DOUBLE_LITERAL, consume());
        case VARIABLE:
            // A variable reference is bound now to the innermost visible declaration, or to a
            // global.
            return reference(resolve(consume().getText()), t);
        case DOT:
            consume();
            // The VARREF made here serves only for position: focusRef creates the reference to the
            // focus.
            return focusRef(node(VARREF, t));
        case LPAREN:
            consume();
            if (LA(1) == RPAREN) {
                // "()" is an empty SEQUENCE node.
                consume();
                return node(SEQUENCE, t);
            }
            // Parentheses add no node of their own; the inner expression is returned.
            AstNode expr = parseExpr();
            expect(RPAREN, "')'");
            return expr;
        case TAG_OPEN:
            return parseDirectElement();
        case DIR_COMMENT:
            return literal(DIRECT_COMMENT, consume());
        case DIR_PI:
            return directPI(consume());
        case WILDCARD_CALL:
            throw error(t, "A wildcard cannot be a function name");
        default:
            // Only a name gets past here; it is a constructor or a function call.
            if (!isName(1))
                throw unexpected(t);
        }
        String name = t.getText();
        if (LA(2) == LBRACE) {
            // Consumes the keyword; enclosedChild or parseEnclosed then expect the '{'.
            consume();
            switch (name) {
            case "ordered":
                return enclosedChild(ORDERED, t, true);
            case "unordered":
                return enclosedChild(UNORDERED, t, true);
            case "document":
                return enclosedChild(COMPUTED_DOCUMENT, t, true);
            case "text":
                return enclosedChild(COMPUTED_TEXT, t, true);
            case "comment":
                return enclosedChild(COMPUTED_COMMENT, t, true);
            default:
                // element, attribute or processing-instruction with a computed name
                AstNode node = node(name.equals("element") ? COMPUTED_ELEMENT : name.equals("attribute") ? COMPUTED_ATTRIBUTE
                        : COMPUTED_PI, t);
                // The computed name is the first child; the content, if any, comes second.
                node.addChild(parseEnclosed());
                return enclosedChild(node, false);
            }
        }
        // A name not followed by '(' here is a constructor keyword with a literal name, as in
        // "element foo { ... }".
        if (LA(2) != LPAREN) {
            // element, attribute or processing-instruction with a literal name
            AstNode node = node(name.equals("element") ? COMPUTED_ELEMENT : name.equals("attribute") ? COMPUTED_ATTRIBUTE
                    : COMPUTED_PI, consume());
            // A processing-instruction name may not have a prefix; element and attribute names
            // may.
            node.text = (name.equals("processing-instruction") ? ncName(consume()) : qName(consume())).getText();
            return enclosedChild(node, false);
        }
        consume();
        // The call name is validated as a lexical QName before the reserved-name check.
        qName(t);
        // Reserved names cannot be called without a prefix, e.g. "item()" as an expression is
        // rejected.
        if (RESERVED.contains(name))
            throw error(t, "'" + name + "' cannot be called as a function");
        AstNode call = node(FUNCTION_CALL, t);
        call.text = name;
        // The call records the focus and position in force at the call site.
        call.varDecl = focus;
        call.positionalVar = focusPosition;
        // Consumes '('.
        consume();
        if (LA(1) != RPAREN) {
            do {
                if (LA(1) == COMMA)
                    consume();
                call.addChild(parseExprSingle());
            } while (LA(1) == COMMA);
        }
        expect(RPAREN, "')'");
        return call;
    }

    private AstNode enclosedChild(int type, Token at, boolean required) {
        return enclosedChild(node(type, at), required);
    }

    /** Parses "{ Expr }" into the node's last child; without required, the braces may be empty. */
    private AstNode enclosedChild(AstNode node, boolean required) {
        expect(LBRACE, "'{'");
        // With required the braces must hold an expression; otherwise empty braces leave the node
        // without content.
        if (required || LA(1) != RBRACE)
            node.addChild(parseExpr());
        expect(RBRACE, "'}'");
        return node;
    }

    private AstNode parseEnclosed() {
        expect(LBRACE, "'{'");
        // No node is added for the braces; the enclosed expression is returned.
        AstNode expr = parseExpr();
        expect(RBRACE, "'}'");
        return expr;
    }

    private AstNode directPI(Token t) {
        AstNode node = node(DIRECT_PI, t);
        String content = t.getText();
        int end = 0;
        // The target is the leading run of name characters of the token text.
        while (end < content.length() && XQueryLexer.isNameChar(content.charAt(end)))
            end++;
        node.text = content.substring(0, end);
        // The target must be non-empty, start with a name-start character, not be "xml" in any
        // letter case, and be followed by whitespace or the end.
        if (end == 0 || !XQueryLexer.isNameStart(content.charAt(0)) || node.text.equalsIgnoreCase("xml")
                || end < content.length() && !Character.isWhitespace(content.charAt(end)))
            throw error(t, "Invalid processing instruction target");
        // Only leading whitespace is removed from the content; trailing whitespace is kept.
        node.value = content.substring(end).replaceFirst("^\\s+", "");
        return node;
    }

    private AstNode parseDirectElement() {
        Token open = consume();
        Token name = expect(TAG_NAME, "an element name");
        AstNode element = node(ELEMENT, open);
        element.text = name.getText();
        // Attributes are read until the first non-name token.
        while (LA(1) == TAG_NAME) {
            Token attributeName = consume();
            expect(ATTR_EQ, "'='");
            expect(QUOTE_OPEN, "a quote");
            String qname = attributeName.getText();
            // Both the default declaration "xmlns" and prefixed "xmlns:p" are namespace
            // declarations.
            boolean namespace = qname.equals("xmlns") || qname.startsWith("xmlns:");
            AstNode attribute = node(namespace ? NAMESPACE_ATTR : ATTRIBUTE, attributeName);
            StringBuilder chars = null;
            while (LA(1) != QUOTE_CLOSE) {
                Token t = consume();
                // Adjacent literal characters and character references merge into one TEXT child,
                // whose text is rewritten as each piece arrives.
                if (t.getType() == CHARS || t.getType() == CHAR_REF) {
                    if (chars == null) {
                        chars = new StringBuilder();
                        attribute.addChild(node(TEXT, t));
                    }
                    // attribute value normalization turns literal whitespace into spaces
                    chars.append(t.getType() == CHARS ? t.getText().replaceAll("[\t\n\r]", " ") : t.getText());
                    attribute.getChild(attribute.getChildCount() - 1).text = chars.toString();
                } else if (t.getType() == LBRACE) {
                    if (namespace)
                        throw new MinetraXQueryParseException(location(t), "XQST0022",
                                "A namespace declaration attribute must be a literal");
                    // An enclosed expression ends the text run, so characters after it start a new
                    // TEXT child.
                    chars = null;
                    AstNode enclosed = node(ENCLOSED, t);
                    enclosed.addChild(parseExpr());
                    expect(RBRACE, "'}'");
                    attribute.addChild(enclosed);
                } else {
                    throw unexpected(t);
                }
            }
            // Consumes the closing quote.
            consume();
            if (namespace) {
                // "xmlns" gives the empty prefix and "xmlns:p" gives "p", since "xmlns:" is six
                // characters long; the URI is the literal text and the children are dropped.
                attribute.text = qname.equals("xmlns") ? "" : qname.substring(6);
                attribute.value = chars == null ? "" : chars.toString();
                attribute.clearChildren();
            } else {
                attribute.text = qname;
            }
            element.addChild(attribute);
        }
        // An empty element tag has attributes only, no content.
        if (LA(1) == EMPTY_TAG_CLOSE) {
            consume();
            return element;
        }
        expect(TAG_CLOSE, "'>'");
        // Content children follow the attribute children; the CDATA pass below starts at this
        // index.
        int contentStart = element.getChildCount();
        StringBuilder chars = null;
        boolean whitespace = false;
        while (LA(1) != END_TAG_OPEN) {
            if (LA(1) == TAG_OPEN) {
                // A nested element ends the current text run.
                element.addChild(parseDirectElement());
                chars = null;
                continue;
            }
            Token t = consume();
            switch (t.getType()) {
            case CHARS:
            case CHAR_REF:
                if (chars == null) {
                    chars = new StringBuilder();
                    // A new run starts as boundary whitespace and keeps that flag only while every
                    // piece is literal whitespace; a character reference makes the run
                    // non-boundary.
                    whitespace = true;
                    element.addChild(node(TEXT, t));
                }
                chars.append(t.getText());
                whitespace &= t.getType() == CHARS && t.getText().matches("[ \t\r\n]*");
                element.getChild(element.getChildCount() - 1).text = chars.toString();
                element.getChild(element.getChildCount() - 1).flags = whitespace ? AstNode.BOUNDARY : 0;
                // Skips the reset below so the next characters extend this run.
                continue;
            case CDATA:
                element.addChild(literal(CDATA_SECTION, t));
                break;
            case LBRACE:
                AstNode enclosed = node(ENCLOSED, t);
                enclosed.addChild(parseExpr());
                expect(RBRACE, "'}'");
                element.addChild(enclosed);
                break;
            case DIR_COMMENT:
                element.addChild(literal(DIRECT_COMMENT, t));
                break;
            case DIR_PI:
                element.addChild(directPI(t));
                break;
            default:
                throw unexpected(t);
            }
            // Every other kind of content ends the text run.
            chars = null;
        }
        // Consumes the end tag opener.
        consume();
        Token endName = expect(TAG_NAME, "an element name");
        // End and start names must match exactly as written, prefix included.
        if (!endName.getText().equals(name.getText()))
            throw error(endName, "End tag </" + endName.getText() + "> does not match start tag <" + name.getText() + ">");
        expect(TAG_CLOSE, "'>'");
        // whitespace next to a CDATA section is not boundary whitespace
        for (int i = contentStart; i < element.getChildCount(); i++) {
            AstNode child = element.getChild(i);
            if (child.getType() == TEXT && (i > contentStart && element.getChild(i - 1).getType() == CDATA_SECTION
                    || i + 1 < element.getChildCount() && element.getChild(i + 1).getType() == CDATA_SECTION))
                child.flags = 0;
        }
        return element;
    }

    // Types

    private AstNode parseSequenceType() {
        AstNode type = node(SEQUENCE_TYPE, LT(1));
        // empty-sequence() has no child and no occurrence indicator.
        if (isKeyword(1, "empty-sequence") && LA(2) == LPAREN) {
            consume();
            consume();
            expect(RPAREN, "')'");
            return type;
        }
        // item() is parsed with the kind tests even though it is not in KIND_TESTS.
        if (isName(1) && LA(2) == LPAREN && (KIND_TESTS.contains(LT(1).getText()) || isKeyword(1, "item"))) {
            type.addChild(parseKindTest());
        } else {
            AstNode atomic = node(TYPE_ATOMIC, LT(1));
            // Anything else must be an atomic type QName.
            atomic.text = qName(consume()).getText();
            type.addChild(atomic);
        }
        // An occurrence indicator after the item type sets the flags; both star token types mean
        // zero or more.
        switch (LA(1)) {
        case QUESTION:
            consume();
            type.flags = AstNode.ZERO_OR_ONE;
            break;
        case STAR:
        case MULTIPLY:
            consume();
            type.flags = AstNode.ZERO_OR_MORE;
            break;
        case PLUS:
            consume();
            type.flags = AstNode.ONE_OR_MORE;
            break;
        default:
        }
        return type;
    }

    private AstNode parseSingleType() {
        AstNode type = node(SEQUENCE_TYPE, LT(1));
        AstNode atomic = node(TYPE_ATOMIC, LT(1));
        atomic.text = qName(consume()).getText();
        type.addChild(atomic);
        // A single type accepts only '?' as its occurrence indicator.
        if (LA(1) == QUESTION) {
            consume();
            type.flags = AstNode.ZERO_OR_ONE;
        }
        return type;
    }

    private AstNode parseKindTest() {
        // The kind name token; the caller has checked that '(' follows it.
        Token name = consume();
        expect(LPAREN, "'('");
        AstNode kind;
        switch (name.getText()) {
        case "item":
            kind = node(TYPE_ITEM, name);
            break;
        case "node":
            kind = node(TYPE_NODE, name);
            break;
        case "text":
            kind = node(TYPE_TEXT, name);
            break;
        case "comment":
            kind = node(TYPE_COMMENT, name);
            break;
        case "processing-instruction":
            kind = node(TYPE_PI, name);
            if (LA(1) == STRING)
                kind.text = consume().getText().trim();
            else if (LA(1) != RPAREN)
                kind.text = ncName(consume()).getText();
            break;
        case "document-node":
            kind = node(TYPE_DOCUMENT, name);
            // document-node() may hold an element() or schema-element() test as its child.
            if (isKeyword(1, "element") || isKeyword(1, "schema-element")) {
                if (LA(2) != LPAREN)
                    throw unexpected(LT(2));
                kind.addChild(parseKindTest());
            }
            break;
        case "schema-element":
        case "schema-attribute":
            kind = node(name.getText().equals("schema-element") ? TYPE_SCHEMA_ELEMENT : TYPE_SCHEMA_ATTRIBUTE, name);
            // schema-element and schema-attribute require a name.
            kind.text = qName(consume()).getText();
            break;
        default:
            // element or attribute
            kind = node(name.getText().equals("element") ? TYPE_ELEMENT : TYPE_ATTRIBUTE, name);
            if (LA(1) != RPAREN) {
                // The name may be "*"; a type name may follow after a comma, and only element()
                // takes the "?" that marks it nillable, so "element(*, xs:string?)" gives text
                // "*", value "xs:string" and NILLABLE.
                kind.text = LA(1) == STAR || LA(1) == MULTIPLY ? consume().getText() : qName(consume()).getText();
                if (LA(1) == COMMA) {
                    consume();
                    kind.value = qName(consume()).getText();
                    if (kind.getType() == TYPE_ELEMENT && LA(1) == QUESTION) {
                        consume();
                        kind.flags = AstNode.NILLABLE;
                    }
                }
            }
        }
        // Every kind test ends with ')'.
        expect(RPAREN, "')'");
        return kind;
    }

    // Variables

    private VarDecl var(String name, boolean singleValued, int[] varFrame) {
        // The slot is not assigned here; the declaring code or the first reference takes it from
        // the frame recorded below, and a null frame means the current one.
        VarDecl var = new VarDecl(++varIds, name);
        var.singleValued = singleValued;
        frames.put(var, varFrame != null ? varFrame : frame);
        return var;
    }

    /** Sets a declared type; a variable typed to hold one item is single valued. */
    private static void typeOf(VarDecl var, AstNode type) {
        // Null means no declared type, which leaves the variable unchanged.
        if (type == null)
            return;
        var.type = type;
        // A type with one child and flags equal to AstNode.ONE makes the variable single valued;
        // empty-sequence(), having no child, never does.
        var.singleValued |= type.getChildCount() == 1 && type.flags == AstNode.ONE;
    }

    private VarDecl resolve(String name) {
        // Searching from the innermost binding lets a later binding shadow an earlier one: in "let
        // $x := 1 let $x := 2 return $x" the reference is the second $x.
        for (int i = scope.size() - 1; i >= 0; i--)
            if (scope.get(i).name.equals(name))
                return scope.get(i);
        VarDecl global = globals.get(name);
        if (global == null) {
            // declared later in the prolog, or in an imported module
            global = var(name, false, moduleFrame);
            globals.put(name, global);
        }
        return global;
    }

    private void popScope(int mark) {
        // Removes only bindings added after the mark, so nested constructs unwind in order.
        while (scope.size() > mark)
            scope.remove(scope.size() - 1);
    }

    private AstNode reference(VarDecl var, Token at) {
        AstNode ref = node(VARREF, at);
        ref.varDecl = var;
        // Slots are allocated on first reference, so a variable never referenced takes no slot; in
        // a function with two parameters the first referenced local gets slot 3.
        if (var.index < 0)
            var.index = frames.get(var)[0]++;
        return ref;
    }

    /** Returns a VARREF of the focus, at the position of the given node. */
    private AstNode focusRef(AstNode at) {
        // The reference is positioned at the given node rather than at the current token.
        AstNode ref = reference(focus, LT(1));
        ref.line = at.line;
        ref.column = at.column;
        return ref;
    }

    // Tokens

    private Token LT(int k) {
        return input.LT(k);
    }

    private int LA(int k) {
        return input.LA(k);
    }

    private Token consume() {
        Token t = input.LT(1);
        // Returns the token it consumed, so callers can keep its text or position.
        input.consume();
        return t;
    }

    /** True for a NAME token, also one that OperatorTokenSource retyped. */
    private boolean isName(int k) {
        switch (LA(k)) {
        // AND, OR, DIV and MOD still count as names, so "and", "or", "div" and "mod" can be
        // matched as keywords or used as names.
        case NAME: case FUNCTION_NAME: case AND: case OR: case DIV: case MOD:
            return true;
        default:
            return false;
        }
    }

    private boolean isKeyword(int k, String keyword) {
        // Keywords match by exact, case-sensitive text on a name token.
        return isName(k) && LT(k).getText().equals(keyword);
    }

    private boolean isOperator(String keyword) {
        return isKeyword(1, keyword);
    }

    private Token expect(int type, String what) {
        if (LA(1) != type)
            throw error(LT(1), "Expected " + what + " but found " + describe(LT(1)));
        // Returns the consumed token for callers that need its text.
        return consume();
    }

    private Token expectKeyword(String keyword) {
        if (!isKeyword(1, keyword))
            throw error(LT(1), "Expected '" + keyword + "' but found " + describe(LT(1)));
        return consume();
    }

    /** Consumes one of the keywords and returns it. */
    private String keyword(String... keywords) {
        // Returns the matched keyword's text, which callers store as an option value.
        if (isName(1) && Arrays.asList(keywords).contains(LT(1).getText()))
            return consume().getText();
        throw error(LT(1), "Expected one of " + Arrays.toString(keywords) + " but found " + describe(LT(1)));
    }

    private Token qName(Token t) {
        // Accepts only name-like tokens and rejects a name that TokenUtils.isWildcard accepts; the
        // && chain binds before the final ||.
        if (t.getType() != NAME && t.getType() != FUNCTION_NAME && t.getType() != AND && t.getType() != OR && t.getType() != DIV
                && t.getType() != MOD || TokenUtils.isWildcard(t.getText()))
            throw error(t, "Expected a name but found " + describe(t));
        return t;
    }

    private Token ncName(Token t) {
        // An NCName is a valid QName without a colon.
        if (qName(t).getText().indexOf(':') >= 0)
            throw error(t, "Expected a name without prefix but found " + describe(t));
        return t;
    }

    private AstNode node(int type, Token at) {
        AstNode node = new AstNode(type);
        node.line = at.getLine();
        // Token columns count from 0, node columns from 1.
        node.column = at.getCharPositionInLine() + 1;
        return node;
    }

    private AstNode literal(int type, Token t) {
        AstNode node = node(type, t);
        node.text = t.getText();
        return node;
    }

    /** Consumes an operator and returns its node, with the left operand as first child. */
    private AstNode operator(int type, AstNode left) {
        // The operator token gives the node its position and is consumed here, so callers read the
        // token type before calling.
        AstNode node = node(type, consume());
        node.addChild(left);
        return node;
    }

    private XQueryStackTraceElement location(Token t) {
        // Used for static errors with their own codes, such as XQST0049 and XQST0022, at the
        // token's 1-based position.
        return new XQueryStackTraceElement(sourceName, t.getLine(), t.getCharPositionInLine() + 1, null, null);
    }

    private MinetraXQueryParseException error(Token t, String message) {
        return XQueryLexer.syntaxError(sourceName, t.getLine(), t.getCharPositionInLine() + 1, message);
    }

    private MinetraXQueryParseException unexpected(Token t) {
        return error(t, "Unexpected " + describe(t));
    }

    private static String describe(Token t) {
        // The end of input is reported as "end of query" instead of the token text.
        return t.getType() == Token.EOF ? "end of query" : "'" + t.getText() + "'";
    }
}

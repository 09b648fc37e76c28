/*
 * Parses the content specification of an XML-style element declaration from a token stream into an
 * ANTLR 3 tree: EMPTY, ANY, a mixed #PCDATA model, or a parenthesised model of child names.
 * contentspec is the entry point; it picks empty, any, mixed or children by lookahead and then
 * requires end of input. children and cp reach nested groups by recursing through choiceORseq, and
 * name produces the NAME leaves. Every rule builds its nodes through the shared adaptor field, and
 * every sub-rule call is preceded by pushFollow and followed by state._fsp--, so those two steps
 * must stay paired. Separator and suffix tokens become tree roots over whatever was parsed before
 * them.
 */
package xDB.core;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.FailedPredicateException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.RewriteRuleSubtreeStream;
import org.antlr.runtime.tree.RewriteRuleTokenStream;
import org.antlr.runtime.tree.TreeAdaptor;

public class EltDeclarationParser extends Parser {
    /**
     * The index of each entry is the token type number tested in the LA and match calls below, for
     * example 6 is NAME, 7 PCDATA, 8 PIPE, 9 TIMES, 15 '(' and 16 ')'; EMPTY (4) and ANY (5) are
     * only used here as types for nodes built by empty() and any().
     */
    public static final String[] tokenNames = new String[]{
       "<invalid>", "<EOR>", "<DOWN>", "<UP>", 
        "EMPTY", "ANY", "NAME", "PCDATA", "PIPE", "TIMES", 
        "QUESTION_MARK", "PLUS", "COMMA", "NAMESTART", "NAMECHAR", 
        "'('", "')'"
    };
  
    public EltDeclarationParser(TokenStream input) {
        // Starts with fresh recognizer state, so follow stack, error flags and backtracking level
        // begin empty.
        this(input, new RecognizerSharedState());
    }

    public EltDeclarationParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
         // The adaptor must exist before any rule runs, because every rule calls adaptor.nil,
         // create or becomeRoot; since the field is public and not final, a caller can replace it
         // before parsing to get a different node type.
         adaptor = new CommonTreeAdaptor();
    }

    public TreeAdaptor adaptor;

    public String[] getTokenNames() { return EltDeclarationParser.tokenNames; }
    public String getGrammarFileName() { return "com/example/core/parser/EltDeclaration.g"; }


    /**
     * Holds the rule's start and stop tokens, inherited from ParserRuleReturnScope, plus the tree
     * the rule built; the other *_return classes follow the same pattern.
     */
    public static class contentspec_return extends ParserRuleReturnScope {
        public Object tree;
        public Object getTree() { return tree; }
    };

    // contentspec : ( empty | any | mixed | children ) EOF !
    public final contentspec_return contentspec() throws RecognitionException {
        contentspec_return retval = new contentspec_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token EOF4=null;
        empty_return empty1 = null;

        any_return any2 = null;

        mixed_return mixed3 = null;

        children_return children5 = null;


        Object EOF4_tree=null;

        try {
            {
            // root_0 starts as a nil list node; the chosen sub-rule's tree is added to it, and
            // rulePostProcessing later collapses a nil node with one child into that child, so
            // callers see the sub-rule's tree directly.
            root_0 = (Object)adaptor.nil();

            // One or two tokens of lookahead choose the alternative: a NAME leads to empty or any,
            // chosen by the token's text; '(' leads to mixed when the next token is PCDATA and to
            // children when it is NAME or '('; any other first token throws NoViableAltException.
            int alt1=4;
            int LA1_0 = input.LA(1);

            if ( (LA1_0==6) ) {
                int LA1_1 = input.LA(2);

                // Example: input EMPTY is a NAME token with text "EMPTY", so alt1 becomes 1; a
                // NAME with any other text, such as "foo", fails both tests and throws. The
                // comparison uses String.equals, so it is case-sensitive.
                if ( ( "EMPTY".equals(input.LT(1).getText())) ) {
                    alt1=1;
                }
                else if ( ( "ANY".equals(input.LT(1).getText())) ) {
                    alt1=2;
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("", 1, 1, input);

                    throw nvae;
                }
            }
            else if ( (LA1_0==15) ) {
                int LA1_2 = input.LA(2);

                // Example: "(#PCDATA|a)*" gives '(' then PCDATA, so alt 3; "(a,b)" gives '(' then
                // NAME and "((a))" gives '(' then '(', so alt 4; "()" gives '(' then ')' and
                // throws.
                if ( (LA1_2==7) ) {
                    alt1=3;
                }
                else if ( (LA1_2==6||LA1_2==15) ) {
                    alt1=4;
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("", 1, 2, input);

                    throw nvae;
                }
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 1, 0, input);

                throw nvae;
            }
            switch (alt1) {
                case 1 :
                    {
                    // pushFollow records which tokens may follow the sub-rule so match can use
                    // them for error recovery; the _fsp-- right after the call pops that entry
                    // again.
                    pushFollow(FOLLOW_empty_in_contentspec36);
                    empty1=empty();

                    state._fsp--;

                    adaptor.addChild(root_0, empty1.getTree());

                    }
                    break;
                case 2 :
                    {
                    pushFollow(FOLLOW_any_in_contentspec38);
                    any2=any();

                    state._fsp--;

                    adaptor.addChild(root_0, any2.getTree());

                    }
                    break;
                case 3 :
                    {
                    pushFollow(FOLLOW_mixed_in_contentspec40);
                    mixed3=mixed();

                    state._fsp--;

                    adaptor.addChild(root_0, mixed3.getTree());

                    }
                    break;
                case 4 :
                    {
                    pushFollow(FOLLOW_children_in_contentspec42);
                    children5=children();

                    state._fsp--;

                    adaptor.addChild(root_0, children5.getTree());

                    }
                    break;

            }

            // Requires end of input after the content spec, so anything left over, such as the b
            // in "(a)b", is reported by match as a mismatch; per the rule comment the EOF token is
            // not put in the tree.
            EOF4=(Token)match(input,Token.EOF,FOLLOW_EOF_in_contentspec45); 

            }

            // LT(-1) is the last token consumed, which together with start sets the token range
            // recorded on the result tree.
            retval.stop = input.LT(-1);

            retval.tree = (Object)adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        finally {
        }
        // There is no catch block, so exceptions thrown in this method, such as
        // NoViableAltException, propagate to the caller instead of being reported and recovered
        // here.
        return retval;
    }


    public static class empty_return extends ParserRuleReturnScope {
        public Object tree;
        public Object getTree() { return tree; }
    };

    // empty : {...}? NAME -> EMPTY
    public final empty_return empty() throws RecognitionException {
        empty_return retval = new empty_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token NAME6=null;

        Object NAME6_tree=null;
        RewriteRuleTokenStream stream_NAME=new RewriteRuleTokenStream(adaptor,"token NAME");

        try {
            {
            // Semantic predicate: it checks the text of the current token before it is matched as
            // a NAME, so without it any name would be accepted as EMPTY; text other than "EMPTY"
            // throws FailedPredicateException.
            if ( !( "EMPTY".equals(input.LT(1).getText()) ) ) {
                throw new FailedPredicateException(input, "empty", " \"EMPTY\".equals(input.LT(1).getText()) ");
            }
            NAME6=(Token)match(input,6,FOLLOW_NAME_in_empty64);  
            stream_NAME.add(NAME6);


            {
            retval.tree = root_0;
            RewriteRuleSubtreeStream stream_retval=new RewriteRuleSubtreeStream(adaptor,"token retval",retval!=null?retval.tree:null);

            // The matched NAME is discarded; the rewrite builds a fresh node of the imaginary
            // EMPTY type (4), so the tree carries the keyword as its own token type rather than as
            // a NAME.
            root_0 = (Object)adaptor.nil();
            {
                adaptor.addChild(root_0, (Object)adaptor.create(4, "EMPTY"));

            }

            retval.tree = root_0;
            }

            retval.stop = input.LT(-1);

            retval.tree = (Object)adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

            }

        }

        finally {
        }
        return retval;
    }


    public static class any_return extends ParserRuleReturnScope {
        public Object tree;
        public Object getTree() { return tree; }
    };

    // any : {...}? NAME -> ANY
    public final any_return any() throws RecognitionException {
        any_return retval = new any_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token NAME7=null;

        Object NAME7_tree=null;
        RewriteRuleTokenStream stream_NAME=new RewriteRuleTokenStream(adaptor,"token NAME");

        try {
            {
            // Same text predicate as in empty(), here accepting only a NAME whose text is "ANY".
            if ( !( "ANY".equals(input.LT(1).getText()) ) ) {
                throw new FailedPredicateException(input, "any", " \"ANY\".equals(input.LT(1).getText()) ");
            }
            NAME7=(Token)match(input,6,FOLLOW_NAME_in_any84);  
            stream_NAME.add(NAME7);


            {
            retval.tree = root_0;
            RewriteRuleSubtreeStream stream_retval=new RewriteRuleSubtreeStream(adaptor,"token retval",retval!=null?retval.tree:null);

            root_0 = (Object)adaptor.nil();
            {
                // As in empty(), the NAME token is replaced by a new node of the imaginary ANY
                // type (5).
                adaptor.addChild(root_0, (Object)adaptor.create(5, "ANY"));

            }

            retval.tree = root_0;
            }

            retval.stop = input.LT(-1);

            retval.tree = (Object)adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

            }

        }

        finally {
        }
        return retval;
    }


    public static class mixed_return extends ParserRuleReturnScope {
        public Object tree;
        public Object getTree() { return tree; }
    };

    // mixed : '(' ! PCDATA ( PIPE ^ name )* ')' ! TIMES ^ | '(' ! PCDATA ')' !
    public final mixed_return mixed() throws RecognitionException {
        mixed_return retval = new mixed_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token char_literal8=null;
        Token PCDATA9=null;
        Token PIPE10=null;
        Token char_literal12=null;
        Token TIMES13=null;
        Token char_literal14=null;
        Token PCDATA15=null;
        Token char_literal16=null;
        name_return name11 = null;


        Object char_literal8_tree=null;
        Object PCDATA9_tree=null;
        Object PIPE10_tree=null;
        Object char_literal12_tree=null;
        Object TIMES13_tree=null;
        Object char_literal14_tree=null;
        Object PCDATA15_tree=null;
        Object char_literal16_tree=null;
        try {
            // Up to four tokens of lookahead are needed because both alternatives start with '('
            // PCDATA. Example: '(' PCDATA ')' EOF picks alt 2; '(' PCDATA ')' TIMES picks alt 1;
            // '(' PCDATA PIPE picks alt 1 at the third token. A ')' followed by anything other
            // than TIMES or end of input, or a PCDATA followed by neither ')' nor PIPE, throws
            // NoViableAltException.
            int alt3=2;
            int LA3_0 = input.LA(1);

            if ( (LA3_0==15) ) {
                int LA3_1 = input.LA(2);

                if ( (LA3_1==7) ) {
                    int LA3_2 = input.LA(3);

                    if ( (LA3_2==16) ) {
                        int LA3_3 = input.LA(4);

                        if ( (LA3_3==9) ) {
                            alt3=1;
                        }
                        else if ( (LA3_3==Token.EOF) ) {
                            alt3=2;
                        }
                        else {
                            NoViableAltException nvae =
                                new NoViableAltException("", 3, 3, input);

                            throw nvae;
                        }
                    }
                    else if ( (LA3_2==8) ) {
                        alt3=1;
                    }
                    else {
                        NoViableAltException nvae =
                            new NoViableAltException("", 3, 2, input);

                        throw nvae;
                    }
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("", 3, 1, input);

                    throw nvae;
                }
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 3, 0, input);

                throw nvae;
            }
            switch (alt3) {
                case 1 :
                    {
                    root_0 = (Object)adaptor.nil();

                    // The parentheses are matched but never added to the tree, so the PCDATA node
                    // becomes the first child of root_0.
                    char_literal8=(Token)match(input,15,FOLLOW_15_in_mixed105);  
                    PCDATA9=(Token)match(input,7,FOLLOW_PCDATA_in_mixed107);  
                    PCDATA9_tree = (Object)adaptor.create(PCDATA9);
                    adaptor.addChild(root_0, PCDATA9_tree);

                    // ( PIPE ^ name )*
                    loop2:
                    do {
                        int alt2=2;
                        int LA2_0 = input.LA(1);

                        if ( (LA2_0==8) ) {
                            alt2=1;
                        }


                        switch (alt2) {
                    	case 1 :
                    	    {
                    	    PIPE10=(Token)match(input,8,FOLLOW_PIPE_in_mixed114);  
                    	    PIPE10_tree = (Object)adaptor.create(PIPE10);
                    	    // becomeRoot makes each PIPE the new root over the whole tree built so
                    	    // far, and the following name becomes its second child, so the tree
                    	    // nests to the left: "(#PCDATA|a|b)*" becomes TIMES over
                    	    // PIPE(PIPE(PCDATA a) b).
                    	    root_0 = (Object)adaptor.becomeRoot(PIPE10_tree, root_0);

                    	    pushFollow(FOLLOW_name_in_mixed116);
                    	    name11=name();

                    	    state._fsp--;

                    	    adaptor.addChild(root_0, name11.getTree());

                    	    }
                    	    break;

                    	default :
                    	    break loop2;
                        }
                    } while (true);

                    // Alt 1 must close with ")*": "(#PCDATA|a)" without the star fails when TIMES
                    // is matched; "(#PCDATA)*" skips the loop and yields TIMES(PCDATA).
                    char_literal12=(Token)match(input,16,FOLLOW_16_in_mixed124);  
                    TIMES13=(Token)match(input,9,FOLLOW_TIMES_in_mixed126);  
                    TIMES13_tree = (Object)adaptor.create(TIMES13);
                    root_0 = (Object)adaptor.becomeRoot(TIMES13_tree, root_0);

                    }
                    break;
                case 2 :
                    {
                    // Alt 2 is the plain "(#PCDATA)" form, whose result is just the PCDATA node.
                    root_0 = (Object)adaptor.nil();

                    char_literal14=(Token)match(input,15,FOLLOW_15_in_mixed150); 
                    PCDATA15=(Token)match(input,7,FOLLOW_PCDATA_in_mixed153); 
                    PCDATA15_tree = (Object)adaptor.create(PCDATA15);
                    adaptor.addChild(root_0, PCDATA15_tree);

                    char_literal16=(Token)match(input,16,FOLLOW_16_in_mixed155); 

                    }
                    break;

            }
            retval.stop = input.LT(-1);

            retval.tree = (Object)adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        finally {
        }
        return retval;
    }


    public static class children_return extends ParserRuleReturnScope {
        public Object tree;
        public Object getTree() { return tree; }
    };

    // children : choiceORseq ( QUESTION_MARK ^ | TIMES ^ | PLUS ^ )?
    public final children_return children() throws RecognitionException {
        children_return retval = new children_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token QUESTION_MARK18=null;
        Token TIMES19=null;
        Token PLUS20=null;
        choiceORseq_return choiceORseq17 = null;


        Object QUESTION_MARK18_tree=null;
        Object TIMES19_tree=null;
        Object PLUS20_tree=null;
        try {
            {
            // The group's tree goes into a nil root so an optional suffix below can become the
            // root over it.
            root_0 = (Object)adaptor.nil();

            pushFollow(FOLLOW_choiceORseq_in_children167);
            choiceORseq17=choiceORseq();

            state._fsp--;

            adaptor.addChild(root_0, choiceORseq17.getTree());

            // any other token leaves the choice without a suffix
            int alt4=4;
            // QUESTION_MARK (10), TIMES (9) or PLUS (11) picks a suffix; only one is consumed, so
            // in "(a)*+" the PLUS is left for contentspec's EOF match.
            switch ( input.LA(1) ) {
            case 10:
                {
                alt4=1;
                }
                break;
            case 9:
                {
                alt4=2;
                }
                break;
            case 11:
                {
                alt4=3;
                }
                break;
            default:
                break;
            }

            switch (alt4) {
                case 1 :
                    {
                    QUESTION_MARK18=(Token)match(input,10,FOLLOW_QUESTION_MARK_in_children173);  
                    QUESTION_MARK18_tree = (Object)adaptor.create(QUESTION_MARK18);
                    // The suffix becomes the root over the group's tree, for example "(a,b)+"
                    // becomes PLUS(COMMA(a b)).
                    root_0 = (Object)adaptor.becomeRoot(QUESTION_MARK18_tree, root_0);

                    }
                    break;
                case 2 :
                    {
                    TIMES19=(Token)match(input,9,FOLLOW_TIMES_in_children187);  
                    TIMES19_tree = (Object)adaptor.create(TIMES19);
                    root_0 = (Object)adaptor.becomeRoot(TIMES19_tree, root_0);

                    }
                    break;
                case 3 :
                    {
                    PLUS20=(Token)match(input,11,FOLLOW_PLUS_in_children201);  
                    PLUS20_tree = (Object)adaptor.create(PLUS20);
                    root_0 = (Object)adaptor.becomeRoot(PLUS20_tree, root_0);

                    }
                    break;

            }

            }

            retval.stop = input.LT(-1);

            retval.tree = (Object)adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        finally {
        }
        return retval;
    }


    public static class choiceORseq_return extends ParserRuleReturnScope {
        public Object tree;
        public Object getTree() { return tree; }
    };

    // choiceORseq : '(' ! cp ( ( PIPE ^ cp )+ | ( COMMA ^ cp )* ) ')' !
    public final choiceORseq_return choiceORseq() throws RecognitionException {
        choiceORseq_return retval = new choiceORseq_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token char_literal21=null;
        Token PIPE23=null;
        Token COMMA25=null;
        Token char_literal27=null;
        cp_return cp22 = null;

        cp_return cp24 = null;

        cp_return cp26 = null;


        Object char_literal21_tree=null;
        Object PIPE23_tree=null;
        Object COMMA25_tree=null;
        Object char_literal27_tree=null;

        try {
            {
            root_0 = (Object)adaptor.nil();

            // The opening '(' is matched but left out of the tree.
            char_literal21=(Token)match(input,15,FOLLOW_15_in_choiceORseq228); 

            pushFollow(FOLLOW_cp_in_choiceORseq230);
            cp22=cp();

            state._fsp--;

            adaptor.addChild(root_0, cp22.getTree());
            // After the first particle, PIPE selects a choice, while COMMA or ')' selects a
            // sequence, possibly of a single particle; any other token throws. Each loop takes
            // only its own separator and ')' must follow, so the separators cannot be mixed: in
            // "(a|b,c)" the COMMA arrives where ')' is matched.
            int alt9=2;
            int LA9_0 = input.LA(1);

            if ( (LA9_0==8) ) {
                alt9=1;
            }
            else if ( (LA9_0==12||LA9_0==16) ) {
                alt9=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 9, 0, input);

                throw nvae;
            }

            switch (alt9) {
                case 1 :
                    // ( PIPE ^ cp )+
                    {
                    // cnt7 counts PIPE iterations; the + loop throws EarlyExitException on zero
                    // iterations, which cannot happen here because alt9 was set to 1 on the same
                    // PIPE lookahead the first pass tests.
                    int cnt7=0;
                    loop7:
                    do {
                        int alt7=2;
                        int LA7_0 = input.LA(1);

                        if ( (LA7_0==8) ) {
                            alt7=1;
                        }


                        switch (alt7) {
                    	case 1 :
                    	    {
                    	    PIPE23=(Token)match(input,8,FOLLOW_PIPE_in_choiceORseq245); 
                    	    PIPE23_tree = (Object)adaptor.create(PIPE23);
                    	    // Each PIPE becomes the root over everything parsed so far in the
                    	    // group, so "(a|b|c)" becomes PIPE(PIPE(a b) c).
                    	    root_0 = (Object)adaptor.becomeRoot(PIPE23_tree, root_0);

                    	    pushFollow(FOLLOW_cp_in_choiceORseq248);
                    	    cp24=cp();

                    	    state._fsp--;

                    	    adaptor.addChild(root_0, cp24.getTree());

                    	    }
                    	    break;

                    	default :
                    	    if ( cnt7 >= 1 ) break loop7;
                                EarlyExitException eee =
                                    new EarlyExitException(7, input);
                                throw eee;
                        }
                        cnt7++;
                    } while (true);


                    }
                    break;
                case 2 :
                    // ( COMMA ^ cp )*
                    {
                    // With zero COMMA iterations, "(a)" yields only the tree of a, with no
                    // separator node; "(a,b,c)" becomes COMMA(COMMA(a b) c).
                    loop8:
                    do {
                        int alt8=2;
                        int LA8_0 = input.LA(1);

                        if ( (LA8_0==12) ) {
                            alt8=1;
                        }


                        switch (alt8) {
                    	case 1 :
                    	    {
                    	    COMMA25=(Token)match(input,12,FOLLOW_COMMA_in_choiceORseq263); 
                    	    COMMA25_tree = (Object)adaptor.create(COMMA25);
                    	    root_0 = (Object)adaptor.becomeRoot(COMMA25_tree, root_0);

                    	    pushFollow(FOLLOW_cp_in_choiceORseq266);
                    	    cp26=cp();

                    	    state._fsp--;

                    	    adaptor.addChild(root_0, cp26.getTree());

                    	    }
                    	    break;

                    	default :
                    	    break loop8;
                        }
                    } while (true);


                    }
                    break;

            }

            // The closing ')' is required and left out of the tree.
            char_literal27=(Token)match(input,16,FOLLOW_16_in_choiceORseq276); 

            }

            retval.stop = input.LT(-1);

            retval.tree = (Object)adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        finally {
        }
        return retval;
    }


    public static class cp_return extends ParserRuleReturnScope {
        public Object tree;
        public Object getTree() { return tree; }
    };

    // cp : ( name | choiceORseq ) ( QUESTION_MARK ^ | TIMES ^ | PLUS ^ )?
    public final cp_return cp() throws RecognitionException {
        cp_return retval = new cp_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token QUESTION_MARK30=null;
        Token TIMES31=null;
        Token PLUS32=null;
        name_return name28 = null;

        choiceORseq_return choiceORseq29 = null;


        Object QUESTION_MARK30_tree=null;
        Object TIMES31_tree=null;
        Object PLUS32_tree=null;
        try {
            {
            root_0 = (Object)adaptor.nil();

            // A NAME becomes a leaf through name(), and '(' recurses into choiceORseq for a nested
            // group; any other token throws NoViableAltException.
            int alt10=2;
            int LA10_0 = input.LA(1);

            if ( (LA10_0==6) ) {
                alt10=1;
            }
            else if ( (LA10_0==15) ) {
                alt10=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 10, 0, input);

                throw nvae;
            }
            switch (alt10) {
                case 1 :
                    {
                    pushFollow(FOLLOW_name_in_cp286);
                    name28=name();

                    state._fsp--;

                    adaptor.addChild(root_0, name28.getTree());

                    }
                    break;
                case 2 :
                    {
                    pushFollow(FOLLOW_choiceORseq_in_cp290);
                    choiceORseq29=choiceORseq();

                    state._fsp--;

                    adaptor.addChild(root_0, choiceORseq29.getTree());

                    }
                    break;

            }

            // any other token leaves the particle without a suffix
            int alt11=4;
            // Same single optional suffix as in children; for example "(a*,(b|c)+)" becomes
            // COMMA(TIMES(a) PLUS(PIPE(b c))).
            switch ( input.LA(1) ) {
            case 10:
                {
                alt11=1;
                }
                break;
            case 9:
                {
                alt11=2;
                }
                break;
            case 11:
                {
                alt11=3;
                }
                break;
            default:
                break;
            }

            switch (alt11) {
                case 1 :
                    {
                    QUESTION_MARK30=(Token)match(input,10,FOLLOW_QUESTION_MARK_in_cp300);  
                    QUESTION_MARK30_tree = (Object)adaptor.create(QUESTION_MARK30);
                    root_0 = (Object)adaptor.becomeRoot(QUESTION_MARK30_tree, root_0);

                    }
                    break;
                case 2 :
                    {
                    TIMES31=(Token)match(input,9,FOLLOW_TIMES_in_cp324);  
                    TIMES31_tree = (Object)adaptor.create(TIMES31);
                    root_0 = (Object)adaptor.becomeRoot(TIMES31_tree, root_0);

                    }
                    break;
                case 3 :
                    {
                    PLUS32=(Token)match(input,11,FOLLOW_PLUS_in_cp348);  
                    PLUS32_tree = (Object)adaptor.create(PLUS32);
                    root_0 = (Object)adaptor.becomeRoot(PLUS32_tree, root_0);

                    }
                    break;

            }

            }

            retval.stop = input.LT(-1);

            retval.tree = (Object)adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        finally {
        }
        return retval;
    }


    public static class name_return extends ParserRuleReturnScope {
        public Object tree;
        public Object getTree() { return tree; }
    };

    // name : NAME
    public final name_return name() throws RecognitionException {
        name_return retval = new name_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token NAME33=null;

        Object NAME33_tree=null;

        try {
            {
            root_0 = (Object)adaptor.nil();

            // The NAME token becomes a leaf node of its own, keeping its text and token type in
            // the tree.
            NAME33=(Token)match(input,6,FOLLOW_NAME_in_name400); 
            NAME33_tree = (Object)adaptor.create(NAME33);
            adaptor.addChild(root_0, NAME33_tree);


            }

            retval.stop = input.LT(-1);

            retval.tree = (Object)adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        finally {
        }
        return retval;
    }

 

    /**
     * Follow sets handed to pushFollow and match; the recognizer consults them during error
     * recovery to decide which tokens may legitimately come next.
     */
    public static final BitSet FOLLOW_empty_in_contentspec36 = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_any_in_contentspec38 = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_mixed_in_contentspec40 = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_children_in_contentspec42 = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_contentspec45 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NAME_in_empty64 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NAME_in_any84 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_15_in_mixed105 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_PCDATA_in_mixed107 = new BitSet(new long[]{0x0000000000010100L});
    public static final BitSet FOLLOW_PIPE_in_mixed114 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_name_in_mixed116 = new BitSet(new long[]{0x0000000000010100L});
    public static final BitSet FOLLOW_16_in_mixed124 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_TIMES_in_mixed126 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_15_in_mixed150 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_PCDATA_in_mixed153 = new BitSet(new long[]{0x0000000000010000L});
    public static final BitSet FOLLOW_16_in_mixed155 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_choiceORseq_in_children167 = new BitSet(new long[]{0x0000000000000E02L});
    public static final BitSet FOLLOW_QUESTION_MARK_in_children173 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TIMES_in_children187 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_PLUS_in_children201 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_15_in_choice = new BitSet(new long[]{0x0000000000008040L});
    public static final BitSet FOLLOW_cp_in_choice = new BitSet(new long[]{0x0000000000000100L});
    public static final BitSet FOLLOW_PIPE_in_choice = new BitSet(new long[]{0x0000000000008040L});
    public static final BitSet FOLLOW_cp_in_choice2 = new BitSet(new long[]{0x0000000000010100L});
    public static final BitSet FOLLOW_16_in_choice = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_15_in_seq = new BitSet(new long[]{0x0000000000008040L});
    public static final BitSet FOLLOW_cp_in_seq = new BitSet(new long[]{0x0000000000011000L});
    public static final BitSet FOLLOW_COMMA_in_seq = new BitSet(new long[]{0x0000000000008040L});
    public static final BitSet FOLLOW_cp_in_seq2 = new BitSet(new long[]{0x0000000000011000L});
    public static final BitSet FOLLOW_16_in_seq = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_15_in_choiceORseq228 = new BitSet(new long[]{0x0000000000008040L});
    public static final BitSet FOLLOW_cp_in_choiceORseq230 = new BitSet(new long[]{0x0000000000011100L});
    public static final BitSet FOLLOW_PIPE_in_choiceORseq245 = new BitSet(new long[]{0x0000000000008040L});
    public static final BitSet FOLLOW_cp_in_choiceORseq248 = new BitSet(new long[]{0x0000000000010100L});
    public static final BitSet FOLLOW_COMMA_in_choiceORseq263 = new BitSet(new long[]{0x0000000000008040L});
    public static final BitSet FOLLOW_cp_in_choiceORseq266 = new BitSet(new long[]{0x0000000000011000L});
    public static final BitSet FOLLOW_16_in_choiceORseq276 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_name_in_cp286 = new BitSet(new long[]{0x0000000000000E02L});
    public static final BitSet FOLLOW_choiceORseq_in_cp290 = new BitSet(new long[]{0x0000000000000E02L});
    public static final BitSet FOLLOW_QUESTION_MARK_in_cp300 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_TIMES_in_cp324 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_PLUS_in_cp348 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NAME_in_name400 = new BitSet(new long[]{0x0000000000000002L});

}

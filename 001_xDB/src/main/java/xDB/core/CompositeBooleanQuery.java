/*
 * Combines full-text sub-queries into one boolean query whose clauses are each required,
 * prohibited or optional. Every added sub-query takes this query's score flag and similarity, and
 * later calls to setScoreCalculation or setSimilarity push new values down to all held clauses, so
 * children keep in step whatever order settings and clauses arrive in. createScorer turns the
 * clause scorers into a BooleanScorer. rewrite, collectTerms and bindContext recurse into the
 * clauses. validate and createScorer both reject a non-empty query made only of prohibited
 * clauses.
 */
package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.Similarity;

public final class CompositeBooleanQuery extends FullTextQuery {

   /**
    * getClauses returns this same list, so clauses added through it do not receive the score flag
    * and similarity that addQuery and addClause push down.
    */
   private final List<QueryClause> clauses = new ArrayList<>();


   public void addQuery(FullTextQuery query, boolean required, boolean prohibited) {
      // The sub-query takes these settings before the flag check, so it is changed even when the
      // check below throws and no clause is added.
      query.setScoreCalculation(this.isScoreCalculated());
      query.setSimilarity(this.getSimilarity());
      if(required && prohibited) {
         throw new MinetraException(2, "Query cannot be both required and prohibited");
      } else {
         this.clauses.add(new QueryClause(query, required, prohibited));
      }
   }

   public void addClause(QueryClause clause) {
      // The clause's flags are taken as given, without the required-and-prohibited check of
      // addQuery.
      FullTextQuery query = clause.getQuery();
      query.setScoreCalculation(this.isScoreCalculated());
      query.setSimilarity(this.getSimilarity());
      this.clauses.add(clause);
   }

   public List<QueryClause> getClauses() {
      return this.clauses;
   }

   @Override
   public FullTextQuery rewrite() {
      CompositeBooleanQuery query = new CompositeBooleanQuery();
      // Settings go onto the new query before any clause, because addClause gives each rewritten
      // child whatever score flag and similarity the new query holds at that moment.
      QueryHelper.copySettings(query, this);
      Iterator<QueryClause> it = this.clauses.iterator();

      while(it.hasNext()) {
         QueryClause c = it.next();
         query.addClause(new QueryClause(c.getQuery().rewrite(), c.isRequired(), c.isProhibited()));
      }

      return query;
   }

   @Override
   public void setScoreCalculation(boolean needScore) {
      super.setScoreCalculation(needScore);
      Iterator<QueryClause> it = this.clauses.iterator();

      while(it.hasNext()) {
         QueryClause c = it.next();
         c.getQuery().setScoreCalculation(needScore);
      }

   }

   @Override
   public void setSimilarity(Similarity similarity) {
      super.setSimilarity(similarity);
      Iterator<QueryClause> it = this.clauses.iterator();

      while(it.hasNext()) {
         QueryClause c = it.next();
         FullTextQuery query = c.getQuery();
         query.setSimilarity(similarity);
      }

   }

   @Override
   public Result2 createScorer(IndexKey index) {
      // An empty query has no scorer. A single clause that is not prohibited returns its own
      // scorer, set to this query's similarity, with no BooleanScorer around it. A lone prohibited
      // clause falls through and is rejected by the all-prohibited check.
      if(this.clauses.isEmpty()) {
         return null;
      } else if(this.clauses.size() == 1) {
         QueryClause c = this.clauses.get(0);
         if(!c.isProhibited()) {
            Result2 iter = c.getQuery().createScorer(index);
            if(iter != null) {
               iter.setSimilarity(this.getSimilarity());
            }

            return iter;
         }
      }

      BooleanScorer result = new BooleanScorer(this.isScoreCalculated(), this.getSimilarity());
      boolean allProhibited = true;

      QueryClause c;
      Result2 subScorer;
      // The update part folds in each clause's prohibited flag after its body, so an early return
      // skips it. A required clause without a scorer makes the whole result null, while missing
      // optional or prohibited scorers are simply left out. For [prohibited A, optional B],
      // allProhibited ends false.
      for(Iterator<QueryClause> it = this.clauses.iterator(); it.hasNext(); allProhibited &= c.isProhibited()) {
         c = it.next();
         subScorer = c.getQuery().createScorer(index);
         if(subScorer != null) {
            subScorer.setTopLevel(false);
            result.add(subScorer, c.isRequired(), c.isProhibited());
         } else if(c.isRequired()) {
            return null;
         }
      }

      this.validateNotAllProhibited(allProhibited);
      return result;
   }

   private void validateNotAllProhibited(boolean allProhibited) {
      if(allProhibited && this.clauses.size() > 0) {
         throw new MinetraException(4001, "Cannot have only prohibited clauses");
      }
   }

   @Override
   public void collectTerms(IndexKey index, Set<String> terms) {
      Iterator<QueryClause> it = this.clauses.iterator();

      while(it.hasNext()) {
         QueryClause clause = it.next();
         // Prohibited clauses add no terms.
         if(!clause.isProhibited()) {
            clause.getQuery().collectTerms(index, terms);
         }
      }

   }

   @Override
   public void bindContext(DynamicContext context) {
      Iterator<QueryClause> it = this.clauses.iterator();

      while(it.hasNext()) {
         QueryClause clause = it.next();
         clause.getQuery().bindContext(context);
      }

   }

   @Override
   public boolean matchesNothing() {
      // True as soon as one required clause matches nothing; optional and prohibited clauses never
      // count.
      int count = 0;
      Iterator<QueryClause> it = this.clauses.iterator();

      while(it.hasNext()) {
         QueryClause c = it.next();
         if(c.isRequired() && c.getQuery().matchesNothing()) {
            ++count;
         }
      }

      return count > 0;
   }

   public boolean isAllRequiredOrProhibited() {
      Iterator<QueryClause> it = this.clauses.iterator();

      QueryClause c;
      // Returns true for an empty list, and false at the first clause that is neither required nor
      // prohibited.
      do {
         if(!it.hasNext()) {
            return true;
         }

         c = it.next();
      } while(c.isProhibited() || c.isRequired());

      return false;
   }

   public boolean isSingleProhibitedClause() {
      return this.clauses.size() == 1 && this.clauses.get(0).isProhibited();
   }

   public FullTextQuery getSingleClauseQuery() {
      return this.clauses.get(0).getQuery();
   }

   // Unwraps nested boolean queries that hold a single non-prohibited clause.
   public FullTextQuery simplify() {
      FullTextQuery optimized;
      // The cast relies on every BOOLEAN matcher being a CompositeBooleanQuery. For example,
      // Bool[Bool[term]] unwraps to term, while a prohibited single clause or several clauses stop
      // the descent at that level.
      for(optimized = this; optimized.createMatcher() == MatchIterator.BOOLEAN && ((CompositeBooleanQuery)optimized).isSingleNonProhibitedClause(); optimized = ((CompositeBooleanQuery)optimized).getSingleClauseQuery()) {
         ;
      }

      return optimized;
   }

   public boolean isSingleNonProhibitedClause() {
      return this.clauses.size() == 1 && !this.clauses.get(0).isProhibited();
   }

   @Override
   public MinetraFullTextQueryIf.Query toQuery() {
      return QueryDescriptions.fromClauses(this.clauses);
   }

   @Override
   public void validate() {
      boolean allProhibited = true;

      // An empty list leaves allProhibited true, which passes because validateNotAllProhibited
      // also needs at least one clause.
      for(Iterator<QueryClause> it = this.clauses.iterator(); it.hasNext(); allProhibited &= it.next().isProhibited()) {
         ;
      }

      this.validateNotAllProhibited(allProhibited);
   }

   @Override
   public Scored createWeight(IndexKey index) {
      return this.createScorer(index);
   }

   @Override
   public MatchIterator createMatcher() {
      return MatchIterator.BOOLEAN;
   }
}

/*
 * Wraps a child expression to measure how long it takes to produce its items. Each iterate call
 * creates a TimingResult with a new Timer, registered with the context under the label. That timer
 * covers the creation of the child's iterator and every nextItem call. Elapsed time accumulates
 * across start and stop pairs, and startOnVar and stopOnVar toggle the timer only for -1 or
 * numbers listed in varnums.
 */
package xDB.core;

public class TimingExpr extends Argument {
    private final Argument child;
    
    private final String label;

    /**
     * Variable numbers that startOnVar and stopOnVar react to.
     */
    private final int[] varnums;
    
    public TimingExpr(ExpressionInfo info, String label, int[] varnums, Argument child){
        super(info);
        this.varnums = varnums;
        this.child = child;
        this.label = label;
    }
    
    @Override
    public ItemSequence iterate(DynamicContext context, boolean ordered) {
        return new TimingResult(context, ordered);
    }

    @Override
    public SequenceType getStaticType(){
        // Wrapping leaves the child's static type unchanged.
        return child.getStaticType();
    }

    private class TimingResult extends ItemSequence {

        private final ItemSequence inner;
        
        private final Timer timer;

        public TimingResult(DynamicContext context, boolean ordered){
            super(TimingExpr.this.info, context);
            timer = new Timer();
            // Every iterate call registers its own fresh Timer under the same label.
            context.registerTimer(label, timer);
            timer.start();
            inner = child.iterate(context, ordered);
            timer.stop();
        }
        
        @Override
        public Item nextItem(){
            timer.start();
            Item val = inner.nextItem();
            // The final call, the one that returns null, is timed as well.
            timer.stop();
            return val;
        }
        
        @Override
        public int getProperties(){
            return inner.getProperties();
        }            
    }

    /** Accumulates elapsed time; a variable number of -1 matches any variable. */
    public class Timer {
        private long elapsedNanos;

        private long startNanos;

        private final String label = TimingExpr.this.label;

        public void start() {
            startNanos = System.nanoTime();
        }

        public void stop() {
            // Adds the time since the last start, so every stop must follow a start; two starts in
            // a row discard the first one.
            elapsedNanos += System.nanoTime() - startNanos;
        }

        public void stopOnVar(int varnum) {
            // A variable number not in varnums leaves the timer running.
            if (varnum == -1) {
                stop();
                return;
            }
            for (int var : varnums) {
                if (var == varnum) {
                    stop();
                    return;
                }
            }
        }

        public void startOnVar(int varnum) {
            if (varnum == -1) {
                start();
                return;
            }
            for (int var : varnums) {
                if (var == varnum) {
                    start();
                    return;
                }
            }

        }

        public long getTime() {
            // Whole milliseconds, truncated: 2,999,999 ns gives 2.
            return elapsedNanos / 1000l / 1000l;
        }

        @Override
        public String toString() {
            return label + ": " + getTime() + " ms";
        }
    }

}

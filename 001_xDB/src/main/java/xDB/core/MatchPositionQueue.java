/*
 * First-in, first-out queue of match position records. enqueue stores copies of the caller's
 * arrays together with the match length, and dequeue returns the records in the order they were
 * added.
 */
package xDB.core;

import com.google.common.collect.Lists;

import java.util.Queue;

public class MatchPositionQueue {
  private final Queue<PositionalInfo> pending = Lists.newLinkedList();

  public void enqueue(int[] matchPoses, int[] matchPosesLens, int matchLength) {
    // store copies of the arrays
    int[] newMatchPoses = new int[matchPoses.length];
    int[] newMatchPosesLens = new int[matchPosesLens.length];
    System.arraycopy(matchPoses, 0, newMatchPoses, 0, matchPoses.length);
    System.arraycopy(matchPosesLens, 0, newMatchPosesLens, 0, matchPosesLens.length);
    pending.add(new PositionalInfo(matchLength, newMatchPoses, newMatchPosesLens));
  }

  public boolean hasPending() {
    return ! pending.isEmpty();
  }

  public PositionalInfo dequeue() {
    // poll() returns null when nothing is pending, so callers either check hasPending() first or
    // handle null.
    return pending.poll();
  }

  public void clear() {
    pending.clear();
  }

  /**
   * Immutable holder of one match. The getters return the stored arrays themselves, but these are
   * the queue's own copies, so later edits to the arrays passed to enqueue do not reach them.
   */
  static class PositionalInfo {
    private final int matchLength;
    private final int[] matchPositions;
    private final int[] matchPositionsLens;

    public PositionalInfo(int matchLength, int[] matchPositions, int[] matchPositionsLens) {
      this.matchLength = matchLength;
      this.matchPositions = matchPositions;
      this.matchPositionsLens = matchPositionsLens;
    }

    public int getMatchLength() {
      return matchLength;
    }

    public int[] getMatchPositions() {
      return matchPositions;
    }

    public int[] getMatchPositionsLens() {
      return matchPositionsLens;
    }
  }
}

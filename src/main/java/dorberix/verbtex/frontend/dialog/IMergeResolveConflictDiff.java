package dorberix.verbtex.frontend.dialog;

/**
 * Implemented by the activity that hosts DialogMergeResolveConflictDiff; receives the merged text.
 */
public interface IMergeResolveConflictDiff {

    void mergeResolveConflictDiff(String mergedText);
}

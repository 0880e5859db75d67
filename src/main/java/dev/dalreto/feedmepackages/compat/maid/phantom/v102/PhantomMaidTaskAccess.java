/*
 * Gives a Phantom task object access to its attached maid state.
 */
package dev.dalreto.feedmepackages.compat.maid.phantom.v102;

public interface PhantomMaidTaskAccess {
	PhantomMaidTaskState fmp$maidState();
}

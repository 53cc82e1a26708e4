/*
 * One rollback action; Main runs these newest first.
 */
package torvetia;

interface Undo {
	
	public void execute();
}

/*
 * Undo step that renames a file from the archive back to its pre-install path, logging failure.
 */
package torvetia;

import java.io.File;

class Move implements Undo {
	
	private File from, to;
	
	public Move (File from, File to) {
		this.from = from;
		this.to = to;
	}
	
	@Override
	public void execute() {
		Main.log("Rollback: Moving "+from.getAbsolutePath()+" to "+to.getAbsolutePath());
		if (!from.renameTo(to)) Main.log("Error: Move Failed");
	}
}

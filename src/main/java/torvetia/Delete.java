/*
 * Undo step that deletes one file or folder created during installation, logging failure.
 */
package torvetia;

import java.io.File;

class Delete implements Undo {
	
	private File delete;
	
	public Delete (File delete) {
		this.delete = delete;
	}
	
	@Override
	public void execute() {
		Main.log("Rollback: Deleting " + delete.getAbsolutePath());
		if (!delete.delete()) Main.log("Error: Delete Failed");
	}
}

/*
 * Customizes the GEF palette so that tool entries cannot be deleted, while other entries keep the
 * default delete and move rules. Saving and reverting do nothing, so any customization lasts only
 * in the open palette.
 */
package ValriLor.ui.editors.diagram.templates;

import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.palette.PaletteCustomizer;
import org.eclipse.gef.ui.palette.customize.EntryPage;

public class DiagramPaletteCustomizer extends PaletteCustomizer {
	public void revertToSaved() {
		return;
	}
	public void save() {
		return;
	}
	public boolean canDelete(PaletteEntry entry) {
		// Tool entries are always protected from deletion; containers and other entries follow the
		// superclass rule.
		if (entry instanceof ToolEntry) return false;
		else return super.canDelete(entry);
	}
	public boolean canMoveDown(PaletteEntry entry) {
		return super.canMoveDown(entry);
	}
	public boolean canMoveUp(PaletteEntry entry) {
		return super.canMoveUp(entry);
	}
	public EntryPage getPropertiesPage(PaletteEntry entry) {
		return super.getPropertiesPage(entry);
	}
	public void performMoveDown(PaletteEntry entry) {
		super.performMoveDown(entry);
	}
	public void performMoveUp(PaletteEntry entry) {
		super.performMoveUp(entry);
	}
}

/*
 * Shows a labelled list of toggle entries and tracks which are selected, either several at once
 * (mode 0) or exactly one (mode 1). The list constructor adds a wrapped header, a spacer and then
 * one ToggleItem per string, so entry n sits at position n+2 in items. Taps reach handleCommand,
 * which turns the item's position back into an entry index and calls setSelected. That method
 * keeps the toggles' checked state and the parallel index and label vectors in step, and the
 * getters copy those vectors out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;

public class CheckList extends ItemList implements CommandHandler {
	/**
	 * Entry indexes of checked toggles in ascending order; selectedLabels holds the matching
	 * labels at the same positions.
	 */
	private Vector selectedIndexes;
	private Vector selectedLabels;
	private int mode;

	public CheckList(String label, ListScreen container, int mode) {
		super(container);
		selectedIndexes =new Vector();
		selectedLabels=new Vector();
		setMode(mode);
		UiItem header = new WrappedLabel(label, 0);
		header.setSize(container.getInnerWidth(), -1);
		add(header);
	}

	public CheckList(String label, String[] items, ListScreen container, int mode) {
		this(label, container, mode);
		UiItem spacer = new ColoredItem(-1, DeviceInfo.getSmallPlainFont()
				.getHeight());
		add(spacer);
		for (int i = 0; i < items.length; i++) {
			ToggleItem item = new ToggleItem(items[i]);
			item.setMode(mode);
			item.setSize(-1, DeviceInfo.getSmallPlainFont().getHeight()
					+ 8);
			item.setContainer(this);
			add(item);
		}
		// single selection starts with the first entry selected
		if (mode == 1) {
			setSelected(0, true);
		}
	}

	public CheckList(String label, String[] items, ListScreen container) {
		this(label, items, container, 0);

	}

	/**
	 * Indexes past the last entry are ignored. In mode 1 a call with false does nothing, so the
	 * single selection can move but never clear.
	 */
	public void setSelected(int index, boolean isSelected) {
		// the first two items are the header and the spacer
		if (index + 2 < items.size()) {
			if (mode == 0) {
				ToggleItem item = (ToggleItem)items.elementAt(index + 2);
				item.setChecked(isSelected);
				if (isSelected) {
					boolean done = false;
					int i = 0;
					// Inserts before the first larger index so the vectors stay sorted: with [1,
					// 4] selected, selecting 2 gives [1, 2, 4].
					for (; !done && i < selectedIndexes.size(); i++) {
						if (index < ((Integer)selectedIndexes.elementAt(i)).intValue()) {
							selectedIndexes.insertElementAt(new Integer(index), i);
							selectedLabels.insertElementAt(item.getLabel(), i);
							done = true;
						}
					}
					// No larger index was found, so the new one goes at the end.
					if (!done) {
						selectedIndexes.addElement(new Integer(index));
						selectedLabels.addElement(item.getLabel());
					}
				} else {
					// Vector.removeElement drops the first equal Integer and the first equal label
					// string.
					selectedIndexes.removeElement(new Integer(index));
					selectedLabels.removeElement(item.getLabel());
				}
			} else if (mode == 1 && isSelected) {
				// Unchecks every currently selected toggle before checking the new one.
				int[] is = getSelectedIndexes();
				for (int i = 0; i < is.length; i++) {
					ToggleItem item = (ToggleItem)items.elementAt(is[i]+2);
					item.setChecked(false);
				}
				selectedIndexes.removeAllElements();
				selectedLabels.removeAllElements();
				ToggleItem item = (ToggleItem)items.elementAt(index + 2);
				item.setChecked(isSelected);
				selectedIndexes.addElement(new Integer(index));
				selectedLabels.addElement(item.getLabel());
			}
		}
	}

	public void handleCommand(Command c, UiItem item) {
		if (ToggleItem.getChangeCommand().equals(c)) {
			if (item instanceof ToggleItem) {
				// Subtracting 2 from the position skips the header and spacer; mode 0 flips the
				// toggle, mode 1 always selects it.
				int itemIndex = items.indexOf(item);
				if (mode == 0) {
					setSelected(itemIndex - 2, !((ToggleItem) item).isChecked());
				} else if (mode == 1) {
					setSelected(itemIndex - 2, true);
				}
			}
		}
	}

	public boolean isSelected(int index) {
		return selectedIndexes.contains(new Integer(index));
	}

	public int[] getSelectedIndexes() {
		int[] retval = new int[selectedIndexes.size()];
		for (int i = 0; i < retval.length; i++) {
			retval[i] = ((Integer)selectedIndexes.elementAt(i)).intValue();
		}
		return retval;
	}
	public String[] getSelectedLabels() {
		String[] retval = new String[selectedLabels.size()];
		for (int i = 0; i < retval.length; i++) {
			retval[i] = (String)selectedLabels.elementAt(i);
		}
		return retval;
	}

	/**
	 * Only changes the stored mode; toggles already built keep the mode they were given.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

}

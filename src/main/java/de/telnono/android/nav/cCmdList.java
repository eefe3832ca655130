/*
 * Collects command captions and their numbers in two parallel lists and returns them as arrays in
 * insertion order; adding ("a", -1), ("b", 7), ("c", -1) gives indexes 1, 7, 3.
 */
package de.telnono.android.nav;

import java.util.ArrayList;

public class cCmdList {
	 private ArrayList<String>CmdTitle = new ArrayList<String>();
	 private ArrayList<Integer>CmdIndex = new ArrayList<Integer>();
	
	public void addItem(String cTitle, int cIndex){
		CmdTitle.add(cTitle);
		// -1 means: use the item's 1-based position
		if (cIndex == -1) cIndex = CmdTitle.size();
		CmdIndex.add(cIndex);
	}
	
	public String[] getCaptions(){
		String[] s = new String[CmdTitle.size()];
		return CmdTitle.toArray(s);
	}

	public int[] getIndexes(){
		int[] indexes = new int[CmdIndex.size()];
		int i=0;
		for (Integer val: CmdIndex) {
			indexes[i++] = val.intValue();
		}
		return indexes;
	}
	
	public int size(){
		return CmdTitle.size();
	}
}

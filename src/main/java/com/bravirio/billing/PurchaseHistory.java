/*
 * Keeps purchase history Sections in a static map from description to list, with the most recently
 * merged group first, behind a lazy singleton. mergeEntries sorts incoming entries by createdAt
 * and moves each accepted entry's group to the front. removeEntries drops the sections matching
 * the given createdAt values, and setHistory replaces the whole map. getEntries returns a copy of
 * one group, while getHistory exposes the live map.
 */
package com.bravirio.billing;

import com.bravirio.de.model.Section;

import com.bravirio.de.utils.Helpers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

public final class PurchaseHistory {

	private static PurchaseHistory instance = null;
	/**
	 * Key order is recency: the most recently merged group comes first.
	 */
	private static LinkedHashMap<String, ArrayList<Section>> historyByKey = new LinkedHashMap<String, ArrayList<Section>>();
	private static boolean historyLoaded = false;
	
	public static PurchaseHistory getInstance() {
		if (instance == null) {
			instance = new PurchaseHistory();
		}
		return instance;
	}

	private PurchaseHistory() {
		instance = this;
	}

	/**
	 * Sorts the caller's list in place by ascending createdAt; pairs where either value is absent
	 * compare as equal. Returns true if at least one entry was added.
	 */
	public boolean mergeEntries(ArrayList<Section> entries) {
		if (entries.size() > 1) {
			Collections.sort(entries, new Comparator() {
				@Override
				public int compare(Object obj1, Object obj2) {
					if (obj1 == null || obj2 == null) {
						return 0;
					}
					Section p1 = (Section) obj1;
					Section p2 = (Section) obj2;
					if (Helpers.isPresent(p1.createdAt) && Helpers.isPresent(p2.createdAt)) {
						return Long.valueOf(p1.createdAt).compareTo(Long.valueOf(p2.createdAt));
					}
					return 0;
				}
			});
		}

		boolean somethingChanged = false;
		for (Section entry : entries) {
			// A rowCount of 2 is always accepted, and a rowCount of 1 only when its group already
			// exists. For example, a rowCount-1 entry with a new description is skipped.
			if (entry.rowCount != 2 && !(entry.rowCount == 1 && historyByKey.containsKey(entry.description))) {
				continue;
			}			
			
			ArrayList<Section> tempEntries;
			if(historyByKey.containsKey(entry.description)) {
				tempEntries = historyByKey.get(entry.description);
			} else {				
				tempEntries = new ArrayList<Section>();
			}
			
			tempEntries.add(entry);

			// remove and add again to move the group to the front
			historyByKey.remove(entry.description);							
			// Rebuilding the map with this key put first moves the group to the front. Because
			// entries are handled oldest first, the group of the newest accepted entry ends up
			// first.
			LinkedHashMap<String, ArrayList<Section>> tempMap = (LinkedHashMap<String, ArrayList<Section>>) historyByKey.clone();
			
			historyByKey.clear();
			historyByKey.put(entry.description, tempEntries);
			historyByKey.putAll(tempMap);

			somethingChanged = true;
		}

		return somethingChanged;
	}

	/**
	 * Uses the first entry's description for all entries and keeps the cached sections whose
	 * createdAt equals none of theirs. An unknown group leaves the map unchanged.
	 */
	public void removeEntries(ArrayList<Section> entries) {
		if(Helpers.isNotEmptyList(entries) && Helpers.isNotEmpty(entries.get(0).description)) {
			ArrayList<Section> cacheList = historyByKey.get(entries.get(0).description);
			ArrayList<Section> entriesToRemain = new ArrayList<Section>();
			if(Helpers.isNotEmptyList(cacheList)) {
				for(Section c : cacheList) {
					boolean found = false;
					for(Section e : entries) {
						if(e.createdAt == c.createdAt) {
							found = true;
						}						
					}
					if(!found) {
						entriesToRemain.add(c);
					}
				}
				if(Helpers.isNotEmptyList(entriesToRemain)) {
					// Refills the existing list object instead of replacing it, so references
					// obtained earlier see the change.
					historyByKey.get(entries.get(0).description).clear();
					historyByKey.get(entries.get(0).description).addAll(entriesToRemain);
				} else {
					// remove whole history part
					historyByKey.remove(entries.get(0).description);					
				}
			}
		}
	}
	
	public LinkedHashMap<String, ArrayList<Section>> getHistory() {
		return historyByKey;
	}

	/**
	 * Returns a copy, or an empty list for an unknown description, so callers cannot change the
	 * cache through the result.
	 */
	public ArrayList<Section> getEntries(String description) {
		if(historyByKey.containsKey(description)) {
			ArrayList<Section> result = new ArrayList<Section>();
			result.addAll(historyByKey.get(description));
			return result;
		}
		return new ArrayList<Section>();
	}

	public boolean isHistoryLoaded() {
		return historyLoaded;
	}
	
	public void setHistoryLoaded(boolean loaded) {
		historyLoaded = loaded;
	}
	
	/**
	 * Passing the current map returns early, because clearing it first would empty it. Otherwise
	 * the current map is cleared, and the given map is adopted only if it is non-empty. A null
	 * argument throws inside the try and leaves the history empty, and an adopted map stays shared
	 * with the caller.
	 */
	public void setHistory(LinkedHashMap<String, ArrayList<Section>> newHistoryByKey) {
		if (newHistoryByKey == historyByKey) {
			return;
		}
		historyByKey.clear();
		try {
			if(!newHistoryByKey.isEmpty() && newHistoryByKey.size() > 0) {
				historyByKey = newHistoryByKey;
			}
		} catch (Exception e) {}
	}
}

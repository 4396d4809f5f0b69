/*
 * Picks the lowest-numbered "base N" name, starting at 1, that is not in the given list.
 */
package com.renverio.app.musicplayer.track.dialog.playlist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UniqueNameGenerator {
	private static String formatName(String baseName, int count) {
		return baseName + " " + count;
	}
	
	public static String uniqueName(String baseName, List<String> names) {
		// Names already in use
		final Map<String, Integer> existingNames = new HashMap<>();
		for (String name: names) {
			existingNames.put(name, 0);
		}
		
		int count = 1;
		
		// Example: base "PlayList" with "PlayList 1" and "PlayList 3" in use tries "PlayList 1"
		// (taken), then returns "PlayList 2". Matching is exact and case-sensitive.
		while(true) {
			String currentName = formatName(baseName, count++);
			Integer exists = existingNames.get(currentName);
			
			if(exists == null) {
				return currentName;
			}
		}
	}
}

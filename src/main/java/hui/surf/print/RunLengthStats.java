/*
 * Builds a histogram of runs of identical consecutive lines in a text file: each key is a run
 * length and each value is how many runs had that length. The map is static, so counts keep adding
 * up across calls.
 */
package hui.surf.print;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hui.surf.app.ShaperApp;

public class RunLengthStats {

	static Map<Integer, Integer> runLengthCounts = new HashMap<Integer,Integer>();
	
	private static void countRuns(File inFile) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(inFile));
		String lastLine = br.readLine();
		int count = 1;
		while (true) {
			if (lastLine == null) {
				break;
			}
			String line = br.readLine();
			
			// A run ends at a changed line or at end of file. For lines A, A, B the map gains one
			// run of 2 and one run of 1. An empty file records nothing, because the loop exits
			// before reading further.
			if (line == null || !lastLine.equals(line)) {				
				if (runLengthCounts.get(count) == null) {
					runLengthCounts.put(count,0);
				}
				int current = runLengthCounts.get(count);
				runLengthCounts.put(count, current +1);
				lastLine = line;
				// the increment below brings the new run to 1
				count = 0;
				if (line == null) {
					break;
				}				
			}
			
			count++;
			
			
		}
		
		
	}
	
	public static void main(String[] argv) throws IOException {
		countRuns(new File("/tmp/lines.txt"));
		List<Integer> keys = new ArrayList<Integer>(runLengthCounts.keySet());
		Collections.sort(keys);
		for (int key : keys) {
			ShaperApp.logger.info("" + key + "," + runLengthCounts.get(key) );
		}
		
	}
}

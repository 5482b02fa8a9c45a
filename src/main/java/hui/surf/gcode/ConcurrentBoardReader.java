package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.boards.manager.BoardEntry;
import java.io.File;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 *  Encapsulates reading of Files to Boards in a concurrent manner.
 */
public class ConcurrentBoardReader {
	public  static final int DEFAULT_THREADS = 4;
	ExecutorService executor;
	CountDownLatch latch;

	// read timeout in milliseconds
	private long timeoutMillis = 30000;
	
	public ConcurrentBoardReader(){
		// modify the number of threads for runtime load
		int inAppThreads = Runtime.getRuntime().availableProcessors();
		
		// we can't be much faster than what is available
		int threadCount = inAppThreads > 2 ? inAppThreads - 1 :inAppThreads;
		
		ShaperApp.logger.info("Creating concurrent board IO with "+ threadCount + " threads.");
		
		executor = Executors.newFixedThreadPool(threadCount);
	}
	
	/**
	 * Runs our Jobs in the concurrent service and answers the list of loaded boards
	 */
	public Vector<BoardEntry> readBoards(File [] files, boolean loadImages){
		
		int maxJobCount = files.length;
		latch = new CountDownLatch(maxJobCount);
		
		// A Vector is used because several jobs add to it at the same time.
		Vector<BoardEntry> boards = new Vector<BoardEntry>();
		
		Runnable [] jobs = new Runnable[maxJobCount];
		
		for(int i=0;i<jobs.length ;i++){
			ReadJob job = new ReadJob(files[i], i, maxJobCount, latch, boards, loadImages);
			jobs[i] = job;
			executor.execute(job);
		}
		
		// wait for all jobs or until the timeout
		try {
			latch.await(timeoutMillis , TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			ShaperApp.logger.warning("Unable to read ManagedBoards: "+ex.getLocalizedMessage());
		}
		executor.shutdown();
		
		// a copy, since jobs still running after the timeout go on adding to the shared list
		return new Vector<BoardEntry>(boards);
	}
	
	/**
     *  Job responsible for reading one board at a time
     */
	public class ReadJob implements Runnable {
		CountDownLatch latch;
		Vector<BoardEntry> boards;
		File file;
		boolean loadImages = false;
		int jobIndex;
		int jobCount;
		
		public ReadJob(File file, int jobIndex, int jobCount,  CountDownLatch latch, Vector<BoardEntry> boards, boolean loadImages){
			this.latch = latch;
			this.jobIndex = jobIndex;
			this.jobCount = jobCount;
			this.file = file;
			this.boards = boards;
			this.loadImages = loadImages;
		}
		
		public void run(){
			BoardEntry mb = new BoardEntry(file);
			
			if(mb != null){
				if(mb.isLoaded()){
					boards.add(mb);
				}else{
					ShaperApp.logger.info("Completed "+describeJob()+ " valid board="+mb.isLoaded()+" file="+mb.getName());
				}
			}
			
			// Counts down even for boards that failed to load, so the wait ends without the
			// timeout.
			latch.countDown();
		}
		private String describeJob(){
			return "Job #"+jobIndex+" / "+jobCount;
		}
		public String toString(){
			return "ReadManagedBoardThread "+describeJob() + " " +file.getName();
		}
	}		
}

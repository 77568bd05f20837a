/*
 * Benchmarks HBase scan throughput on the "CDR" table with several reader threads, each repeatedly
 * scanning one randomly chosen user's rows. main loads user IDs from a file into the shared uids
 * list, then creates one ScanReader per requested thread and registers it with a TestContext. Each
 * reader turns a random user ID into a start/stop row pair, scans the "info" family between them,
 * and prints how many scans it finished once per wall-clock second.
 */
package readTest;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class RepeatTest {
  public static final byte[] TABLE_NAME = Bytes.toBytes("CDR");
  public static final byte[] FAMILY_NAME = Bytes.toBytes("info");
  public static final byte[] QUALIFIER_NAME = Bytes.toBytes("vcol");
  /**
   * Filled only by main before any thread starts; readers afterwards only read it, with indexes
   * below total.
   */
  public static List<String> uids = Lists.newArrayList();

  /**
   * Each instance owns its own HTable, date formatter and counters; only rand and uids are shared
   * between readers.
   */
  public static class ScanReader extends MultithreadedTestUtil.RepeatingTestThread {
    HTable table;
    String userFileName;
    String startTime;
    String stopTime;
    int total;
    int regionNum;

    public int numScans = 0;
    public long totalElapsedTime = 0;
    public Map<Long,Integer> secCount = new HashMap<Long,Integer>();
    long second;
    int count;

	private static final Random RANDOM_SEED = new Random(System.currentTimeMillis());
	private static long nextRandomSeed() {
	    return RANDOM_SEED.nextLong();
	  }
    /**
     * Static, so all readers draw from this one generator.
     */
    protected static Random rand = new	Random(nextRandomSeed());
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	Date date = new Date();
    public ScanReader(MultithreadedTestUtil.TestContext ctx, String userFileName,
    		String startTime, String stopTime, int total, int regionNum
    		) throws IOException {
      super(ctx);
      this.startTime = startTime;
      this.stopTime = stopTime;
      this.regionNum = regionNum;
      this.total = total;
      this.userFileName = userFileName;
      table = new HTable(ctx.getConf(), TABLE_NAME);
    }

    // Row keys have the form "<two-digit region hash>,<userID>,<time>,<suffix>"
    public String[] generateRow() throws IOException {
    	String rows[] = {"null", "null"};
    	String userID = "";
    	// The remainder lies in (-total, total), so abs gives an index in 0..total-1; e.g. nextInt
    	// -17 with total 5 gives -2, then 2. A total of zero throws ArithmeticException.
    	int no = Math.abs(rand.nextInt()%total);

    	userID = uids.get(no);
    	// userID must parse as a long; e.g. "12345" with regionNum 20 gives hash 5 and head
    	// "05,12345,".
    	long hash = Long.valueOf(userID)%regionNum;
    	String head = "";
    	// Only single-digit hashes are padded, so the prefix has two characters while hash stays
    	// below 100.
    	if(hash<10) head = "0";
    	head += hash + "," + userID + ",";
    	// The ",000" and ",999" suffixes bracket this user's rows between the two times; HBase
    	// treats the stop row as exclusive.
    	rows[0] = head + startTime + ",000";
    	rows[1] = head + stopTime + ",999";
		return rows;
	}

	@Override
    public void setUp() throws Exception {
      numScans = 0;
      totalElapsedTime = 0;
      second =  System.currentTimeMillis()/1000;
      count = 0;
    }

    @Override
    public void tearDown() throws Exception {
      table.close();
    }

    @Override
    public void doAnAction() throws Exception {
      String rows[] = this.generateRow();
      String startRow = rows[0];
      String stopRow = rows[1];
      // Wall-clock start, shadowing the startTime field that holds the row-key time.
      long startTime = System.currentTimeMillis();
      int numRowsScanned = 0;
      Scan s = new Scan(Bytes.toBytes(startRow), Bytes.toBytes(stopRow));
      s.addFamily(FAMILY_NAME);

      ResultScanner scanner = table.getScanner(s);
      try {
        // Rows are only counted, not inspected; iterating drives the scan to completion.
        for (Result res : scanner) {
          numRowsScanned++;
        }
      } finally {
        // Closing in finally releases the scanner even when iteration throws.
        scanner.close();
      }
      long now = System.currentTimeMillis();
      long elapsedTime = now - startTime;
      totalElapsedTime += elapsedTime;
      numScans++;
      count++;
      // Print the number of scans completed once per second
      if(now/1000>this.second){
		date.setTime(now);
		StringBuilder msg = new StringBuilder();
		msg.append(dateFormat.format(date)).append(" ").append(count);
		System.out.println(msg);
		this.second = now/1000;
		count = 0;
      }

    }
  }

  public static void main(String[] args) throws Exception {
    // Exactly six arguments are required; otherwise only the usage text is printed.
    if (args.length != 6) {
      System.err.println("Usage: java nl.RepeatTest \\");
      System.err.println("  threadNum userFileName startTime stopTime regionNum secondToRun");
      return;
    }
    int regionNum = Integer.valueOf(args[4]);
    int millisToRun = Integer.valueOf(args[5])*1000;
    int numScanners = Integer.valueOf(args[0]);
    String startTime = args[2];
    String stopTime = args[3];
    String userFile = args[1];
    int total = 0;
    BufferedReader f = new BufferedReader(new FileReader(userFile));
    // One user ID per line; total ends equal to the number of lines read.
    for(String uid = f.readLine(); uid != null; uid = f.readLine()) {
    	total++;
    	uids.add(uid);
    }
    f.close();
    Configuration c = HBaseConfiguration.create();
    MultithreadedTestUtil.TestContext ctx = new MultithreadedTestUtil.TestContext(c);

    List<ScanReader> scanners = Lists.newArrayList();
    for (int i = 0; i < numScanners; i++) {
      ScanReader scanner = new ScanReader(ctx, userFile, startTime, stopTime, total, regionNum);
      scanners.add(scanner);
      ctx.addThread(scanner);
    }

    ctx.startThreads();
    // millisToRun sets how long main waits before calling ctx.stop.
    ctx.waitFor(millisToRun);
    ctx.stop();
  }
}

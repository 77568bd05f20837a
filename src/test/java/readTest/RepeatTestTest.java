/*
 * Tests RepeatTest against an in-process HBase mini cluster seeded with two rows. Three tests
 * drive main end to end through run(), which writes the user IDs to a temporary file and captures
 * standard output. The fourth calls ScanReader.generateRow directly on the static uids list.
 * clearUsers empties that list before each test, so IDs left by one test cannot change another's
 * keys.
 */
package readTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RepeatTestTest {
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static final String START = "2015-01-01T00:00:00";
  private static final String STOP = "2015-01-02T00:00:00";

  @BeforeClass
  public static void startHBase() throws Exception {
    // RepeatTest's own HBaseConfiguration.create() looks for ZooKeeper on localhost:2181.
    UTIL.getConfiguration().setInt("test.hbase.zookeeper.property.clientPort",
        HConstants.DEFAULT_ZOOKEPER_CLIENT_PORT);
    UTIL.startMiniCluster();
    HTable table = UTIL.createTable(RepeatTest.TABLE_NAME, RepeatTest.FAMILY_NAME);
    // Both rows fall between START and STOP, and their prefixes 01 and 15 match the keys
    // generateRow builds for users 1001 and 1015, so scans over these users find data.
    for (String row : new String[] {"01,1001,2015-01-01T08:00:00,001", "15,1015,2015-01-01T09:00:00,001"}) {
      table.put(new Put(Bytes.toBytes(row))
          .add(RepeatTest.FAMILY_NAME, RepeatTest.QUALIFIER_NAME, Bytes.toBytes("call")));
    }
    table.close();
  }

  @AfterClass
  public static void stopHBase() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  @Before
  public void clearUsers() {
    RepeatTest.uids.clear();
  }

  // Runs main on a user file of the given IDs and returns what it printed.
  private static String run(String threads, String seconds, String... userIDs) throws Exception {
    File users = File.createTempFile("users", ".txt");
    users.deleteOnExit();
    Files.write(users.toPath(), Arrays.asList(userIDs));
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush sends each printed line to the buffer at once. The finally block restores
    // System.out even when main throws, as the non-numeric test expects.
    System.setOut(new PrintStream(printed, true));
    try {
      RepeatTest.main(new String[] {threads, users.getPath(), START, STOP, "20", seconds});
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  @Test
  public void eachThreadPrintsItsScansPerSecond() throws Exception {
    // Two threads run for two seconds. The test expects at least two lines, each a timestamp
    // followed by a positive count with no leading zero.
    String[] lines = run("2", "2", "1001", "1015").trim().split("\n");
    assertTrue(lines.length >= 2);
    for (String line : lines) {
      assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d [1-9]\\d*"));
    }
  }

  @Test
  public void rowKeysPadTheHashAndBracketTheTimes() throws Exception {
    RepeatTest.ScanReader reader = new RepeatTest.ScanReader(
        new MultithreadedTestUtil.TestContext(UTIL.getConfiguration()), "users", START, STOP, 1, 20);
    RepeatTest.uids.add("1001");
    // The start key ends in ",000" and the stop key in ",999", so the range covers every suffix
    // between START and STOP.
    assertArrayEquals(new String[] {"01,1001," + START + ",000", "01,1001," + STOP + ",999"},
        reader.generateRow());
    RepeatTest.uids.set(0, "1015");
    assertArrayEquals(new String[] {"15,1015," + START + ",000", "15,1015," + STOP + ",999"},
        reader.generateRow());
    reader.tearDown();
  }

  // The thread's error must end the run early and reach main's caller.
  @Test(expected = NumberFormatException.class, timeout = 30000)
  public void nonNumericUserEndsTheRunWithItsError() throws Exception {
    // "abc" fails inside a reader thread. The 30-second timeout fails the test if the run instead
    // waits out its full 60 seconds.
    run("2", "60", "abc");
  }

  @Test
  public void wrongArgumentCountPrintsUsage() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setErr(new PrintStream(printed, true));
    try {
      // Passing one argument instead of six makes main print the usage line to standard error.
      RepeatTest.main(new String[] {"2"});
    } finally {
      System.setErr(err);
    }
    assertTrue(printed.toString().contains("threadNum userFileName startTime stopTime regionNum secondToRun"));
  }
}

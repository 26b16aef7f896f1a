/*
 * Tests the dataset upload service: analysing CSV, XLS and XLSX files, loading them into named
 * datasets in the background, previewing rows, and locking or deleting uploads. Refused requests
 * are also checked. Each test takes fresh batch ids from batch(), so stored files and logs of
 * different tests never share a batch. Most calls go through json, which requires HTTP 200 and
 * leaves errors to the code and success fields. load uploads a file, then polls queryFileList
 * through log until the batch's status leaves "3". Two tests run loads or analyses at once through
 * atOnce to check that parallel work gives the same results.
 */
package com.dallerix.modeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UploadDatasetResourceTest extends HostTestSupport {
  private static final String DS = API + "dataset/";
  /**
   * Three data rows. The second row quotes a field holding a comma, and the day column holds ISO
   * dates.
   */
  private static final byte[] CSV = ( "region,amount,day\nNorth,12.5,2023-11-01\n\"South, East\",7,2023-11-02\n"
      + "West,3,2023-11-03\n" ).getBytes( StandardCharsets.UTF_8 );
  /**
   * Seeded from the clock when the class loads.
   */
  private static long lastBatch = System.currentTimeMillis();

  /** A new millisecond batch, one second after the last, so stored file names never meet. */
  private static synchronized String batch() {
    // Synchronized because the atOnce lambdas call it from two threads. Each call adds 1000, so a
    // start of T gives T+1000, then T+2000.
    return String.valueOf( lastBatch += 1000 );
  }

  /** A workbook with the sheets "sales" (region, amount, day as a date cell) and "costs" (item, cost). */
  private static byte[] workbook( Workbook wb ) throws Exception {
    // This style is put on every day cell of the sales sheet.
    CellStyle date = wb.createCellStyle();
    date.setDataFormat( (short) 14 );
    Sheet sales = wb.createSheet( "sales" );
    // In data rows the third value is a day offset: 0 gives 2023-11-01 and 1 gives 2023-11-02.
    Object[][] rows = { { "region", "amount", "day" }, { "North", 12.5, 0 }, { "South", 7, 1 } };
    for ( int r = 0; r < rows.length; r++ ) {
      Row row = sales.createRow( r );
      for ( int c = 0; c < 3; c++ ) {
        // The header cells are strings and match first, so the column checks below only apply to
        // data rows.
        if ( rows[r][c] instanceof String ) {
          row.createCell( c ).setCellValue( (String) rows[r][c] );
        } else if ( c == 1 ) {
          row.createCell( c ).setCellValue( ( (Number) rows[r][c] ).doubleValue() );
        } else {
          row.createCell( c ).setCellValue( java.sql.Date.valueOf( "2023-11-0" + ( 1 + (Integer) rows[r][c] ) ) );
          row.getCell( c ).setCellStyle( date );
        }
      }
    }
    Sheet costs = wb.createSheet( "costs" );
    costs.createRow( 0 ).createCell( 0 ).setCellValue( "item" );
    costs.getRow( 0 ).createCell( 1 ).setCellValue( "cost" );
    costs.createRow( 1 ).createCell( 0 ).setCellValue( "rent" );
    costs.getRow( 1 ).createCell( 1 ).setCellValue( 100 );
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    wb.write( out );
    // The workbook is closed after writing, so each call needs a new Workbook.
    wb.close();
    return out.toByteArray();
  }

  private static JSONObject json( Reply reply ) throws Exception {
    // The body is the assertion message, so a non-200 reply shows what the server said.
    assertEquals( reply.body, 200, reply.status );
    return new JSONObject( reply.body );
  }

  private static JSONObject analyse( String batch, String fileName, byte[] file ) throws Exception {
    return json( multipart( DS + "analysisFile", "admin", fileName, file, "batch", batch, "size", "10" ) );
  }

  /**
   * Returns the log entry whose batch matches, or null when there is none yet. load polls on that
   * null.
   */
  private static JSONObject log( String dataset, String batch ) throws Exception {
    JSONArray logs = json( get( DS + "queryFileList?dataset=" + dataset, "admin" ) ).getJSONArray( "data" );
    for ( int i = 0; i < logs.length(); i++ ) {
      if ( batch.equals( logs.getJSONObject( i ).getString( "batch" ) ) ) {
        return logs.getJSONObject( i );
      }
    }
    return null;
  }

  /** A multipart POST with the file, when fileName is not null, in the part "file". */
  private static Reply multipart( String path, String user, String fileName, byte[] file, String... fields )
    throws Exception {
    // With no file name, only the fields are sent. load uses this to import a file that an earlier
    // analysis stored under the same batch.
    if ( fileName == null ) {
      return multipart( path, user, null, fields );
    }
    // Copies the fields and appends the pair "file" and fileName at the end.
    String[] withFile = Arrays.copyOf( fields, fields.length + 2 );
    withFile[fields.length] = "file";
    withFile[fields.length + 1] = fileName;
    return multipart( path, user, file, withFile );
  }

  /** Uploads into the dataset and waits for the background load; returns the log, status "1" (done). */
  private static JSONObject load( String dataset, String batch, String fileName, byte[] file, String config )
    throws Exception {
    // Without bytes, the name goes in the fileName field and no file part is sent. With bytes,
    // fileName is sent empty.
    JSONObject reply = json( multipart( DS + "uploadFile", "admin", file == null ? null : fileName, file, "dataset",
        dataset, "batch", batch, "config", config, "fileName", file == null ? fileName : "" ) );
    assertEquals( reply.toString(), 200, reply.getInt( "code" ) );
    // Polls up to 300 times, 100 ms apart, about 30 s. While the status is "3" it keeps waiting;
    // any other status must be "1".
    for ( int i = 0; i < 300; i++ ) {
      JSONObject log = log( dataset, batch );
      if ( log != null && !"3".equals( log.getString( "status" ) ) ) {
        assertEquals( log.toString(), "1", log.getString( "status" ) );
        return log;
      }
      Thread.sleep( 100 );
    }
    fail( "load of " + batch + " did not finish" );
    return null;
  }

  private static JSONObject loadCsv( String dataset, String batch ) throws Exception {
    return load( dataset, batch, "sales.csv", CSV, "{\"sales.csv\":{\"table\":\"sales\"}}" );
  }

  private static JSONObject preview( String dataset, String query ) throws Exception {
    return json( form( DS + "preview", "admin", "dataset=" + dataset + "&table=sales" + query ) );
  }

  /** Runs both calls at the same time and returns their results. */
  private static JSONObject[] atOnce( Callable<JSONObject> a, Callable<JSONObject> b ) throws Exception {
    // Two threads, so both calls run at the same time. first.get() and second.get() wait for both.
    // The pool is shut down even when a call fails.
    ExecutorService pool = Executors.newFixedThreadPool( 2 );
    try {
      Future<JSONObject> first = pool.submit( a );
      Future<JSONObject> second = pool.submit( b );
      return new JSONObject[] { first.get(), second.get() };
    } finally {
      pool.shutdown();
    }
  }

  @Test
  public void analysesCsvXlsAndXlsx() throws Exception {
    JSONObject csv = analyse( batch(), "sales.csv", CSV );
    assertEquals( "sales.csv", csv.getString( "fullFilename" ) );
    assertEquals( "[\"sales\"]", csv.getJSONArray( "sheets" ).toString() );
    assertEquals( "[\"South, East\",\"7\",\"2023-11-02\"]", csv.getJSONObject( "data" ).getJSONArray( "sales" )
        .getJSONArray( 2 ).toString() );
    // The same workbook is written as XLS and as XLSX. Both must read back dates as ISO text and
    // numbers as text ("12.5", "100").
    for ( Workbook wb : new Workbook[] { new HSSFWorkbook(), new XSSFWorkbook() } ) {
      String name = wb instanceof HSSFWorkbook ? "book.xls" : "book.xlsx";
      JSONObject xl = analyse( batch(), name, workbook( wb ) );
      assertTrue( xl.toString(), xl.getBoolean( "success" ) );
      assertEquals( "[\"sales\",\"costs\"]", xl.getJSONArray( "sheets" ).toString() );
      assertEquals( "[\"North\",\"12.5\",\"2023-11-01\"]", xl.getJSONObject( "data" ).getJSONArray( "sales" )
          .getJSONArray( 1 ).toString() );
      assertEquals( "[\"rent\",\"100\"]", xl.getJSONObject( "data" ).getJSONArray( "costs" ).getJSONArray( 1 )
          .toString() );
    }
    // After the analyses, the POI minimum inflate ratio must still be 0.01.
    assertEquals( 0.01d, ZipSecureFile.getMinInflateRatio(), 0d );
  }

  @Test
  public void analysesTwoWorkbooksAtOnce() throws Exception {
    XSSFWorkbook wb = new XSSFWorkbook();
    CellStyle date = wb.createCellStyle();
    date.setDataFormat( (short) 14 );
    Sheet sheet = wb.createSheet( "days" );
    // Builds 10000 date-styled rows. The rows read alone and those read by two analyses at once
    // must match exactly.
    for ( int r = 0; r < 10000; r++ ) {
      sheet.createRow( r ).createCell( 0 ).setCellValue( 40000 + r % 3000 );
      sheet.getRow( r ).getCell( 0 ).setCellStyle( date );
      sheet.getRow( r ).createCell( 1 ).setCellValue( r + 0.5 );
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    wb.write( out );
    // Each call takes its own batch, so the parallel analyses never store into the same batch.
    Callable<JSONObject> analysis = () -> json( multipart( DS + "analysisFile", "admin", "days.xlsx", out.toByteArray(),
        "batch", batch(), "size", "10000" ) ).getJSONObject( "data" );
    String alone = analysis.call().toString();
    JSONObject[] both = atOnce( analysis, analysis );
    assertTrue( "rows differ from those read alone", alone.equals( both[0].toString() ) && alone.equals( both[1]
        .toString() ) );
  }

  @Test
  public void analysisRefusesMissingBatchNameWithoutExtensionAndBrokenFile() throws Exception {
    // No batch field is sent at all.
    JSONObject noBatch = json( multipart( DS + "analysisFile", "admin", "sales.csv", CSV ) );
    assertEquals( "batch cannot be null", noBatch.getString( "msg" ) );
    // A name without an extension gives code 400. CSV bytes named .xlsx fail to parse and give
    // code 500.
    JSONObject noExtension = analyse( batch(), "sales", CSV );
    assertEquals( 400, noExtension.getInt( "code" ) );
    assertFalse( noExtension.getBoolean( "success" ) );
    JSONObject broken = analyse( batch(), "broken.xlsx", CSV );
    assertFalse( broken.getBoolean( "success" ) );
    assertEquals( 500, broken.getInt( "code" ) );
  }

  @Test
  public void importsAnalysedAndNewFilesAndReplacesRows() throws Exception {
    String analysed = batch();
    analyse( analysed, "sales.csv", CSV );
    // No bytes are sent, so the import uses the file that the analysis stored for this batch.
    JSONObject log = load( "ds_import", analysed, "sales.csv", null, "{\"sales.csv\":{\"table\":\"sales\"}}" );
    assertEquals( "{\"sales\":3}", log.getJSONObject( "count" ).toString() );
    JSONObject rows = preview( "ds_import", "" );
    assertEquals( 3, rows.getJSONArray( "data" ).length() );
    String types = "";
    for ( int i = 0; i < rows.getJSONArray( "meta" ).length(); i++ ) {
      JSONObject column = rows.getJSONArray( "meta" ).getJSONObject( i );
      types += " " + column.getString( "name" ) + ":" + column.getString( "type" );
    }
    // Column types are inferred from the values, and a _sys_batch column is added.
    assertEquals( " region:text amount:numeric day:date _sys_batch:varchar", types );
    String xlsx = batch();
    log = load( "ds_import", xlsx, "book.xlsx", workbook( new XSSFWorkbook() ),
        "{\"sales\":{\"table\":\"sales\"},\"costs\":{\"table\":\"costs\"}}" );
    assertEquals( 2, log.getJSONObject( "count" ).getInt( "sales" ) );
    assertEquals( 1, log.getJSONObject( "count" ).getInt( "costs" ) );
    // The xlsx rows are appended to the 3 CSV rows, giving 3 + 2 = 5.
    assertEquals( 5, preview( "ds_import", "" ).getJSONArray( "data" ).length() );
    assertFalse( get( DS + "download?batch=" + xlsx + "&fileName=book.xlsx", "admin" ).body.endsWith( "not found" ) );
    // With append false and truncate true, the sales table is replaced by the 2 XLS rows.
    load( "ds_import", batch(), "book.xls", workbook( new HSSFWorkbook() ),
        "{\"sales\":{\"table\":\"sales\",\"append\":false,\"truncate\":true}}" );
    JSONArray replaced = preview( "ds_import", "" ).getJSONArray( "data" );
    assertEquals( 2, replaced.length() );
    assertEquals( "2023-11-01", replaced.getJSONObject( 0 ).getString( "day" ) );
  }

  @Test
  public void downloadsStoredFile() throws Exception {
    String batch = batch();
    analyse( batch, "sales.csv", CSV );
    Reply file = get( DS + "download?batch=" + batch + "&fileName=sales.csv", "admin" );
    assertEquals( new String( CSV, StandardCharsets.UTF_8 ), file.body );
    // A missing file is reported as "<name> not found" in the body.
    assertEquals( "other.csv not found", get( DS + "download?batch=" + batch + "&fileName=other.csv", "admin" ).body );
  }

  @Test
  public void listsLocksAndDeletesUploads() throws Exception {
    String kept = batch();
    String gone = batch();
    JSONObject locked = loadCsv( "ds_logs", kept );
    JSONObject unlocked = loadCsv( "ds_logs", gone );
    assertEquals( "admin", locked.getString( "create_by" ) );
    String records = "&records=[{\"batch\":\"" + kept + "\",\"dataset\":\"ds_logs\"}]";
    assertEquals( 200, json( form( DS + "updateFileLock", "admin", "lock=1" + records ) ).getInt( "code" ) );
    assertEquals( "1", log( "ds_logs", kept ).getString( "lock" ) );
    // The test expects queryFileList with begin set to the batch to report success false.
    assertFalse( json( get( DS + "queryFileList?dataset=ds_logs&begin=" + kept, "admin" ) ).getBoolean( "success" ) );
    // The locked upload cannot be deleted (304). The unlocked one is deleted together with its
    // rows, so 3 rows remain and none carry its batch.
    assertEquals( 304, json( form( DS + "deleteFile", "admin", "id=" + locked.getString( "id" ) ) ).getInt( "code" ) );
    assertEquals( 200, json( form( DS + "deleteFile", "admin", "id=" + unlocked.getString( "id" ) ) )
        .getInt( "code" ) );
    assertNull( log( "ds_logs", gone ) );
    assertEquals( 3, preview( "ds_logs", "" ).getJSONArray( "data" ).length() );
    assertEquals( 0, preview( "ds_logs", "&batch=" + gone ).getJSONArray( "data" ).length() );
    // Unlocking sets the log's lock back to "0".
    form( DS + "updateFileLock", "admin", "lock=0" + records );
    assertEquals( "0", log( "ds_logs", kept ).getString( "lock" ) );
  }

  @Test
  public void deletesDataset() throws Exception {
    String batch = batch();
    analyse( batch, "sales.csv", CSV );
    load( "ds_drop", batch, "sales.csv", null, "{\"sales.csv\":{\"table\":\"sales\"}}" );
    // Deleting the dataset removes its logs and stored file. Previewing its table afterwards gives
    // code 500.
    assertEquals( "delete success", json( form( DS + "deleteDataset", "admin", "dataset=ds_drop" ) )
        .getString( "msg" ) );
    assertEquals( 0, json( get( DS + "queryFileList?dataset=ds_drop", "admin" ) ).getJSONArray( "data" ).length() );
    assertEquals( "sales.csv not found", get( DS + "download?batch=" + batch + "&fileName=sales.csv", "admin" ).body );
    assertEquals( 500, preview( "ds_drop", "" ).getInt( "code" ) );
  }

  @Test
  public void previewsPagesAndBatch() throws Exception {
    String first = batch();
    loadCsv( "ds_preview", first );
    loadCsv( "ds_preview", batch() );
    assertEquals( 6, preview( "ds_preview", "" ).getJSONArray( "data" ).length() );
    // Within the first batch, start=1 and limit=1 give the second CSV row.
    JSONArray page = preview( "ds_preview", "&batch=" + first + "&start=1&limit=1" ).getJSONArray( "data" );
    assertEquals( 1, page.length() );
    assertEquals( "South, East", page.getJSONObject( 0 ).getString( "region" ) );
    assertEquals( first, page.getJSONObject( 0 ).getString( "_sys_batch" ) );
  }

  @Test
  public void importsLongHeaderAndTwoFilesAtOnce() throws Exception {
    String header = "monthly_revenue_of_the_northern_region_in_euros_including_all_taxes_and_fees";
    load( "ds_long", batch(), "long.csv", ( "region," + header + "\nNorth,12.5\n" ).getBytes( StandardCharsets.UTF_8 ),
        "{\"long.csv\":{\"table\":\"sales\"}}" );
    StringBuilder csv = new StringBuilder( "day\n" );
    // 10000 dates cycling over 5000 days from 2000-01-01. Two loads into different datasets run at
    // once, and both must type the column as date.
    for ( int i = 0; i < 10000; i++ ) {
      csv.append( java.time.LocalDate.of( 2000, 1, 1 ).plusDays( i % 5000 ) ).append( '\n' );
    }
    byte[] days = csv.toString().getBytes( StandardCharsets.UTF_8 );
    String config = "{\"days.csv\":{\"table\":\"sales\"}}";
    atOnce( () -> load( "ds_days1", batch(), "days.csv", days, config ), () -> load( "ds_days2", batch(), "days.csv",
        days, config ) );
    for ( String dataset : new String[] { "ds_days1", "ds_days2" } ) {
      assertEquals( "date", preview( dataset, "&limit=1" ).getJSONArray( "meta" ).getJSONObject( 0 )
          .getString( "type" ) );
    }
  }

  @Test
  public void locksOnlyTheNamedDatasetOfASharedBatch() throws Exception {
    String batch = batch();
    loadCsv( "ds_lock1", batch );
    // The second dataset imports the file already stored for the shared batch. The lock given for
    // one dataset must leave the other at "0".
    load( "ds_lock2", batch, "sales.csv", null, "{\"sales.csv\":{\"table\":\"sales\"}}" );
    form( DS + "updateFileLock", "admin", "lock=1&records=[{\"batch\":\"" + batch + "\",\"dataset\":\"ds_lock1\"}]" );
    assertEquals( "1", log( "ds_lock1", batch ).getString( "lock" ) );
    assertEquals( "0", log( "ds_lock2", batch ).getString( "lock" ) );
  }

  @Test
  public void deleteFileKeepsLogWhenRowsCannotBeDeleted() throws Exception {
    loadCsv( "ds_base", batch() );
    String batch = batch();
    // The connection field points this upload at ds_base. The loop below waits only while the
    // status is "3" and does not check the outcome.
    json( multipart( DS + "uploadFile", "admin", "sales.csv", CSV, "connection", "ds_base", "dataset", "ds_on_base",
        "batch", batch, "config", "{\"sales.csv\":{\"table\":\"sales\"}}" ) );
    for ( int i = 0; i < 300 && "3".equals( log( "ds_on_base", batch ).getString( "status" ) ); i++ ) {
      Thread.sleep( 100 );
    }
    // Once ds_base is dropped, deleting the upload fails with 500, and its 3 rows stay visible.
    json( form( DS + "deleteDataset", "admin", "dataset=ds_base" ) );
    assertEquals( 500, json( form( DS + "deleteFile", "admin", "id=" + log( "ds_on_base", batch ).getString( "id" ) ) )
        .getInt( "code" ) );
    assertEquals( 3, preview( "ds_on_base", "" ).getJSONArray( "data" ).length() );
  }

  @Test
  public void readsAreRefusedWithoutManageAction() throws Exception {
    String batch = batch();
    loadCsv( "ds_private", batch );
    // A non-admin download gets the same "not found" text as a missing file, and preview gets 403.
    assertEquals( "sales.csv not found", get( DS + "download?batch=" + batch + "&fileName=sales.csv", "suzy" ).body );
    assertEquals( 403, json( form( DS + "preview", "suzy", "dataset=ds_private&table=sales" ) ).getInt( "code" ) );
  }

  @Test
  public void stagingDatabaseMetadata() throws Exception {
    // Only the staging database's name and databaseName are checked.
    JSONObject meta = json( get( API + "stagingDatabase/databaseMetadata", "admin" ) );
    assertEquals( "datafor_repository", meta.getString( "name" ) );
    assertEquals( "datafor", meta.getString( "databaseName" ) );
  }

  @Test
  public void writesAreRefusedWithoutManageAction() throws Exception {
    String batch = batch();
    loadCsv( "ds_refuse", batch );
    // The non-admin user's upload, lock, delete and dataset delete each get 403. The 3 loaded rows
    // are still there afterwards.
    JSONObject upload = json( multipart( DS + "uploadFile", "suzy", "sales.csv", CSV, "dataset", "ds_refuse", "batch",
        batch(), "config", "{}" ) );
    assertEquals( 403, upload.getInt( "code" ) );
    assertEquals( 403, json( form( DS + "updateFileLock", "suzy", "lock=1&records=[{\"batch\":\"" + batch
        + "\",\"dataset\":\"ds_refuse\"}]" ) ).getInt( "code" ) );
    assertEquals( 403, json( form( DS + "deleteFile", "suzy", "id=" + log( "ds_refuse", batch ).getString( "id" ) ) )
        .getInt( "code" ) );
    assertEquals( 403, json( form( DS + "deleteDataset", "suzy", "dataset=ds_refuse" ) ).getInt( "code" ) );
    assertEquals( 3, preview( "ds_refuse", "" ).getJSONArray( "data" ).length() );
  }
}

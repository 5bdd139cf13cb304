/*
 * Runs XLS2CSV as its own JVM on the test classpath and captures its standard output, standard
 * error and exit code into fields through run. Each test writes a two-sheet workbook with book()
 * into a temporary folder, converts it and compares the captured text exactly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs XLS2CSV as its user does, in a child JVM, on workbooks written here.
 */
public class XLS2CSVTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Expected verbatim on standard output whenever no input file is given or the output file
     * cannot be opened.
     */
    static final String USAGE = "XLS2CSV: % XLS2CSV file.csv [options]\noptions:\n"
        + "\t-t: output as tab separated values\n\t-o: specify output file\n";

    /**
     * Each call to run overwrites these, so assertions check only the most recent run.
     */
    String out, err;
    int exit;

    void run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), "XLS2CSV"));
        cmd.addAll(List.of(args));
        // Separate files keep stdout and stderr apart; waitFor blocks until the child exits, so
        // both files are complete before they are read.
        File o = tmp.newFile(), e = tmp.newFile();
        exit = new ProcessBuilder(cmd).redirectOutput(o).redirectError(e).start().waitFor();
        out = Files.readString(o.toPath());
        err = Files.readString(e.toPath());
    }

    /**
     * Sheet One: rows 0, 1 and 3 of differing widths, cell 1 of row 1 missing, rows 0 and 3 ending in
     * a boolean cell, which is not written; sheet Two skips row 1.
     */
    String book() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet s = wb.createSheet("One");
        HSSFRow r = s.createRow(0);
        r.createCell(0).setCellValue("title");
        r.createCell(1).setCellValue(true);
        r = s.createRow(1);
        r.createCell(0).setCellValue("a,b");
        r.createCell(2).setCellValue(42);
        r.createCell(3).setCellValue(1.5);
        r = s.createRow(3);
        r.createCell(0).setCellValue("x\t\"y\"");
        r.createCell(1).setCellValue("end");
        r.createCell(2).setCellValue(false);
        s = wb.createSheet("Two");
        s.createRow(0).createCell(0).setCellValue("p");
        s.createRow(2).createCell(0).setCellValue("q");
        File f = tmp.newFile("book.xls");
        try (OutputStream o = new FileOutputStream(f)) { wb.write(o); }
        return f.getPath();
    }

    @Test
    public void convertsEverySheetToCsvOnStandardOutput() throws Exception {
        run(book());
        // Each row ends with a separator, and the boolean cells leave only that separator behind.
        // The comma in "a,b" forces quotes, and missing cell 1 gives an empty field. Absent row 2
        // becomes an empty line. The quotes in x\t"y" are doubled and the whole value is quoted.
        assertEquals("title,\n\"a,b\",,42,1.5,\n\n\"x\t\"\"y\"\"\",end,\np,\n\nq,\n", out);
        assertEquals("New sheet named: One\nNew sheet named: Two\n", err);
        assertEquals(0, exit);
    }

    @Test
    public void tabOptionAfterFileNameWritesTabSeparatedValues() throws Exception {
        run(book(), "-t");
        // Under -t the value "a,b" is still quoted, even though it contains no tab.
        assertEquals("title\t\n\"a,b\"\t\t42\t1.5\t\n\n\"x\t\"\"y\"\"\"\tend\t\np\t\n\nq\t\n", out);
    }

    @Test
    public void outputOptionWritesFileAndFallsBackToStandardOutputWithoutName() throws Exception {
        String book = book();
        File csv = new File(tmp.getRoot(), "out.csv");
        run(book, "-o", csv.getPath());
        assertEquals("", out);
        assertTrue(Files.readString(csv.toPath()).startsWith("title,\n\"a,b\",,42,1.5,\n"));
        // Passing -o without a name sends output to standard output.
        run(book, "-o");
        assertTrue(out.startsWith("title,\n"));
    }

    @Test
    public void usageWithoutInputFile() throws Exception {
        run();
        assertEquals(USAGE, out);
        assertEquals(0, exit);
        // Options without a file still print only the usage.
        run("-t", "-o", "out.csv");
        assertEquals(USAGE, out);
    }

    @Test
    public void unwritableOutputFileReportsErrorAndUsage() throws Exception {
        // The parent directory does not exist, so opening the output fails.
        run(book(), "-o", new File(tmp.getRoot(), "missing/out.csv").getPath());
        assertTrue(err.startsWith("java.io.FileNotFoundException"));
        assertEquals(USAGE, out);
    }
}

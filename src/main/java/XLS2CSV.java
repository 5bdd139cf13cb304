import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.SpreadsheetVersion;

/**
 * Read Microsoft Excel 97/2000/XP/2003
 * output its sheets as comma or tab delimited text.
 *
 * MS Excel 2007 is not supported.
 *
 **/

public class XLS2CSV implements HSSFListener {
    static final String prg = "XLS2CSV";
    private SSTRecord sstrec;
    /**
     * Conversion state is static and shared by every listener instance.
     */
    static OutputStream o_stream = null;
    static boolean b_csv = true;
    static PrintWriter fp = null;
    static String delimiter  = ",";

    static int rowsize     = 0;
    // Row records come in blocks ahead of their cells, so each row's width is kept by row number.
    static int[] rowsizes  = new int[SpreadsheetVersion.EXCEL97.getMaxRows()];
    static int colpos      = 0;
    static int rowpos      = 0;

    /**
     * Main HSSFListener method, processes events, and outputs the
     *  CSV as the file is parsed.
     */
    public void processRecord(Record record) {
        switch (record.getSid())
        {
            case BOFRecord.sid:  
            {
                BOFRecord bof = (BOFRecord)record;
                if(bof.getType() == BOFRecord.TYPE_WORKBOOK)
                {
                }
                else if(bof.getType() == BOFRecord.TYPE_WORKSHEET)
                {
                    // Closes a partly written line before the next sheet.
                    if (colpos != 0) printend(true);
                    rowpos = 0;
                }
                break;
            }
            case BoundSheetRecord.sid:  
            {
                BoundSheetRecord bsr = (BoundSheetRecord)record;
                System.err.println("New sheet named: " + bsr.getSheetname());
                break;
            }
            case RowRecord.sid:  
            {
                RowRecord rowrec = (RowRecord) record;
                rowsizes[rowrec.getRowNumber()] = rowrec.getLastCol();
                break;
            }
            case NumberRecord.sid: 
            {
                NumberRecord numrec = (NumberRecord) record;
                String si = Double.toString(numrec.getValue());
                if (si.endsWith(".0"))
                    si = si.replaceAll("\\Q.0","");
                print(si, numrec.getColumn(), numrec.getRow());
                break;
            }
            // SSTRecords store a array of unique strings used in Excel.
            case SSTRecord.sid:  
            {
                sstrec = (SSTRecord) record;
                break;
            }
            case LabelSSTRecord.sid:   
            {
                LabelSSTRecord lrec = (LabelSSTRecord) record;
                // The shared string table record must have arrived earlier; a label record holds
                // only an index into it.
                print(sstrec.getString(lrec.getSSTIndex()).toString(), lrec.getColumn(), lrec.getRow());
                break;
            }
        }
    }

    /**
     * Writes one empty line per skipped sheet row, so output lines follow row numbers; a row below
     * rowpos writes nothing.
     */
    void printstart(int row)
    {
        if (rowpos == row) return;
        for (int i=rowpos; i<row; i++)
        {
            fp.print("\n");
            rowpos++;
        }
        // A new row starts counting cells at 0, even when the last one ended in cells not written.
        colpos = 0;
    }
    void printend(boolean b_end)
    {
        if (!b_end)
            if (colpos++ != rowsize-1) return;
        colpos = 0;
        fp.print("\n");
        rowpos++;
    }

    /**
     * Each cell is written followed by a delimiter, so every line ends with one.
     */
    void print(String s, int column, int row)
    {
        rowsize = rowsizes[row];
        printstart(row);
        if (s == null || s.equals("")) {
            fp.print(delimiter); printend(false);
            return;
        }
            
        // Pads cells missing before this one with bare delimiters; each pad may itself end the
        // line.
        if (colpos != column)
            for (int i=colpos; i<column; i++) {
                fp.print(delimiter); printend(false);
            }

        // quoting string.
        boolean b_enclose = false;
        // Only a comma, tab or newline triggers quoting, in both modes; double quotes are doubled
        // only inside quotes.
        if (s.indexOf(",") != -1 || s.indexOf("\t") != -1 || s.indexOf("\n") != -1) {
            b_enclose = true;
        }
        if (b_enclose) {
            s = s.replaceAll("\"", "\"\"");
        }
        if (b_enclose) fp.print("\"");
        fp.print(s);
        if (b_enclose) fp.print("\"");
        
        fp.print(delimiter); printend(false);
    }

    public static void main(String[] args) throws IOException {

        // show usage when no arguments are given.
        if (args.length == 0) usage();
        boolean b_file = false;
        String infile = "";
        String outfile = "";

        // parse args
        for (int i=0; i<args.length; i++) {
            if(args[i].charAt(0) == '-') {
                char c = args[i].charAt(1);
                switch (c) {
                    case 'o':
                       b_file = true;
                       // Without a following name, -o falls back to standard output.
                       if (i+1 < args.length) outfile = args[i+1];
                       else b_file = false;
                       i++;
                        break;
                    case 't':
                       b_csv = false;
                        break;
                }
            } else {
                infile = args[i];
            }
        }
        if (infile.equals("")) usage();
            
        // open file.
        try {
            if (!b_file) o_stream = System.out;
            else o_stream = new FileOutputStream(outfile);
            if (o_stream == null) usage();
        } catch (Exception e) {
            System.err.println(e + "\n");
            usage();
        }

        // open output writer.
        fp = new PrintWriter(o_stream);
        // Set after parsing so -t takes effect wherever it appears.
        delimiter = (b_csv)? ",": "\t";

        FileInputStream fin = new FileInputStream(infile);
        POIFSFileSystem poifs = new POIFSFileSystem(fin);
        InputStream din = poifs.createDocumentInputStream("Workbook");
        HSSFRequest req = new HSSFRequest();
        req.addListenerForAllRecords(new XLS2CSV());
        HSSFEventFactory factory = new HSSFEventFactory();

        factory.processEvents(req, din);
        // The writer is never closed, so buffered output could be lost without this flush.
        fp.flush();
        fin.close();
        din.close();
    }

    static void usage()
    {
        System.out.println("XLS2CSV: % XLS2CSV file.csv [options]");
        System.out.println("options:");
        System.out.println("\t-t: output as tab separated values");
        System.out.println("\t-o: specify output file");
        System.exit(0);
    }
} // end of class XLS2CSV

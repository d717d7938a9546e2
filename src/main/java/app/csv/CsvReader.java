package app.csv;

import au.com.bytecode.opencsv.CSVParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

public class CsvReader implements Closeable {
  private BufferedReader reader;
  private boolean hasMore = true;
  private int skipLines;
  private boolean headerSkipped;
  private CSVParser parser;

  public CsvReader(Reader reader, char separator, char quoteChar, char escapeChar, int skipLines, boolean strictQuotes) {
    this(reader, separator, quoteChar, escapeChar, skipLines, strictQuotes, true);
  }

  /**
   * The line argument is the number of leading lines to skip before the first record. The skipping
   * happens lazily on the first read, not here.
   */
  public CsvReader(Reader reader, char separator, char quoteChar, char escapeChar, int line, boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
    this.reader = new BufferedReader(reader);
    this.parser = new CSVParser(separator, quoteChar, escapeChar, strictQuotes, ignoreLeadingWhiteSpace);
    this.skipLines = line;
  }

  public CsvReader(Reader reader, char separator, char quoteChar, int line) {
    this(reader, separator, quoteChar, '\\', line, false);
  }

  /**
   * Skips the first skipLines lines once, on the first call only. After end of input, hasMore
   * stays false and every later call returns null.
   */
  private String readLine() throws IOException {
    if (!headerSkipped) {
      for (int i = 0; i < skipLines; i++) {
        this.reader.readLine();
      }
      headerSkipped = true;
    }

    String line = this.reader.readLine();
    if (line == null) {
      this.hasMore = false;
    }

    return (!hasMore) ? null : line;
  }

  /**
   * Returns the fields of one record, reading more lines only while the parser reports an open
   * multi-line value. Returns null when input ends before any field was produced.
   */
  public String[] readNext() throws IOException {
    String[] fields = null;

    // As long as we have more data, we have to keep going.  We use an infinite
    // loop here, because we simply need to bail out when there is no more data.
    while (true) {
      // Attempt to read another line from the file.
      String line = this.readLine();

      // If there isn't any more data, then we are done.  Just return whatever
      // we've reached so far.
      if (!(hasMore)) {
        return fields;
      }

      // Pass the line we read to the parser.
      String[] lineFields = this.parser.parseLineMulti(line);

      // If we got any usable records out of the parser, then we should copy it
      // into the larger list.
      if (lineFields.length > 0) {
        // See if this is the first thing we've listed.  If so, just assign the
        // list.
        if (fields == null) {
          fields = lineFields;
        } else {
          // We really have to copy this over by hand unfortunately.
          String[] temp = new String[fields.length + lineFields.length];

          // Copy over the previous lines
          System.arraycopy(fields, 0, temp, 0, fields.length);

          // Now copy over the new lines
          System.arraycopy(lineFields, 0, temp, fields.length, lineFields.length);

          fields = temp;
        }
      }

      // If the last line didn't need a further read, then we can bail out here.
      if (!this.parser.isPending()) {
        return fields;
      }
    }
  }

  @Override
  public void close() throws IOException {
    this.reader.close();
  }
}

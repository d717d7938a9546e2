package app.csv;

import au.com.bytecode.opencsv.CSVParser;

import java.io.IOException;

/**
 * Parses one line at a time. A quoted value that runs past the end of a line is held until the
 * following lines close it; opencsv's CSVParser does the work.
 */
public class CsvLineParser {
  private final CSVParser parser;

  public CsvLineParser(char separator, char quoteChar, char escapeChar, boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
    parser = new CSVParser(separator, quoteChar, escapeChar, strictQuotes, ignoreLeadingWhiteSpace);
  }

  /**
   * Returns the fields completed on this line; an open quoted value is returned with the line
   * that closes it.
   */
  public String[] parseLine(String line) throws IOException {
    return parser.parseLineMulti(line);
  }

  public boolean needsMoreLines() {
    return parser.isPending();
  }
}

/*
 * Loads a tab-delimited sales sample into a DefaultListTableModel. createTableModel opens the path
 * as a classpath resource, or failing that as a file, passes the stream to read and closes it
 * afterwards. read takes column names from the first line and converts each later field by its
 * column name or a leading "$". On an IOException both methods print the trace and return null.
 */
package com.obsator.pivot.demo;

import com.obsator.table.DefaultListTableModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

/**
 * Reads a tab delimeted sales sample database.
 */
public class OlapTableReader {

    /**
     * Each row is a Vector of cell values in header order, and v collects the rows for the model.
     */
    protected DefaultListTableModel read(InputStream s) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(s));

            java.util.Vector v = new java.util.Vector();
            java.util.Vector cn = new java.util.Vector();

            String line = br.readLine();
            // The header line is split on tabs with delimiters dropped, so cn holds only the
            // column names.
            StringTokenizer st = new StringTokenizer(line, "\t");
            while (st.hasMoreTokens()) {
                cn.add(st.nextToken());
            }

            while ((line = br.readLine()) != null) {
                int i = 0;
                // Delimiters are returned as tokens so that an empty field between two tabs keeps
                // its column.
                st = new StringTokenizer(line, "\t", true);
                java.util.Vector r = new java.util.Vector();
                while (st.hasMoreTokens()) {
                    // The column is picked by position, so the i-th field of a line is typed by
                    // the i-th header name.
                    String col = cn.get(i++).toString();
                    Object tok = st.nextToken();
                    // A tab token here means there was no text before it, giving an empty field.
                    // For "x\t\ty" the tokens are x, tab, tab and y, which yields the fields x, ""
                    // and y.
                    if ("\t".equals(tok)) {
                        tok = "";
                    } else if (st.hasMoreTokens()) {
                        // The tab after a non-empty field is skipped so that the next loop pass
                        // starts on the next field.
                        st.nextToken();
                    }

                    // Date columns expect day/month/year, and a value that fails to parse is
                    // stored as null.
                    if (col.endsWith("Date")) {
                        SimpleDateFormat dateFormat =
                            new SimpleDateFormat("dd/MM/yyyy");
                        try {
                            tok = dateFormat.parse(tok.toString());
                        } catch (Exception e) {
                            tok = null;
                            e.printStackTrace();
                        }
                    } else if (col.equals("Quantity")) {
                        tok = new Integer(Integer.parseInt(tok.toString()));
                    } else if (tok.toString().startsWith("$")) {
                        tok =
                            new Float(
                                Float.parseFloat(tok.toString().substring(1)));
                    } else if (col.equals("Discount")) {
                        tok = new Double(Double.parseDouble(tok.toString()));
                    }
                    r.add(tok);
                }
                v.add(r);
            }
            return new DefaultListTableModel(v, cn);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected DefaultListTableModel createTableModel(String filePath) {
        try {
            InputStream s =
                getClass().getClassLoader().getResourceAsStream(filePath);
            // A path not found on the classpath is opened from the file system instead.
            if (s == null) {
                s = new FileInputStream(new File(filePath));
            }
            try {
                return read(s);
            } finally {
                // The stream is closed even when read fails.
                s.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}

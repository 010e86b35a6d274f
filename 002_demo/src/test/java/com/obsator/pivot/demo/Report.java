package com.obsator.pivot.demo;

import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.metadata.OlapCube;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Helpers that the demo tests share: report.txt's rows and sums of them, the demo's layout, and
 * looking into Swing trees and containers.
 */
class Report {
	/** report.txt's rows without the header line, each split at tabs; read once. */
	static final List<String[]> ROWS = new ArrayList<String[]>();

	static {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				Report.class.getClassLoader().getResourceAsStream("report.txt")))) {
			r.readLine();
			for (String line; (line = r.readLine()) != null;)
				ROWS.add(line.split("\t"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The row's Net Sales, "$" and a float. */
	static double sales(String[] row) {
		return Float.parseFloat(row[6].substring(1));
	}

	/** Net Sales summed over the rows that p accepts. */
	static double sum(Predicate<String[]> p) {
		double s = 0;
		for (String[] row : ROWS)
			if (p.test(row))
				s += sales(row);
		return s;
	}

	/** A provider on the source's cube with OlapTableDemo's layout and both grand totals. */
	static DefaultOlapProvider demoProvider(DataSource source) {
		DefaultOlapProvider p = new DefaultOlapProvider(source, (OlapCube) source.getSchema().getCubes().get(0));
		new OlapTableDemo().customizeTable(null, p);
		p.setShowGrandTotals(true);
		return p;
	}

	/** The last path component of each visible row of the tree. */
	static List<String> labels(JTree tree) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < tree.getRowCount(); i++)
			r.add(tree.getPathForRow(i).getLastPathComponent().toString());
		return r;
	}

	/** The table row where member starts in the first row-header column (and time in the second). */
	static int row(JTable table, String member, String... time) {
		String last = null;
		for (int r = 0; r < table.getRowCount(); r++) {
			Object m = table.getModel().getValueAt(r, 0);
			if (m != null)
				last = m.toString();
			if (member.equals(last) && (time.length == 0
					|| time[0].equals(String.valueOf(table.getModel().getValueAt(r, 1)))))
				return r;
		}
		throw new AssertionError(member + " not shown");
	}

	/** The path of the tree's first visible row with the label. */
	static TreePath path(JTree tree, String label) {
		return tree.getPathForRow(labels(tree).indexOf(label));
	}

	/** All descendants of c of the type, depth first. */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> r = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				r.add(type.cast(child));
			if (child instanceof Container)
				r.addAll(find((Container) child, type));
		}
		return r;
	}

	/** Polls the condition on the event thread until it holds; fails after 20 seconds. */
	static void waitFor(BooleanSupplier condition) throws Exception {
		boolean[] done = new boolean[1];
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			SwingUtilities.invokeAndWait(() -> done[0] = condition.getAsBoolean());
			if (done[0])
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}

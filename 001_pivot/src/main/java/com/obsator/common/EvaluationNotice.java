package com.obsator.common;

import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Evaluation notice of a product. The subclass creates the one notice; start shows it once per
 * run: on the error stream, and in a non-modal dialog where a display exists. It neither blocks
 * nor exits.
 */
public class EvaluationNotice {
	private static EvaluationNotice notice;
	private static boolean shown;

	private final String title;
	private final String banner;
	private final String[] noticeLines;

	public EvaluationNotice(String title, String banner, String[] noticeLines) {
		this.title = title;
		this.banner = banner;
		this.noticeLines = noticeLines;
		notice = this;
	}

	public static void start() {
		EvaluationNotice n;
		synchronized (EvaluationNotice.class) {
			if (shown || notice == null)
				return;
			shown = true;
			n = notice;
		}
		n.show();
	}//start

	private void show() {
		StringBuffer text = new StringBuffer(banner);
		for (int i = 0; i < noticeLines.length; i++)
			text.append('\n').append(noticeLines[i]);
		final String message = text.toString();
		System.err.println(message);
		if (GraphicsEnvironment.isHeadless())
			return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JDialog dialog = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE).createDialog(title);
				dialog.setModal(false);
				dialog.setAlwaysOnTop(true);
				dialog.setVisible(true);
			}
		});
	}//show

}//EvaluationNotice

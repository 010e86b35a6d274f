/*
 * Shows a caption, a progress bar running from 0 to 100 and a Cancel button, and lets callers
 * switch the bar between percentage and indeterminate display. The indeterminate switch is found
 * once by reflection in the static initializer, only when a feature flag enables it. setProgress
 * tracks the mode per instance, so that switch is called only when the mode changes.
 */
package com.obsator.pivot.olap.gui;

import com.obsator.util.ComponentFactory;
import com.obsator.util.GridBagPanel;
import com.obsator.logging.ErrorLogger;
import com.obsator.config.FeatureFlags;
import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class CancellableProgressPanel extends JPanel {

    protected final JLabel captionLabel;
    protected final JButton cancelButton;
    protected final JProgressBar progressBar;
    /**
     * Mode set by the last setProgress call.
     */
    private boolean indeterminate = false;
    private static boolean indeterminateSupported = false;
    private static Method setIndeterminateMethod = null;
    /**
     * Progress bar class, loaded by name once and reused on later lookups.
     */
    static Class barClass;

    static {
        indeterminateSupported = FeatureFlags.isIndeterminateEnabled();
        if (indeterminateSupported == true) {
            try {
                Class localCls;
                if (barClass == null) {
                    localCls = barClass = loadClassByName("javax.swing.JProgressBar");
                } else {
                    localCls = barClass;
                }
                // Boolean.TYPE picks the setIndeterminate(boolean) overload; an Exception here is
                // logged, not rethrown.
                setIndeterminateMethod = localCls.getMethod("setIndeterminate", new Class[]{Boolean.TYPE});
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    public CancellableProgressPanel() {
        EvaluationVersion.startEvaluation();

        this.cancelButton = ComponentFactory.createButton("Cancel");
        this.captionLabel = ComponentFactory.createLabel("", 420);
        this.progressBar = new JProgressBar(0, 100);
        this.progressBar.setValue(0);
        this.progressBar.setStringPainted(true);

        buildLayout();
    }

    protected void buildLayout() {
        GridBagPanel panel = new GridBagPanel();
        GridBagConstraints cs = panel.getConstraints();
        cs.insets.bottom = 10;
        cs.insets.left = 7;

        panel.addComponent(null, this.captionLabel);
        panel.addComponent(null, this.progressBar);

        // Fill 0 is GridBagConstraints.NONE. It and the larger top inset apply only to the button,
        // which is added after these changes.
        cs.fill = 0;
        cs.insets.top = 15;
        panel.addComponent(null, this.cancelButton);

        setLayout(new BorderLayout());
        add(panel, "Center");
        setPreferredSize(new Dimension(500, 150));
    }

    /**
     * Does nothing when the flag is off; invocation errors are logged, not thrown.
     */
    private void setIndeterminate(boolean indeterminate) {
        if (!indeterminateSupported) {
            return;
        }
        try {
            setIndeterminateMethod.invoke(progressBar, new Object[]{new Boolean(indeterminate)});
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Progress -1 means indeterminate. For example, calls with -1, -1 and 40 switch the bar to
     * indeterminate once and change nothing on the second call. The third call then restores the
     * percentage text and sets 40.
     */
    public void setProgress(String caption, int progress) {
        this.captionLabel.setText(caption);
        this.captionLabel.invalidate();

        // setup indeterminate state
        if (progress == -1) {
            if (!indeterminate) {
                setIndeterminate(true);

                this.progressBar.setValue(0);
                this.progressBar.setStringPainted(false);
            }

            indeterminate = true;
        } else {
            if (indeterminate) {
                setIndeterminate(false);

                this.progressBar.setStringPainted(true);
            }

            this.progressBar.setValue(progress);
            indeterminate = false;
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked Error.
     */
    static Class loadClassByName(String name) {

        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

    }
}

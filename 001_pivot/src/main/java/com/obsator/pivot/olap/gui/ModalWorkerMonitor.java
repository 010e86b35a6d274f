package com.obsator.pivot.olap.gui;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.Timer;

/**
 * This monitor class runs a long running process in a worker thread, while giving feedback
 * to the user over a modal dialog.
 */
class ModalWorkerMonitor {

    private Timer timer = null;
    private Thread workerThread = null;
    private MonitorDialog dialog = null;
    private TreeItem model = null;
    private Frame frame = null;
    private boolean result = false;
    /**
     * Guards the handoff between show() and the worker, which either notifies it or disposes the
     * dialog.
     */
    private Object lock = new Object();
    private CancellableProgressPanel panel = null;
    private int timeout = 0;
    /**
     * Set under the lock when show() will display the dialog. It tells the worker to dispose the
     * dialog instead of notifying.
     */
    private volatile boolean dialogVisible = false;
    private boolean blocking = false;
    /**
     * Set by the worker when done, so show() opens no dialog for work already finished.
     */
    private boolean hidden = false;
    private Runnable workerTask = new Runnable() {

        public void run() {
            model.refresh();

            hidden = true;
            releaseWorker();
        }
    };

    public ModalWorkerMonitor() {
        this(null);
    }

    public ModalWorkerMonitor(TreeItem m) {
        this(m, new CancellableProgressPanel());
    }

    public ModalWorkerMonitor(TreeItem m, CancellableProgressPanel panel) {
        EvaluationVersion.startEvaluation();

        model = m;
        this.panel = panel;

        // The Swing Timer fires on the event thread, updating the panel every 50 ms while the
        // worker runs. It reads the model field, so setModel affects it too.
        timer = new Timer(50, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                panel.setProgress(model.getId(), model.getIndex());
            }
        });
        panel.cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });

        setup();
    }

    /**
     * Runs on the worker thread. When the dialog path was chosen, it polls every 100 ms until the
     * dialog is realized and then disposes it, which ends the modal setVisible in show(). Polling
     * stops if dialogVisible drops. Otherwise it wakes show() from its wait.
     */
    private void releaseWorker() {
        timer.stop();

        synchronized (lock) {

            if (dialogVisible) {
                // sometimes the unfinished modal dialog is not immediately brought up onscreen
                // and a dispose invoked on an unrealized dialog has no effect (yes,
                // there is a workaround around but this is ok for our purposes)
                while (dialog.isVisible() == false) {
                    if (dialogVisible == false) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) { }
                }
                dialog.dispose();
            }
            else {
                lock.notify();
            }
        }
    }

    //------------------------------------------------------------------------------------
    // Commonly used getters/setters
    //------------------------------------------------------------------------------------

    public Frame getFrame() {
        return this.frame;
    }

    /**
     * Created lazily. setFrame discards it, so the next call builds one owned by the new frame.
     */
    public MonitorDialog getDialog() {
        if (dialog == null) {
            dialog = new MonitorDialog();
            dialog.getContentPane().add(panel, BorderLayout.CENTER);
            dialog.setSize(dialog.getPreferredSize());
        }
        return dialog;
    }

    public TreeItem getModel() {
        return model;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public boolean isBlocking() {
        return this.blocking;
    }

    //------------------------------------------------------------------------------------

    private void setup() {
    }

    /**
     * Clears per-run state at the start of each show().
     */
    private void reset() {
        dialogVisible = false;
        result = false;
        hidden = false;
    }

    public void setFrame(Frame f) {
        if (frame == f) {
            return;
        }
        frame = f;
        if (dialog != null) {
            dialog.dispose();
        }
        dialog = null;
    }

    /**
     * Sets blocking mode, in which the caller waits for the worker to finish instead
     * of the monitoring dialog being brought up.
     *
     * @param blocking whether to wait without showing the dialog
     */
    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public void setModel(TreeItem item) {
        model = item;
    }

    /**
     * Sets a maximum amount of time to wait during execution in which monitoring
     * dialog should stay out of screen.
     *
     * @param timeout the timeout time in millis
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean show() {
        reset();
        getDialog().setLocationRelativeTo(frame);
        getDialog().setTitle(model.getCaption());
        int bMax = model.getIndex();

        synchronized (lock) {
            // The worker starts while show() holds the lock, so releaseWorker cannot notify until
            // show() waits or leaves the block. That notify cannot be lost.
            timer.start();
            workerThread = new Thread(workerTask, "WorkerMonitor");
            workerThread.setPriority(Thread.MIN_PRIORITY);
            workerThread.start();

            // Waits up to timeout milliseconds with the dialog off screen. If model.isSelected()
            // then holds, show() returns without a dialog.
            if (timeout > 0) {
                try {
                    lock.wait(timeout);
                    if (model.isSelected()) {
                        return result;
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt returns the current result without waiting for the worker.
                    return result;
                }
            }

            if (blocking) {
                try {
                    if (hidden == false) {
                        lock.wait();
                    }
                }
                catch (InterruptedException e) {
                    return result;
                }
            }
            else {
                dialogVisible = true;
            }
        }

        // setVisible blocks on the modal dialog until the worker disposes it. It is skipped when
        // the worker already finished.
        if (blocking == false && hidden == false) {
            dialog.setVisible(true);
        }
        dialogVisible = false;
        return result;
    }

    /**
     * After a cancel, show() returns true.
     */
    private void cancel() {
        this.result = true;
        model.acceptsValue(true);
    }

    /**
     * A modal dialog for intercepting long running task. Note this is not rentrant,
     * ie. when the same task is opened again, the old one is displayed.
     */
    class MonitorDialog extends JDialog {

        public MonitorDialog() {
            super(frame, model.getCaption(), true);

            // The close button does not hide the dialog. windowClosing cancels instead, and the
            // dialog stays until the worker disposes it.
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            setResizable(false);

            getContentPane().setLayout(new BorderLayout());
            addKeyListener(new KeyAdapter() {
                public void keyTyped(KeyEvent e) {
                    Object src = e.getSource();
                    char chKey = e.getKeyChar();
                    // Enter or Escape (char 27) cancels.
                    if ((chKey == '\n') || (chKey == (char) 27)) {
                        cancel();
                    }
                }
            });
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancel();
                }
            });
        }
    }
}

package com.obsator.pivot.olap.remote;

import com.obsator.pivot.PivotResourceManager;
import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * This class serves as the basic interface of remote OLAP activities.
 * It provides the UI component for notifying the status of remote OLAP
 * event to the user.
 */
public class RemoteOlapPanel extends JPanel
   implements RemoteOlapListener {

   /** The text display indicating status.*/
   protected JLabel statusLabel;
   /** The indicator icon showing activity.*/
   protected RemotePendingIndicator indicator;
   /** The text to display indicating activation. */
   private String activeText = ""; //$NON-NLS-1$
   /** The text to display indicating idle. */
   private String idleText = ""; //$NON-NLS-1$

   /**
   * Constructs a new remote OLAP panel.
   */
   public RemoteOlapPanel() {
   	// Runs before init(), so it also runs before any labels or the indicator exist.
   	EvaluationVersion.startEvaluation();

      init();
   }

   /**
   * Initializes this remote OLAP panel.
   */
   private void init() {
      // The texts are kept in fields so that event handling and updateUI can swap them without
      // another lookup. updateUI also compares the label with activeText to tell which state is
      // showing.
      activeText = PivotResourceManager.getString("REMOTE_OLAP_ACTIVE_TEXT"); //$NON-NLS-1$
      idleText = PivotResourceManager.getString("REMOTE_OLAP_IDLE_TEXT"); //$NON-NLS-1$

      setLayout(new BorderLayout());

      statusLabel = new JLabel();
      indicator = new RemotePendingIndicator();

      statusLabel.setBorder(new CompoundBorder(
         new CompoundBorder(
            new EmptyBorder(1, 1, 1, 1), 
            new LineBorder(Color.gray, 1)),
         new EmptyBorder(0, 2, 0, 0)));
      // The panel starts in the idle state. The indicator is not started until an event of type 0
      // arrives.
      statusLabel.setText(idleText);
      statusLabel.setToolTipText(PivotResourceManager.getString("REMOTE_OLAP_IDLE_TOOLTIP")); //$NON-NLS-1$
      add(statusLabel, BorderLayout.CENTER);

      // The 23x23 preferred size fixes the width of the EAST slot. BorderLayout gives the CENTER
      // label all the remaining width.
      indicator.setPreferredSize(new Dimension(23,23));
      indicator.setBorder(new CompoundBorder(
         new CompoundBorder(
            new EmptyBorder(1, 1, 1, 1), 
            new LineBorder(Color.gray, 1)),
         new EmptyBorder(1, 1, 1, 1)));
      indicator.setToolTipText(
         PivotResourceManager.getString("REMOTE_OLAP_INDICATOR_TOOLTIP")); //$NON-NLS-1$
      indicator.setForeground(new Color(0x9999cc));
      // When opaque, paintComponent fills the background before drawing the arc.
      indicator.setOpaque(true);
      add(indicator, BorderLayout.EAST);
   }

   /**
   * Invoked when the remote OLAP model triggers an event.
   * Starts or stops the indicator depending on the event type.
   * 
   * @param e the RemoteOlapEvent triggered.
   */
   public void remoteActionPerformed(RemoteOlapEvent e) {
      // Event types other than STARTED and STOPPED leave both the indicator and the label unchanged.
      int type = e.getType();

      // STARTED: a request is pending, STOPPED: the request has been processed
      if(type == RemoteOlapEvent.STARTED) {
         indicator.start();
         statusLabel.setText(activeText);
      }
      else if(type == RemoteOlapEvent.STOPPED){
         indicator.stop();
         statusLabel.setText(idleText);
      }
   }

   /**
   * Reloads the localized texts when the UI is updated.
   */
   public void updateUI() {
      super.updateUI();

      // JPanel's constructor calls updateUI before this class's field initializers run, so
      // activeText is still null on that first call and the reload is skipped.
      if(activeText == null)
         return;

      if(PivotResourceManager.getUpdateComponents() == false)
         return;

      // This must be read before activeText is replaced. Otherwise the old text no longer matches,
      // and an active panel would fall back to the idle text.
      boolean active = activeText.equals(statusLabel.getText());
      activeText = PivotResourceManager.getString("REMOTE_OLAP_ACTIVE_TEXT"); //$NON-NLS-1$
      idleText = PivotResourceManager.getString("REMOTE_OLAP_IDLE_TEXT"); //$NON-NLS-1$

      statusLabel.setToolTipText(PivotResourceManager.getString("REMOTE_OLAP_IDLE_TOOLTIP")); //$NON-NLS-1$
      indicator.setToolTipText(
         PivotResourceManager.getString("REMOTE_OLAP_INDICATOR_TOOLTIP")); //$NON-NLS-1$

      if(active)
         statusLabel.setText(activeText);
      else
         statusLabel.setText(idleText);
   }
}

package com.obsator.pivot.olap.remote;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Animated pie indicator showing pending remote activity.
 */
public class RemotePendingIndicator extends JComponent {
   /** Degrees added to the arc on each animation step. */
   private static final int STEP = 360/10;
   /** step every 50ms. */
   private static final int TIMER_DELAY = 50;
   /** the timer controlling animation.*/
   private final Timer timer;
   /** The end angle of the arc.*/
   private int tail;
   /** The start angle of the arc.*/
   private int head;

   /**
   * Constructs a new RemotePendingIndicator.
   */
   public RemotePendingIndicator() {
   	EvaluationVersion.startEvaluation();

      // Each tick adds 36 degrees to tail. After 10 ticks tail is 360. On tick 11 it is clamped to
      // 360 and head starts to grow. After 11 more ticks head exceeds 360 and both reset, so one
      // cycle is 21 ticks, about 1.05 s at 50 ms.
      timer= new Timer(TIMER_DELAY, new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            // A Swing Timer fires on the event dispatch thread, so head and tail are only changed
            // there.
            tail+= STEP;

            if (tail > 360) {
               tail= 360;
               head+= STEP;

               if (head > 360)
                  head = tail = 0;
            }

            repaint();
         }
      });
   }

   /**
   * Draw the component, need to override for refresh.
   * @param g The graphics instance used to paint this component.
   */
   public void paintComponent(Graphics g) {
      int width = getWidth();
      int height = getHeight();

      if (isOpaque()) {
         g.setColor(getBackground());
         g.fillRect(0, 0, width, height);
         g.setColor(getForeground());
      }

      Insets insets = getInsets();
      width -= (insets.left + insets.right);
      height -= (insets.top + insets.bottom);
      // The start angle 90 - head is twelve o'clock minus head. The extent head - tail is
      // negative, so the pie sweeps clockwise. For example, head 0 and tail 90 draws a quarter
      // from the top. When head equals tail, nothing is drawn.
      g.fillArc(insets.left, insets.top, width, height, 90 - head, head - tail);
   }

   /**
   * Start the timer.
   */
   public void start() {
      timer.start();
   }

   /**
   * Stop the timer.
   */
   public void stop() {
      timer.stop();
      // Resetting the angles makes the next start begin from an empty pie and lets this repaint
      // clear the arc.
      tail = head = 0;
      repaint();
   }
}

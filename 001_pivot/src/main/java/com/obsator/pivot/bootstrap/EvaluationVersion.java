/*
 * Supplies a notice title, a banner with the version, and two notice lines to EvaluationNotice,
 * and offers startEvaluation as the static call made from constructors and loaders elsewhere in
 * the package.
 */
package com.obsator.pivot.bootstrap;

import com.obsator.common.EvaluationNotice;
import com.obsator.pivot.version.PivotVersion;

public class EvaluationVersion
extends EvaluationNotice {
   private static String versionBanner = new StringBuffer().append("Acme Crosstab version ").append(PivotVersion.getVersion()).toString();
   private static String evaluationNotice = "This is an evaluation version of Acme Crosstab by Acme Software.";
   private static String usageRestriction = "You are not allowed to use this version in order to publish end user applications or applets.";
   private static String noticeLines[] = new String[]{evaluationNotice, usageRestriction};
   /**
    * Declared after the strings it uses, since static fields initialize in order and an earlier
    * instance would get null texts.
    */
   private static EvaluationVersion instance = new EvaluationVersion();


   public EvaluationVersion() {
      super("Evaluation Version", versionBanner, noticeLines);
   }

   public static void startEvaluation() {
      EvaluationNotice.start();
   }

}

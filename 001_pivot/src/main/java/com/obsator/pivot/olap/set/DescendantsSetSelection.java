/*
 * Records a descendants request: an operand set, a depth given either as a level object or as an
 * integer distance, and a flag chosen from the constants below. Constructors taking an OlapSet
 * wrap it in SelfSetSelection. Those taking a MemberSelection or OlapMember wrap it in
 * SingleSetSelection and then chain to the SetSelection forms. Only the two three-argument
 * SetSelection constructors assign fields: one sets levelDistance and the other sets level, so the
 * unused one stays 0 or null.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;
import com.obsator.pivot.olap.member.MemberSelection;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMember;

public final class DescendantsSetSelection extends AbstractSetSelection {
    /**
     * Null when the integer-distance form was used.
     */
    protected OlapLevel level;
    protected SetSelection set;
    /**
     * 0 when the level form was used. It is also the distance stored by the one-argument form.
     */
    protected int levelDistance;
    protected int flag;

    /**
     * Flag codes 0 to 7. The flag field stores whatever int is passed, without any range check,
     * and equals compares it as a plain number.
     */
    public static final int SELF				= 0;
    public static final int AFTER				= 1;
    public static final int BEFORE				= 2;
    public static final int BEFORE_AND_AFTER	= 3;
    public static final int SELF_AND_AFTER		= 4;
    public static final int SELF_AND_BEFORE		= 5;
    public static final int SELF_BEFORE_AFTER	= 6;
    public static final int LEAVES				= 7;

    protected DescendantsSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    public DescendantsSetSelection(OlapSet set) {
        this(new SelfSetSelection(set));
    }

    public DescendantsSetSelection(OlapSet set, int level_distance) {
        this(new SelfSetSelection(set), level_distance);
    }

    public DescendantsSetSelection(OlapSet set, int level_distance, int flag) {
        this(new SelfSetSelection(set), level_distance, flag);
    }

    public DescendantsSetSelection(OlapSet set, OlapLevel level_distance) {
        this(new SelfSetSelection(set), level_distance);
    }

    public DescendantsSetSelection(OlapSet set, OlapLevel level_distance, int flag) {
        this(new SelfSetSelection(set), level_distance, flag);
    }

    public DescendantsSetSelection(MemberSelection member) {
        this(new SingleSetSelection(member));
    }

    public DescendantsSetSelection(MemberSelection member, int level_distance) {
        this(new SingleSetSelection(member), level_distance);
    }

    public DescendantsSetSelection(MemberSelection member, int level_distance, int flag) {
        this(new SingleSetSelection(member), level_distance, flag);
    }

    public DescendantsSetSelection(MemberSelection member, OlapLevel level_distance) {
        this(new SingleSetSelection(member), level_distance);
    }

    public DescendantsSetSelection(MemberSelection member, OlapLevel level_distance, int flag) {
        this(new SingleSetSelection(member), level_distance, flag);
    }

    public DescendantsSetSelection(OlapMember member) {
        this(new SingleSetSelection(member));
    }

    public DescendantsSetSelection(OlapMember member, int level_distance) {
        this(new SingleSetSelection(member), level_distance);
    }

    public DescendantsSetSelection(OlapMember member, int level_distance, int flag) {
        this(new SingleSetSelection(member), level_distance, flag);
    }

    public DescendantsSetSelection(OlapMember member, OlapLevel level_distance) {
        this(new SingleSetSelection(member), level_distance);
    }

    public DescendantsSetSelection(OlapMember member, OlapLevel level_distance, int flag) {
        this(new SingleSetSelection(member), level_distance, flag);
    }

    /**
     * With only an operand, the distance is 0 and the flag is SELF_BEFORE_AFTER (6).
     */
    public DescendantsSetSelection(SetSelection set) {
        this(set, 0, SELF_BEFORE_AFTER);
    }

    /**
     * A distance without a flag defaults to SELF (0). Example: (set, 2) stores levelDistance 2 and
     * flag 0.
     */
    public DescendantsSetSelection(SetSelection set, int level_distance) {
        this(set, level_distance, SELF);
    }

    /**
     * Integer form: level is never assigned and stays null.
     */
    public DescendantsSetSelection(SetSelection set, int level_distance, int flag) {
        EvaluationVersion.startEvaluation();
        this.set = set;
        this.levelDistance = level_distance;
        this.flag = flag;
    }

    /**
     * The level form without a flag also defaults to SELF.
     */
    public DescendantsSetSelection(SetSelection set, OlapLevel level_distance) {
        this(set, level_distance, SELF);
    }

    /**
     * Level form: levelDistance keeps its default of 0.
     */
    public DescendantsSetSelection(SetSelection set, OlapLevel level_distance, int flag) {
        EvaluationVersion.startEvaluation();
        this.set = set;
        this.level = level_distance;
        this.flag = flag;
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj != null && obj instanceof DescendantsSetSelection) {
            DescendantsSetSelection ref = (DescendantsSetSelection) obj; //cast

            // All four fields must match, and level is compared by reference. Example: (s, 0) and
            // (s, (OlapLevel) null) store identical fields and compare equal, while (s, 2) and (s,
            // someLevel) differ in both level and distance.
            return this.set.equals(ref.set)
                    && this.flag == ref.flag
                    && this.level == ref.level
                    && this.levelDistance == ref.levelDistance;
        } else {
            return false;
        }
    }

    public int getFlag() {
        return flag;
    }

    public OlapLevel getLevel() {
        return this.level;
    }

    public int getLevelDistance() {
        return levelDistance;
    }

    public SetSelection getSet() {
        return set;
    }

}

/*
 * Resolves OLAP selection trees (sets, tuples, members, logical tests, named-set commands and
 * whole queries) against the tree-table models of a TableDataSource. The public resolve calls
 * enter resolveSelection, a single instanceof dispatch that recurses into a helper method for each
 * operator, and then strip merged members from the result. Four maps travel through every
 * recursive call: p binds dimension IDs to the members that current-member placeholders stand for,
 * s holds query-local named sets, idToMember maps member IDs to replacement members produced by
 * visual totals, and where carries the slicer tuple under WHERE_KEY. Named sets created by
 * CreateSetSelection live in a per-connection registry owned by this resolver until they are
 * dropped or cleared.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.axis.AxisSelection;
import com.obsator.pivot.olap.axis.DefaultAxisSelection;
import com.obsator.pivot.olap.data.AxisOlapSet;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.CustomSelection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.DefaultAxisOlapSet;
import com.obsator.pivot.olap.data.DefaultCellSet;
import com.obsator.pivot.olap.data.DefaultOlapCell;
import com.obsator.pivot.olap.data.DefaultOlapSet;
import com.obsator.pivot.olap.data.DefaultOlapTuple;
import com.obsator.pivot.olap.data.OlapCellSet;
import com.obsator.pivot.olap.data.OlapSelection;
import com.obsator.pivot.olap.data.OlapSet;
import com.obsator.pivot.olap.data.OlapTuple;
import com.obsator.pivot.olap.data.TupleList;
import com.obsator.pivot.olap.data.ValueCursor;
import com.obsator.pivot.olap.logical.IsAncestorSelection;
import com.obsator.pivot.olap.logical.IsMemberSelection;
import com.obsator.pivot.olap.logical.LogicalSelection;
import com.obsator.pivot.olap.member.AncestorMemberSelection;
import com.obsator.pivot.olap.member.CurrentMemberSelection;
import com.obsator.pivot.olap.member.ItemMemberSelection;
import com.obsator.pivot.olap.member.MemberSelection;
import com.obsator.pivot.olap.member.ParentMemberSelection;
import com.obsator.pivot.olap.member.SelfMemberSelection;
import com.obsator.pivot.olap.member.StrToMemberSelection;
import com.obsator.pivot.olap.metadata.HierarchyList;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.query.DefaultQuerySelection;
import com.obsator.pivot.olap.query.QuerySelection;
import com.obsator.pivot.olap.set.AddCalculatedMembersSetSelection;
import com.obsator.pivot.olap.set.AllMembersSetSelection;
import com.obsator.pivot.olap.set.BottomCountSetSelection;
import com.obsator.pivot.olap.set.CreateSetSelection;
import com.obsator.pivot.olap.set.CrossSetSelection;
import com.obsator.pivot.olap.set.DescendantsSetSelection;
import com.obsator.pivot.olap.set.DistinctSetSelection;
import com.obsator.pivot.olap.set.DropSetSelection;
import com.obsator.pivot.olap.set.EmptySetSelection;
import com.obsator.pivot.olap.set.ExceptSetSelection;
import com.obsator.pivot.olap.set.ExtractSetSelection;
import com.obsator.pivot.olap.set.FilterSetSelection;
import com.obsator.pivot.olap.set.GenerateSetSelection;
import com.obsator.pivot.olap.set.HierarchizeSetSelection;
import com.obsator.pivot.olap.set.IntersectSetSelection;
import com.obsator.pivot.olap.set.MembersSetSelection;
import com.obsator.pivot.olap.set.NamedRefSetSelection;
import com.obsator.pivot.olap.set.NamedSetSelection;
import com.obsator.pivot.olap.set.NonEmptyCrossJoinSetSelection;
import com.obsator.pivot.olap.set.NonEmptySetSelection;
import com.obsator.pivot.olap.set.OrderSetSelection;
import com.obsator.pivot.olap.set.SelfSetSelection;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.pivot.olap.set.SingleSetSelection;
import com.obsator.pivot.olap.set.TopCountSetSelection;
import com.obsator.pivot.olap.set.TupleSetSelection;
import com.obsator.pivot.olap.set.UnionSetSelection;
import com.obsator.pivot.olap.set.VisualTotalsSetSelection;
import com.obsator.pivot.olap.set.WhereSetSelection;
import com.obsator.pivot.olap.string.NameStringSelection;
import com.obsator.pivot.olap.string.StringSelection;
import com.obsator.pivot.olap.tab.DrillThroughSelection;
import com.obsator.pivot.olap.tuple.DefaultTupleSelection;
import com.obsator.pivot.olap.tuple.ItemTupleSelection;
import com.obsator.pivot.olap.tuple.SelfTupleSelection;
import com.obsator.pivot.olap.tuple.TupleSelection;
import com.obsator.pivot.olap.tuple.UnionTupleSelection;
import com.obsator.treetable.DefaultTreeNodeEnumeration;
import com.obsator.treetable.LevelNodeEnumeration;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableRow;
import com.obsator.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Every operator reads rows, members or values from the TableDataSource given at construction;
 * apart from that, the only per-instance state is the named-set registry.
 */
class OlapSelectionResolver {

	private TableDataSource dataSource;

	/**
	 * Registry of sets defined with CreateSetSelection, kept per connection; it belongs to this
	 * resolver instance, so a different resolver does not see these sets.
	 */
	private NamedSetRegistry namedSets;

	/**
	 * Key under which the slicer tuple is stored in a where map; resolveNonEmpty and orderTuples
	 * append that tuple's members to their value queries.
	 */
	private static final String WHERE_KEY = "WHERE";

	/**
	 * Stateless comparator shared by all instances; orderTuples uses it to sort MemberValuePair
	 * entries by their value.
	 */
	private static final Comparator valueComparator = new SetValueComparator();

	public OlapSelectionResolver(TableDataSource dataSource) {

		EvaluationVersion.startEvaluation();
		this.dataSource = dataSource;

		this.namedSets = new NamedSetRegistry();

	}

	/**
	 * Projects each tuple onto the listed hierarchies, keeping members in hierarchy-list order,
	 * then removes duplicate tuples. Hierarchies are matched by ID. Example: tuples (a1, b1) and
	 * (a1, b2) projected on hierarchy A both become (a1), and distinctTuples leaves one of them.
	 */
	private OlapSet filterTuplesByHierarchies(OlapSet set, List hierarchies) {

		List t = set.getTuples();

		List resulting = new ArrayList();

		for (int i = 0; i < t.size(); i++) {

			OlapTuple tuple = (OlapTuple) t.get(i);

			List members = tuple.getMembers();

			List m = new ArrayList();

			for (int k = 0; k < hierarchies.size(); k++) {

				OlapHierarchy h = (OlapHierarchy) hierarchies.get(k);

				for (int j = 0; j < members.size(); j++) {

					OlapMember member = (OlapMember) members.get(j);

					if (member.getLevel().getHierarchy().getID().equals(h.getID())) {

						m.add(member);

					}

				}

			}

			// The loop stops at the first tuple that has no member of the listed hierarchies;
			// tuples after it are not examined, and the projections gathered so far are returned.
			if (m.size() == 0) {

				break;

			}

			DefaultOlapTuple filteredTuple = new DefaultOlapTuple(m);

			resulting.add(filteredTuple);

		}

		if (resulting.size() == 0) {

			return new DefaultOlapSet();

		}

		DefaultOlapSet set2 = new DefaultOlapSet();

		set2.addTuples(resulting);

		return distinctTuples(set2);

	}

	/**
	 * Removes and returns the first member whose dimension is the measure dimension, so callers
	 * pass the very list they will query with and the measure is no longer among its members.
	 * Returns null, leaving the list unchanged, when no measure is present; the cast assumes
	 * measure members are TableMeasure instances.
	 */
	private TableMeasure extractMeasure(List list) {

		for (int i = 0; i < list.size(); i++) {

			OlapMember m = (OlapMember) list.get(i);

			if (m.getLevel().getHierarchy().getDimension().isMeasureDimension()) {

				list.remove(i);

				return (TableMeasure) m;

			}

		}

		return null;

	}

	/**
	 * Finds the ancestor of current on returnLevel or, when returnLevel is null, on the level
	 * distance steps above current's level. Example: current on level 3 with distance 2 targets
	 * level 1; distance 5 gives index -2 and returns null. A row without a member, or reaching the
	 * top without a level match, also ends the walk with null.
	 */
	private OlapMember resolveAncestorMember(int distance, OlapLevel returnLevel, OlapMember current,
			TableConnection connection, Map p, Map s, Map idToMember, Map where) {

		int levelIndex = OlapUtils.getLevelIndex(current);

		OlapLevel r = returnLevel;

		if (r == null) {

			List levels = current.getLevel().getHierarchy().getLevels();

			int index = levelIndex - distance;

			if (index < 0 || index >= levels.size()) {

				return null;

			}

			r = (OlapLevel) levels.get(index);

		}

		OlapMember tm = null;

		// The walk begins at current's own row, so a distance of 0 returns the member stored on
		// that row.
		TreeTableRow row = dataSource.rowFor(current);

		while (row != null) {

			// aggregate column 2 holds the row's member
			OlapMember member = (OlapMember) row.getAggregateValue(2);

			if (member == null) {

				return null;

			}

			if (member.getLevel().getID().equals(r.getID())) {

				tm = member;

				break;

			}

			row = (TreeTableRow) row.getParent();

		}

		// A replacement registered in idToMember, such as a merged visual-totals member, takes the
		// place of the member read from the row.
		if (tm != null) {

			OlapMember tm2 = (OlapMember) idToMember.get(tm.getID());

			if (tm2 != null) {

				tm = tm2;

			}

		}

		return tm;

	}

	/**
	 * Wraps copies of the set's tuples, in their order, in an axis set carrying the given ordinal.
	 */
	private AxisOlapSet toAxisSet(OlapSet set, List ignoredLevels, int axisOrdinal) throws DataSourceException {

		DefaultOlapSet newSet = new DefaultOlapSet();

		List s = set.getTuples();

		for (int j = 0; j < s.size(); j++) {

			OlapTuple tuple = (OlapTuple) s.get(j);
			newSet.addTuple(new DefaultOlapTuple(tuple.getMembers()));

		}

		return new DefaultAxisOlapSet(axisOrdinal, newSet);
	}

	/**
	 * Returns at most count tuples with the lowest values of the selection's measure, lowest
	 * first; a count of zero or less gives an empty set without resolving the inner set.
	 */
	private OlapSet resolveBottomCount(BottomCountSetSelection set, TableConnection connection, Map p, Map s,
			Map idToMember, Map where) throws DataSourceException {

		int count = set.getCount();

		if (count <= 0) {

			return new DefaultOlapSet();

		}

		// ASC orders ascending, so the first count tuples are the lowest values. A count larger
		// than the set returns the whole ordered set.
		OlapSet set2 = orderTuples(resolveSetSelection(set.getSet(), connection, p, s, idToMember, where), OrderSetSelection.ASC, null,
				set.getMeasure(), where);

		DefaultOlapSet set3 = new DefaultOlapSet();

		int cc = Math.min(count, set2.getTuples().size());

		List tuples = set2.getTuples();

		for (int i = 0; i < cc; i++) {

			OlapTuple tuple = (OlapTuple) tuples.get(i);

			set3.addTuple(tuple);

		}

		return set3;

	}

	/**
	 * Cartesian product of the resolved sets in list order; the size check keeps
	 * crossJoinRecursive from reading index 0 of an empty list, so no sets gives an empty result.
	 */
	private OlapSet crossJoinAll(List list) {

		DefaultOlapSet set = new DefaultOlapSet();

		if (list.size() > 0) {

			crossJoinRecursive(list, 0, set, null);

		}

		return set;

	}

	/**
	 * Depth-first: each tuple of the set at index extends the outer prefix, and only tuples that
	 * reach the last set are added. Example: {a, b} × {x, y} yields (a, x), (a, y), (b, x), (b,
	 * y). An empty set at any position adds nothing for the prefixes reaching it, so the whole
	 * product is empty.
	 */
	private void crossJoinRecursive(List list, int index, DefaultOlapSet set, DefaultOlapTuple outer) {

		OlapSet next = (OlapSet) list.get(index);
		List nt = next.getTuples();

		for (int j = 0; j < nt.size(); j++) {

			OlapTuple nextTuple = (OlapTuple) nt.get(j);
			DefaultOlapTuple tuple = new DefaultOlapTuple();

			// outer is null only on the first level, where tuples start from that set's members
			// alone.
			if (outer != null) {

				tuple.addMembers(outer.getMembers());

			}

			tuple.addMembers(nextTuple.getMembers());

			if ((index + 1) < list.size()) {

				crossJoinRecursive(list, index + 1, set, tuple);

			} else {

				set.addTuple(tuple);

			}

		}

	}

	/**
	 * For each member of a single-hierarchy source set, gathers rows from the member's subtree
	 * relative to a target level according to the flag, and returns the members stored on those
	 * rows. Rows for one source member are ordered and de-duplicated by
	 * TableDataSource.rowComparator before being appended, so a member reached from two source
	 * members can appear twice.
	 */
	private OlapSet resolveDescendants(DescendantsSetSelection selection, TableConnection connection, Map p, Map s,
			Map idToMember, Map where) throws DataSourceException {

		OlapSet source = resolveSetSelection(selection.getSet(), connection, p, s, idToMember, where);

		// Multi-hierarchy sources are rejected before any rows are read.
		if (source.getDimensionality() > 1) {

			throw new DataSourceException(

					"descendants selection expects a member or set of a single hierarchy");

		}

		if (source.getTuples().size() == 0) {

			return new DefaultOlapSet();

		}

		DefaultOlapSet set = new DefaultOlapSet();

		List members = OlapUtils.extractMembers(source);

		int flag = selection.getFlag();

		// Which groups are included follows from the flag below. SELF is used for level members,
		// and SELF_AND_AFTER for hierarchy members.
		boolean INCLUDE_SELF = false;
		boolean INCLUDE_ABOVE = false;
		boolean INCLUDE_BELOW = false;
		boolean INCLUDE_SAMELEVEL = false;

		// the flag selects which groups of rows relative to the target level are included
		switch (flag) {
		case DescendantsSetSelection.SELF:
			INCLUDE_SELF = true;
			break;
		case DescendantsSetSelection.AFTER:
			INCLUDE_BELOW = true;
			break;
		case DescendantsSetSelection.BEFORE:
			INCLUDE_ABOVE = true;
			break;
		case DescendantsSetSelection.BEFORE_AND_AFTER:
			INCLUDE_ABOVE = true;
			INCLUDE_BELOW = true;
			break;
		case DescendantsSetSelection.SELF_AND_AFTER:
			INCLUDE_SELF = true;
			INCLUDE_BELOW = true;
			break;
		case DescendantsSetSelection.SELF_AND_BEFORE:
			INCLUDE_SELF = true;
			INCLUDE_ABOVE = true;
			break;
		case DescendantsSetSelection.SELF_BEFORE_AFTER:
			INCLUDE_SELF = true;
			INCLUDE_ABOVE = true;
			INCLUDE_BELOW = true;
			break;
		case DescendantsSetSelection.LEAVES:
			INCLUDE_SAMELEVEL = true;
			break;
		// An unrecognized flag leaves every group off, so each source member contributes no rows.
		default:
			break;
		}

		for (int i = 0; i < members.size(); i++) {

			OlapMember member = (OlapMember) members.get(i);

			List allLevels = member.getLevel().getHierarchy().getLevels();
			int levelIndex = allLevels.indexOf(member.getLevel());

			OlapLevel targetLevel = selection.getLevel();

			// Without an explicit level, the target is the member's level moved by the level
			// distance and clamped to the hierarchy. Example: a member on level 1 of four levels
			// with distance 5 gives min(max(6, 0), 3) = 3, the deepest level.
			if (targetLevel == null) {

				targetLevel = (OlapLevel) allLevels.get(
						Math.min(Math.max(levelIndex + selection.getLevelDistance(), 0), allLevels.size() - 1));

			}

			// An explicit level from another hierarchy skips this member instead of failing.
			if (!targetLevel.getHierarchy().getID().equals(member.getLevel().getHierarchy().getID())) {

				continue;

			}

			int targetLevelIndex = allLevels.indexOf(targetLevel);

			Set all = new TreeSet(TableDataSource.rowComparator);

			// SELF adds rows on the target level only: the member's own row when the levels match,
			// rows found by LevelNodeEnumeration when the target is deeper, and nothing when the
			// target is above.
			if (INCLUDE_SELF) {

				if (targetLevelIndex == levelIndex) {

					TreeTableRow memberRow = dataSource.rowFor(member);
					all.add(memberRow);

				} else if (targetLevelIndex > levelIndex) {

					LevelNodeEnumeration enumer = new LevelNodeEnumeration(dataSource.modelFor(member),
							dataSource.rowFor(member), targetLevelIndex - levelIndex - 1);

					while (enumer.hasMoreElements()) {

						all.add(enumer.nextElement());

					}

				}

			}

			// AFTER adds rows deeper than the target level. Example: with the target two levels
			// below, only enumerated rows whose node level exceeds 2 are kept. A target above the
			// member also adds the member's own row.
			if (INCLUDE_BELOW) {

				int levelDistance = targetLevelIndex - levelIndex;

				if (levelDistance < 0) {

					all.add(dataSource.rowFor(member));

				}

				// enumerate deeper members

				DefaultTreeNodeEnumeration enu2 = new DefaultTreeNodeEnumeration(dataSource.modelFor(member),
						dataSource.rowFor(member));

				while (enu2.hasMoreElements()) {

					Object o = enu2.nextElement();

					int nodeLevel = enu2.getNodeLevel();

					if (nodeLevel > levelDistance) {

						all.add(o);

					}

				}

			}

			// BEFORE applies only when the target is deeper than the member; it adds the member's
			// row and the enumerated rows whose node level is below the distance.
			if (INCLUDE_ABOVE) {

				int levelDistance = targetLevelIndex - levelIndex;

				if (levelDistance > 0) {

					all.add(dataSource.rowFor(member));
					DefaultTreeNodeEnumeration enu2 = new DefaultTreeNodeEnumeration(dataSource.modelFor(member),
							dataSource.rowFor(member));

					while (enu2.hasMoreElements()) {

						Object o = enu2.nextElement();

						int nodeLevel = enu2.getNodeLevel();

						if (nodeLevel < levelDistance) {

							all.add(o);

						}

					}

				}

			}

			// LEAVES adds the rows at exactly the target depth plus leaf rows that end before
			// reaching it. A target equal to the member's level gives just its own row, and a
			// target above gives none.
			if (INCLUDE_SAMELEVEL) {

				int levelDistance = targetLevelIndex - levelIndex;

				if (levelDistance == 0) {

					all.add(dataSource.rowFor(member));

				} else if (levelDistance > 0) {

					TreeTableModel model = dataSource.modelFor(member);

					DefaultTreeNodeEnumeration enu2 = new DefaultTreeNodeEnumeration(model, dataSource.rowFor(member));

					while (enu2.hasMoreElements()) {

						Object o = enu2.nextElement();

						int nodeLevel = enu2.getNodeLevel();

						if (nodeLevel == levelDistance) {

							all.add(o);

						} else if (nodeLevel < levelDistance) {

							if (model.isLeaf(o)) {

								all.add(o);

							}

						}

					}

				}

			}

			// Each collected row's member is replaced by its idToMember entry when one exists, so
			// merged visual-totals members flow into the result.
			Iterator iterator = all.iterator();

			while (iterator.hasNext()) {

				TreeTableRow row = (TreeTableRow) iterator.next();

				OlapMember tm = (OlapMember) row.getAggregateValue(2);

				OlapMember tm2 = (OlapMember) idToMember.get(tm.getID());

				if (tm2 != null) {

					tm = tm2;

				}

				set.addMember(tm);

			}

		}

		return set;

	}

	/**
	 * Keeps the first occurrence of each tuple in original order; equality is decided by the data
	 * source's TupleComparator.
	 */
	private OlapSet distinctTuples(OlapSet set) {

		DefaultOlapSet set2 = new DefaultOlapSet();

		Set sg = new TreeSet(dataSource.new TupleComparator());

		List tuples = set.getTuples();

		int num = tuples.size();

		for (int i = 0; i < num; i++) {

			OlapTuple s = (OlapTuple) tuples.get(i);

			if (sg.add(s)) {

				set2.addTuple(s);

			}

		}

		return set2;

	}

	/**
	 * Returns the tuples of the first argument, in their order, that are absent from the second,
	 * compared with TableDataSource.tupleComparator; repeated tuples in the first argument are all
	 * kept. The ExceptSetSelection branch passes set1 first, so the result is set1 minus set2.
	 */
	private OlapSet excludeTuples(OlapSet two, OlapSet one) {

		DefaultOlapSet resulting = new DefaultOlapSet();

		List tuples = two.getTuples();
		TupleList exceptTuples = one.getTuples();

		TreeSet except = new TreeSet(TableDataSource.tupleComparator);
		except.addAll(exceptTuples);

		for (int i = 0; i < tuples.size(); i++) {

			OlapTuple first = (OlapTuple) tuples.get(i);

			if (!except.contains(first)) {

				resulting.addTuple(first);

			}

		}

		return resulting;

	}

	/**
	 * Evaluates the logical selection once per tuple, with that tuple's members bound by dimension
	 * ID, and keeps the tuples for which it yields Boolean.TRUE. The binding map ph is created
	 * once and reused, so a dimension bound by an earlier tuple stays bound when a later tuple has
	 * no member of it.
	 */
	private OlapSet filterByLogical(OlapSet set, LogicalSelection selection, TableConnection connection, Map idToMember,
			Map where) throws DataSourceException {

		List tuples = set.getTuples();

		DefaultOlapSet set2 = new DefaultOlapSet();

		Map ph = new HashMap();

		for (int i = 0; i < tuples.size(); i++) {

			OlapTuple tuple = (OlapTuple) tuples.get(i);

			for (int k = 0; k < tuple.getMembers().size(); k++) {

				OlapMember member = (OlapMember) tuple.getMembers().get(k);
				ph.put(member.getLevel().getHierarchy().getDimension().getID(), member);

			}

			Boolean value = (Boolean) resolveSelection((OlapSelection) selection, connection, ph, null, idToMember,
					where);

			// A reference comparison with the Boolean.TRUE constant; the IsMemberSelection and
			// IsAncestorSelection branches return that constant, and a null or any other result
			// drops the tuple.
			if (value == (Boolean.TRUE)) {

				set2.addTuple(tuple);

			}

		}

		return set2;

	}

	/**
	 * Resolves perTuple once for each driver tuple, with p extended by that tuple's members keyed
	 * by dimension ID, so current-member placeholders in perTuple pick up the driver tuple. One
	 * result is returned as it is; several are combined through the union branch, where all keeps
	 * duplicates.
	 */
	private OlapSet resolvePerTuple(OlapSet driver, SetSelection perTuple, boolean all, TableConnection connection,
			Map p, Map s, Map idToMember, Map where) throws DataSourceException {

		// A zero-dimensional driver gives an empty result without evaluating perTuple.
		if (driver.getDimensionality() == 0) {

			return new DefaultOlapSet();

		}

		List allSets = new ArrayList();

		List tuples = driver.getTuples();

		for (int i = 0; i < tuples.size(); i++) {

			OlapTuple tuple = (OlapTuple) tuples.get(i);

			Map ph = new HashMap();

			// A fresh copy of p per tuple keeps the bindings of one driver tuple from leaking into
			// the next.
			if (p != null) {

				ph.putAll(p);

			}

			for (int k = 0; k < tuple.getMembers().size(); k++) {

				OlapMember member = (OlapMember) tuple.getMembers().get(k);
				ph.put(member.getLevel().getHierarchy().getDimension().getID(), member);

			}

			OlapSet resolved = resolveSetSelection(perTuple, connection, ph, s, idToMember, where);
			allSets.add(resolved);

		}

		if (allSets.size() == 1) {

			return (OlapSet) allSets.get(0);

		}

		// p is null here; the per-tuple bindings were applied when each part was resolved.
		OlapSet result = resolveSetSelection(new UnionSetSelection(allSets, all), connection, null, s, idToMember,
				where);

		return result;

	}

	/**
	 * Sorts members with dataSource.memberComparator in a sorted set; members the set rejects as
	 * duplicates are reinserted where indexOf locates an equal member, which places them directly
	 * before it. Example: if the same member object appears in [A, B, A] and A sorts first, the
	 * result is [A, A, B]. The result is built from the member list that OlapUtils.extractMembers
	 * flattens out of the tuples.
	 */
	private OlapSet hierarchizeMembers(OlapSet set) {

		DefaultOlapSet result = new DefaultOlapSet();

		TreeSet uniqueMembers = new TreeSet(dataSource.memberComparator);

		List members = OlapUtils.extractMembers(set);
		List discards = new ArrayList();

		for (int i = 0; i < members.size(); i++) {

			OlapMember member = (OlapMember) members.get(i);

			if (!uniqueMembers.add(member)) {

				discards.add(member);

			}

		}

		List resulting = new ArrayList(uniqueMembers);

		for (int j = 0; j < discards.size(); j++) {

			resulting.add(resulting.indexOf(discards.get(j)), discards.get(j));

		}

		result.addMembers(resulting);

		return result;

	}

	/**
	 * Keeps the tuples of the first argument, in order, that also occur in the second under
	 * TableDataSource.tupleComparator; repeats in the first argument all stay, which is why the
	 * non-ALL branch makes both inputs distinct first.
	 */
	private OlapSet intersectTuples(OlapSet two, OlapSet one) {

		DefaultOlapSet resulting = new DefaultOlapSet();

		List tuples = two.getTuples();
		TupleList intersecting = one.getTuples();

		TreeSet intersect = new TreeSet(TableDataSource.tupleComparator);
		intersect.addAll(intersecting);

		for (int i = 0; i < tuples.size(); i++) {

			OlapTuple first = (OlapTuple) tuples.get(i);

			if (intersect.contains(first)) {

				resulting.addTuple(first);

			}

		}

		return resulting;

	}

	/**
	 * Builds a set from every member the data source lists for the hierarchy and expands it
	 * through the descendants branch, collecting rows from each listed member's subtree.
	 */
	private OlapSet resolveHierarchyMembers(OlapHierarchy hierarchy, TableConnection connection, Map p, Map s,
			Map idToMember, Map where) throws DataSourceException {

		List l = dataSource.membersOf(hierarchy);

		DefaultOlapSet set = new DefaultOlapSet();

		set.addMembers(l);

		// Distance 0 with SELF_AND_AFTER takes each member and everything below it.
		OlapSet resulting = resolveSetSelection(

				new DescendantsSetSelection(set, 0, DescendantsSetSelection.SELF_AND_AFTER),

				connection, p, s, idToMember, where);

		return resulting;

	}

	/**
	 * Takes all members of the level's hierarchy and passes the level explicitly, so the target
	 * does not depend on each member's position.
	 */
	private OlapSet resolveLevelMembers(OlapLevel level, TableConnection connection, Map p, Map s, Map idToMember,
			Map where) throws DataSourceException {

		List l = dataSource.membersOf(level.getHierarchy());

		DefaultOlapSet set = new DefaultOlapSet();

		set.addMembers(l);

		// SELF keeps only the members on the given level.
		OlapSet resulting = resolveSetSelection(

				new DescendantsSetSelection(set, level, DescendantsSetSelection.SELF), connection, p, s, idToMember,
				where);

		return resulting;

	}

	/**
	 * Removes from the resolved main set every tuple for which no value is found, editing
	 * mainSet's tuple list in place and stepping the index back after each removal. Without a
	 * usable on clause, each tuple is queried alone with the slicer members appended, using the
	 * tuple's own measure member or else the default measure.
	 */
	private OlapSet resolveNonEmpty(SetSelection main, SetSelection onClause, TableConnection connection, Map p,
			Map s, Map idToMember, Map where) throws DataSourceException {

		OlapSet mainSet = resolveSetSelection(main, connection, p, s, idToMember, where);

		boolean disregardMainMember = false;

		OlapSet onSet = null;

		if (onClause != null) {

			onSet = resolveSetSelection(onClause, connection, p, s, idToMember, where);

			// An on clause that resolves to a zero-dimensional set is handled as if there were no
			// on clause.
			if (onSet.getDimensionality() == 0) {

				disregardMainMember = true;

			}

		}

		// The fallback measure is the first measure of the first cube in the schema.
		TableMeasure defaultMeasure = (TableMeasure) ((OlapCube) dataSource.getSchema().getCubes().get(0))
				.getMeasures().get(0);

		OlapTuple whereTuple = null;

		if (where != null) {

			whereTuple = (OlapTuple) where.get(WHERE_KEY);

		}

		for (int i = 0; i < mainSet.getTuples().size(); i++) {

			OlapTuple tuple = (OlapTuple) mainSet.getTuples().get(i);

			if (onClause == null || disregardMainMember) {

				TableTuple tuple2 = new TableTuple(tuple.getMembers());

				TableMeasure measure = extractMeasure(tuple2.getMembers());

				if (measure == null) {

					measure = defaultMeasure;

				}

				if (whereTuple != null) {

					tuple2.getMembers().addAll(whereTuple.getMembers());

				}

				TableQuery query = new TableQuery(tuple2, null);

				Object value = dataSource.getValue(measure, query);

				if (value == null) {

					mainSet.getTuples().remove(i);

					i--;

				}

			} else {

				// keep the tuple if it yields a value combined with at least one
				// tuple of the on-clause set

				boolean discard = true;

				for (int j = 0; j < onSet.getTuples().size(); j++) {

					DefaultOlapTuple expanded = new DefaultOlapTuple(tuple.getMembers());
					OlapTuple existingTuple = (OlapTuple) onSet.getTuples().get(j);
					List extra = new ArrayList(existingTuple.getMembers());

					// A measure in the on-clause tuple wins over one in the main tuple, which wins
					// over the default. Example: main (Sales, North) with on-clause tuple (Q1)
					// queries Sales; with (Cost, Q1) it queries Cost. Each extractMeasure also
					// removes its measure from the member list that is joined for the query.
					TableMeasure measure2 = extractMeasure(extra);
					TableMeasure measure = extractMeasure(expanded.getMembers());

					if (measure2 == null) {

						measure2 = measure;

					}

					if (measure2 == null) {

						measure2 = defaultMeasure;

					}

					expanded.addMembers(extra);

					TableTuple tuple2 = new TableTuple(expanded.getMembers());

					if (whereTuple != null) {

						tuple2.getMembers().addAll(whereTuple.getMembers());

					}

					TableQuery query = new TableQuery(tuple2, null);

					Object value2 = dataSource.getValue(measure2, query);

					if (value2 != null) {

						discard = false;
						break;

					}

				}

				// A tuple is dropped only when every on-clause tuple gave null; the first non-null
				// value stops the scan.
				if (discard) {

					mainSet.getTuples().remove(i);

					i--;

				}

			}

		}

		return mainSet;

	}

	/**
	 * A non-empty cross join is a plain cross join filtered by resolveNonEmpty without an on
	 * clause, so each combined tuple is kept only if it has a value for its measure.
	 */
	private OlapSet resolveCrossJoin(SetSelection set1, SetSelection set2, TableConnection connection, Map p, Map s,
			Map idToMember, Map where) throws DataSourceException {

		return resolveNonEmpty(new CrossSetSelection(set1, set2), null, connection, p, s, idToMember, where);

	}

	/**
	 * Orders tuples by one value each, queried with the slicer members appended; the measure is
	 * the one given, else a measure member inside the tuple, else the first measure of the first
	 * cube. Because valueComparator never reports equality, every pair stays in the TreeSet, equal
	 * values keep input order and nulls come first. BASC and BDESC behave exactly like ASC and
	 * DESC here. Example: values 5, null, 3 give null, 3, 5 for ASC and 5, 3, null for DESC.
	 */
	private OlapSet orderTuples(OlapSet set, int type, StringSelection string, OlapMeasure measure, Map where)
			throws DataSourceException {

		// Any other mode is rejected before any value is queried.
		if (type != OrderSetSelection.ASC && type != OrderSetSelection.DESC && type != OrderSetSelection.BASC && type != OrderSetSelection.BDESC) {

			throw new UnsupportedOperationException("unknown type");

		}

		// String ordering uses the data source's tuple set instead of measure values. ASC and BASC
		// keep its order, DESC and BDESC reverse it.
		if (string != null) {

			Set sort = dataSource.newTupleSet();

			sort.addAll(set.getTuples());

			DefaultOlapSet resulting = new DefaultOlapSet();

			if (type == OrderSetSelection.ASC || type == OrderSetSelection.BASC) {

				resulting.addTuples(new ArrayList(sort));

			} else if (type == OrderSetSelection.DESC || type == OrderSetSelection.BDESC) {

				Iterator iterator = sort.iterator();

				while (iterator.hasNext()) {

					resulting.getTuples().add(0, iterator.next());

				}

			}

			return resulting;

		}

		List list = set.getTuples();

		if (list.size() == 0) {

			return new DefaultOlapSet();

		}

		TableMeasure theMeasure = (TableMeasure) measure;

		TableMeasure defaultMeasure = (TableMeasure) ((OlapCube) dataSource.getSchema().getCubes().get(0))
				.getMeasures().get(0);

		Set orderedPairs = new TreeSet(valueComparator);

		OlapTuple whereTuple = null;

		if (where != null) {

			whereTuple = (OlapTuple) where.get(WHERE_KEY);

		}

		for (int i = 0; i < list.size(); i++) {

			OlapTuple tuple = (OlapTuple) list.get(i);
			TableTuple tuple2 = new TableTuple(new ArrayList());
			tuple2.getMembers().addAll(tuple.getMembers());

			if (whereTuple != null) {

				tuple2.getMembers().addAll(whereTuple.getMembers());

			}

			TableMeasure fromExpression = extractMeasure(tuple2.getMembers());
			TableMeasure useMeasure = theMeasure;

			if (useMeasure == null) {

				useMeasure = fromExpression;

				if (useMeasure == null) {

					useMeasure = defaultMeasure;

				}

			}

			TableQuery query = new TableQuery(tuple2, null);
			Object value = dataSource.getValue(useMeasure, query);

			// The pair keeps the input tuple's member list, measure included, so the ordered
			// result rebuilds tuples like the input ones; only the query tuple lost its measure.
			orderedPairs.add(new MemberValuePair(tuple.getMembers(), value));

		}

		DefaultOlapSet resulting = new DefaultOlapSet();

		Iterator pairIterator = orderedPairs.iterator();

		// ASC and BASC keep the ascending value order, DESC and BDESC reverse it
		while (pairIterator.hasNext()) {

			MemberValuePair p = (MemberValuePair) pairIterator.next();

			if (type == OrderSetSelection.ASC) {

				resulting.getTuples().add(new DefaultOlapTuple(p.getMembers()));

			} else if (type == OrderSetSelection.DESC) {

				resulting.getTuples().add(0, new DefaultOlapTuple(p.getMembers()));

			} else if (type == OrderSetSelection.BASC) {

				resulting.getTuples().add(new DefaultOlapTuple(p.getMembers()));

			} else if (type == OrderSetSelection.BDESC) {

				resulting.getTuples().add(0, new DefaultOlapTuple(p.getMembers()));

			}

		}

		return resulting;

	}

	/**
	 * Returns the member on the parent row, or null when the member's row has no parent or sits
	 * directly under the root. An idToMember replacement, when present, is returned instead of the
	 * row's member.
	 */
	private OlapMember resolveParentMember(OlapMember member, TableConnection connection, Map idToMember) {

		TreeTableRow row = dataSource.rowFor(member);
		TreeTableRow parent = (TreeTableRow) row.getParent();
		TableMember pm = null;

		if (parent != null) {

			if (parent.isRoot()) {

				pm = null;

			} else {

				// The locale offset picks which aggregate column of the row holds the caption text
				// for this connection; that caption is written onto the row's member.
				int localeOffset = dataSource.localeOffsetFor((Connection) connection);

				TableMember tm = (TableMember) parent.getAggregateValue(2);

				Object caption = parent.getAggregateValue(localeOffset);

				if (caption != null) {

					tm.setCaption(caption.toString());

				}

				TableMember tm2 = (TableMember) idToMember.get(tm.getID());

				if (tm2 == null) {

					if (member instanceof MergedTableMember) {

						MergedTableMember mem = (MergedTableMember) member;

					}

					pm = tm;

				} else {

					pm = tm2;

				}

			}

		}

		return pm;

	}

	/**
	 * Runs a whole query: the slicer tuple is resolved first, then the WITH sets in declaration
	 * order, each able to reference earlier ones through nsel, then every axis with the slicer in
	 * its where map. Cell values come from each cell tuple plus the slicer members, with the
	 * measure member pulled out of the tuple. Merged members reach the data source as they are,
	 * except for DerivedTableMeasure cells, which get base members. Only after all values are set
	 * are the filter tuple and cell tuples replaced by unwrapped forms.
	 */
	private OlapCellSet buildCellSet(List setSelections, TupleSelection filterSelection, List namedSetSelections,
			List calculatedMembers, OlapCube cube, TableConnection connection) throws DataSourceException {

		OlapTuple wtuple = null;

		if (filterSelection != null) {

			wtuple = (OlapTuple) resolveSelection(filterSelection, connection, null, null, new HashMap(), null);

		}

		// where always exists here, even without a slicer, so a WhereSetSelection inside an axis
		// adds to this shared map instead of creating its own.
		Map where = new HashMap();

		if (wtuple != null) {

			where.put(WHERE_KEY, wtuple);

		}

		// nsel stays null without WITH sets, so a NamedRefSetSelection then falls back to the
		// connection registry.
		Map nsel = null;

		if (namedSetSelections != null) {

			nsel = new HashMap();

			for (int i = 0; i < namedSetSelections.size(); i++) {

				NamedSetSelection f = (NamedSetSelection) namedSetSelections.get(i);

				// Each named set gets a fresh idToMember map and no where map, so the slicer does
				// not apply to WITH sets.
				OlapSet ns = (OlapSet) resolveSelection(f, connection, null, nsel, new HashMap(), null);

				nsel.put(f.getName(), ns);

			}

		}

		List axisSets = new ArrayList();

		for (int i = 0; i < setSelections.size(); i++) {

			AxisSelection sel = (AxisSelection) setSelections.get(i);
			// Axes share nsel and the where map but each gets a fresh idToMember, so visual-totals
			// replacements made on one axis do not reach another.
			AxisOlapSet ret = (AxisOlapSet) resolveSelection(sel, connection, null, nsel, new HashMap(), where);
			axisSets.add(ret);

		}

		// execute query

		OlapCellSet cellSet = new DefaultCellSet(wtuple, axisSets);
		ValueCursor cellCursor = cellSet.getValueCursor();

		while (cellCursor.next()) {

			OlapTuple tuple = cellCursor.getCurrentTuple();

			List members = tuple.getMembers();

			// The slicer members join the cell's members before the measure is extracted, so a
			// measure in the slicer is used when the axes carry none; a cell with no measure at
			// all passes a null measure.
			if (wtuple != null) {

				members.addAll(wtuple.getMembers());

			}

			TableMeasure atomicCellMeasure = null;

			atomicCellMeasure = extractMeasure(members);

			TableTuple tuple2 = new TableTuple(members);

			if (atomicCellMeasure instanceof DerivedTableMeasure) {

				tuple2 = unwrapTableTuple(tuple2);

			}

			TableQuery query = new TableQuery(tuple2, null);
			Object cellValue = dataSource.getValue(atomicCellMeasure, query);

			String formatted = dataSource.getTableFormatter().format(cellValue, atomicCellMeasure,
					connection.getLocale());

			DefaultOlapCell cell = new DefaultOlapCell(cellValue, formatted, atomicCellMeasure);
			cellCursor.setCurrentValue(cell);

		}

		// The filter cursor is moved to its position, given the unwrapped slicer tuple, and reset
		// so readers start before it.
		if (wtuple != null) {

			OlapTuple wtuple2 = unwrapTuple(wtuple);

			cellSet.getFilterCursor().next();
			cellSet.getFilterCursor().setCurrentTuple(wtuple2);
			cellSet.getFilterCursor().reset();

		}

		// unwrap tuples

		cellCursor.reset();

		// A second pass replaces each cell tuple with its unwrapped form; the cursor is reset
		// before and after so callers receive it at its start.
		while (cellCursor.next()) {

			OlapTuple tuple = cellCursor.getCurrentTuple();

			tuple = unwrapTuple(tuple);

			cellCursor.setCurrentTuple(tuple);

		}

		cellCursor.reset();

		return cellSet;

	}

	/**
	 * what is a bit mask: 1 self, 2 children, 4 siblings, 8 parent, 16 descendants, 32 ancestors,
	 * 64 leaves. Example: 3 returns the member and its children, 36 its siblings and ancestors.
	 * Rows from all chosen groups go into one TreeSet ordered by TableDataSource.rowComparator, so
	 * a row reached by two groups appears once.
	 */
	private OlapSet resolveRelatives(int what, OlapMember member, Connection connection, Map idToMember)
			throws DataSourceException {

		boolean includeSelf;
		boolean includeAncestors;
		boolean includeDescendants;
		boolean includeChildren;
		boolean includeParent;
		boolean includeSiblings;
		boolean includeLeaves;

		TreeTableRow row;

		Set all;

		all = new TreeSet(TableDataSource.rowComparator);

		includeAncestors = (what & 0x20) == 32;
		includeChildren = (what & 2) == 2;
		includeDescendants = (what & 0x10) == 16;
		includeParent = (what & 8) == 8;
		includeSelf = (what & 1) == 1;
		includeSiblings = (what & 4) == 4;
		includeLeaves = (what & 0x40) == 64;

		row = dataSource.rowFor(member);

		// Ancestor rows without a member are skipped here; the parent group adds its row without
		// that check, and root rows are dropped later.
		if (includeAncestors) {

			TreeTableRow parent = (TreeTableRow) row.getParent();

			while (parent != null) {

				Object val = parent.getAggregateValue(2);

				if (val != null) {

					all.add(parent);

				}

				parent = (TreeTableRow) parent.getParent();

			}

		}

		if (includeChildren) {

			int childCount = row.getChildCount();

			for (int i = 0; i < childCount; i++) {

				all.add((TreeTableRow) row.getChildAt(i));

			}

		}

		// Descendants exclude the starting row itself and any row without a parent.
		if (includeDescendants) {

			Enumeration enumer = row.depthFirstEnumeration();

			if (enumer != null) {

				while (enumer.hasMoreElements()) {

					TreeTableRow row2 = (TreeTableRow) enumer.nextElement();

					if (row2.getParent() != null) {

						if (row2 != row) {

							all.add(row2);

						}

					}

				}

			}

		}

		if (includeParent) {

			TreeTableRow parent = (TreeTableRow) row.getParent();

			if (parent != null) {

				Object val = parent.getAggregateValue(2);

				all.add(parent);

			}

		}

		if (includeSelf) {

			all.add(row);

		}

		if (includeSiblings) {

			TreeTableRow parent = (TreeTableRow) row.getParent();

			if (parent != null) {

				for (int i = 0; i < parent.getChildCount(); i++) {

					all.add((TreeTableRow) parent.getChildAt(i));

				}

			}

		}

		// The depth-first walk includes the starting row, so a member with no children counts as
		// its own leaf.
		if (includeLeaves) {

			Enumeration enumer = row.depthFirstEnumeration();

			if (enumer != null) {

				while (enumer.hasMoreElements()) {

					TreeTableRow node = (TreeTableRow) enumer.nextElement();

					if (node.isLeaf()) {

						all.add(node);

					}

				}

			}

		}

		if (all.size() == 0) {

			return new DefaultOlapSet();

		}

		int offset = dataSource.localeOffsetFor(connection);
		List ll = new ArrayList(all.size());
		Iterator iterator = all.iterator();

		while (iterator.hasNext()) {

			TreeTableRow memberRow = (TreeTableRow) iterator.next();

			// Root rows carry no member and are left out of the result.
			if (memberRow.isRoot()) {

				continue;

			}

			TableMember tm = (TableMember) memberRow.getAggregateValue(2);

			// The starting member is returned as the object passed in, keeping any merged form it
			// has.
			if (member.getID().equals(tm.getID())) {

				tm = (TableMember) member;

			} else {

				TableMember tm2 = (TableMember) idToMember.get(tm.getID());

				if (tm2 == null) {

					// With no replacement, and when this row is an ancestor of a merged starting
					// member, a new merged ancestor is built from its children other than the
					// starting member plus the members absorbed from the starting member.
					if (isAncestorMember(tm, member)) {

						if (member instanceof MergedTableMember) {

							MergedTableMember real = (MergedTableMember) member;

							MergedTableMember tm3 = new MergedTableMember(tm);

							for (int i = 0; i < memberRow.getChildCount(); i++) {

								TreeTableRow childRow = (TreeTableRow) memberRow.getChildAt(i);

								TableMember child = (TableMember) childRow.getAggregateValue(2);

								if (!(child.getID().equals(member.getID()))) {

									tm3.addMember(child);

								}

							}

							tm3.absorbMembers(real);

							tm = tm3;

						}

					}

				} else {

					tm = tm2;

				}

			}

			// The caption from the connection's locale column overwrites the caption of whichever
			// member object was chosen above.
			Object caption = memberRow.getAggregateValue(offset);

			if (caption != null) {

				tm.setCaption(caption.toString());

			}

			ll.add(tm);

		}

		DefaultOlapSet resulting = new DefaultOlapSet();

		for (int j = 0; j < ll.size(); j++) {

			resulting.addMember((TableMember) ll.get(j));

		}

		return resulting;

	}

	/**
	 * Same shape as resolveBottomCount with descending order: at most count tuples with the
	 * highest values, highest first; zero or negative counts return an empty set.
	 */
	private OlapSet resolveTopCount(TopCountSetSelection set, TableConnection connection, Map p, Map s, Map idToMember,
			Map where) throws DataSourceException {

		int count = set.getCount();

		if (count <= 0) {

			return new DefaultOlapSet();

		}

		// DESC orders descending, so the first count tuples are the highest values. For example,
		// count 3 on two tuples returns both.
		OlapSet set2 = orderTuples(resolveSetSelection(set.getSet(), connection, p, s, idToMember, where),
				OrderSetSelection.DESC, null, set.getMeasure(), where);

		DefaultOlapSet set3 = new DefaultOlapSet();

		int cc = Math.min(count, set2.getTuples().size());

		List tuples = set2.getTuples();

		for (int i = 0; i < cc; i++) {

			OlapTuple tuple = (OlapTuple) tuples.get(i);

			set3.addTuple(tuple);

		}

		return set3;

	}

	/**
	 * Concatenates the sets in order. With all true every tuple is kept; otherwise a tuple is
	 * added only the first time the data source's TupleComparator sees it across all sets.
	 * Example: {a, b} and {b, c} give a, b, c, or a, b, b, c with all.
	 */
	private OlapSet unionSets(List sets, boolean all) {

		DefaultOlapSet set = new DefaultOlapSet();
		Set tt = new TreeSet(dataSource.new TupleComparator());

		for (int i = 0; i < sets.size(); i++) {

			OlapSet oset = (OlapSet) sets.get(i);
			List tuples = oset.getTuples();

			if (tuples.size() > 0) {

				if (all) {

					set.addTuples(tuples);

				} else {

					for (int j = 0; j < tuples.size(); j++) {

						OlapTuple tuple = (OlapTuple) tuples.get(j);

						if (tt.add(tuple)) {

							set.addTuple(tuple);

						}

					}

				}

			}

		}

		return set;

	}

	/**
	 * Walks the flattened members in order, testing each member's row against the previous
	 * member's row. When the previous row passes isNodeDescendant for the current row, a
	 * MergedTableMember is built around the previous member holding the current one, or the
	 * members of a merged current one, is stored in results, and is added into the latest earlier
	 * result whose row passes the same test. Each result finally replaces the member with its ID
	 * and is recorded in mp.
	 */
	private OlapSet applyVisualTotals(OlapSet set, Map mp) {

		// An empty set returns early, so mp stays empty.
		if (set.getTuples().size() == 0) {

			return new DefaultOlapSet();

		}

		DefaultOlapSet set2 = new DefaultOlapSet();

		List members = OlapUtils.extractMembers(set);
		List results = new ArrayList();

		TableMember lastMember = null;
		TreeTableRow lastRow = null;

		for (int i = 0; i < members.size(); i++) {

			TableMember member = (TableMember) members.get(i);

			// The first member only seeds the comparison; it is not merged into anything.
			if (lastMember == null) {

				lastMember = member;
				lastRow = dataSource.rowFor(lastMember);

			} else {

				TreeTableRow row = dataSource.rowFor(member);

				if (lastRow.isNodeDescendant(row)) {

					// composite new member from last member and current
					// member

					MergedTableMember new1 = new MergedTableMember(lastMember);

					if (member instanceof MergedTableMember) {

						new1.absorbMembers((MergedTableMember) member);

					} else {

						new1.addMember(member);

					}

					for (int k = results.size() - 1; k >= 0; k--) {

						MergedTableMember marker = (MergedTableMember) results.get(k);

						TreeTableRow markerRow = dataSource.rowFor(marker);

						if (markerRow.isNodeDescendant(row)) {

							// we need to add ourself into the marker set

							marker.addMember((TableMember) new1);
							break;

						}

					}

					results.add(new1);

				} else {

					// The sibling, ancestor and remaining cases all take the same step: the plain
					// member is added to the latest result whose row passes the descendant test
					// for the current row.
					if (lastRow.isNodeSibling(row)) {

						for (int k = results.size() - 1; k >= 0; k--) {

							MergedTableMember marker = (MergedTableMember) results.get(k);
							TreeTableRow markerRow = dataSource.rowFor(marker);

							if (markerRow.isNodeDescendant(row)) {

								// we need to add ourself into the marker set

								marker.addMember(member);
								break;

							}

						}

					} else if (lastRow.isNodeAncestor(row)) {

						for (int k = results.size() - 1; k >= 0; k--) {

							MergedTableMember marker = (MergedTableMember) results.get(k);
							TreeTableRow markerRow = dataSource.rowFor(marker);

							if (markerRow.isNodeDescendant(row)) {

								// we need to add ourself into the marker set

								marker.addMember(member);
								break;

							}

						}

					} else {

						for (int k = results.size() - 1; k >= 0; k--) {

							MergedTableMember marker = (MergedTableMember) results.get(k);
							TreeTableRow markerRow = dataSource.rowFor(marker);

							if (markerRow.isNodeDescendant(row)) {

								// we need to add ourself into the marker set

								marker.addMember(member);
								break;

							}

						}

					}

				}

				// The current member becomes the reference for the next one, whichever branch ran.
				lastRow = row;
				lastMember = member;

			}

		}

		// Each result replaces the first member with its ID and is registered in mp, which the
		// caller copies into idToMember.
		for (int i = 0; i < results.size(); i++) {

			TableMember m = (TableMember) results.get(i);

			for (int j = 0; j < members.size(); j++) {

				TableMember member = (TableMember) members.get(j);

				if (m.getID() == member.getID()) {

					members.set(j, m);
					mp.put(m.getID(), m);

					break;

				}

			}

		}

		set2.addMembers(members);

		return set2;

	}

	/**
	 * The test is made on the members' rows in the hierarchy tree: true when assumedAncestor's row
	 * is an ancestor of member's row.
	 */
	private boolean isAncestorMember(OlapMember assumedAncestor, OlapMember member) {
		TreeTableRow row = dataSource.rowFor(assumedAncestor);
		return dataSource.rowFor(member).isNodeAncestor(row);
	}

	/**
	 * Drops every named set defined on this connection; later references to those names fail
	 * unless a WITH set supplies them.
	 */
	public void clearConnectionSets(TableConnection connection) {

		namedSets.clearSets(connection);

	}

	/**
	 * Only the placeholder object that CurrentMemberSelection.getCurrentMember returns for the
	 * member's hierarchy is replaced, compared by identity; any other member comes back unchanged.
	 * The replacement is the member p binds to the hierarchy's dimension ID, else the hierarchy's
	 * default member. Example: inside a Generate over (North), a placeholder of North's hierarchy
	 * becomes North.
	 */
	private OlapMember resolveCurrentMember(OlapMember member, Map p) {

		if (member == CurrentMemberSelection.getCurrentMember(member.getLevel().getHierarchy())) {

			// lookup resolved tuple members for dimension id

			if (p == null) {

				member = member.getLevel().getHierarchy().getDefaultMember();

			} else {

				OlapMember m = (OlapMember) p.get(member.getLevel().getHierarchy().getDimension().getID());

				if (m == null) {

					member = member.getLevel().getHierarchy().getDefaultMember();

				} else {

					member = m;

				}

			}

		}

		return member;

	}

	/**
	 * Produces a new tuple with current-member placeholders resolved in every position; the map
	 * passed in at each call site is the p binding map.
	 */
	private OlapTuple resolveTupleMembers(OlapTuple tuple, Map s) {

		List m = tuple.getMembers();
		List tm = new ArrayList(m.size());

		for (int i = 0; i < m.size(); i++) {

			tm.add(resolveCurrentMember((OlapMember) m.get(i), s));

		}

		return new DefaultOlapTuple(tm);

	}

	/**
	 * Builds a new tuple with each MergedTableMember replaced by its base member; other members
	 * pass through in their positions.
	 */
	private OlapTuple unwrapTuple(OlapTuple tuple) {

		List m = tuple.getMembers();
		List nm = new ArrayList();

		for (int i = 0; i < m.size(); i++) {

			Object m0 = m.get(i);

			if (m0 instanceof MergedTableMember) {

				MergedTableMember m2 = (MergedTableMember) m0;
				m0 = m2.getBaseMember();

			}

			nm.add(m0);

		}

		return new DefaultOlapTuple(nm);

	}

	/**
	 * Same unwrapping as unwrapTuple, but returns the TableTuple type that TableQuery takes.
	 */
	private TableTuple unwrapTableTuple(TableTuple tuple) {

		List m = tuple.getMembers();
		List nm = new ArrayList();

		for (int i = 0; i < m.size(); i++) {

			Object m0 = m.get(i);

			if (m0 instanceof MergedTableMember) {

				MergedTableMember m2 = (MergedTableMember) m0;
				m0 = m2.getBaseMember();

			}

			nm.add(m0);

		}

		return new TableTuple(nm);

	}

	/**
	 * Resolves a member expression without the named-set map, then replaces a current-member
	 * placeholder using p; a null result stays null.
	 */
	private OlapMember resolveMemberSelection(MemberSelection memberSelection, TableConnection connection, Map p,
			Map idToMember, Map where) throws DataSourceException {

		OlapMember member = (OlapMember) resolveSelection((OlapSelection) memberSelection, connection, p, null,
				idToMember, where);

		if (member != null) {

			member = resolveCurrentMember(member, p);

		}

		return member;

	}

	/**
	 * Resolves a set selection, whose result is an OlapSet.
	 */
	public OlapSet resolve(SetSelection selection, TableConnection connection) throws DataSourceException {
		return (OlapSet) resolve((OlapSelection) selection, connection);
	}

	/**
	 * Each call starts with empty idToMember and where maps, so visual-totals replacements and
	 * slicers never carry over between calls. Merged members are unwrapped at the top level of the
	 * result, sets tuple by tuple; other result types are returned as resolved.
	 */
	public Object resolve(OlapSelection selection, TableConnection connection) throws DataSourceException {

		Object obj = resolveSelection(selection, connection, null, null, new HashMap(), new HashMap());

		if (obj instanceof OlapSet) {

			List tuples = ((OlapSet) obj).getTuples();

			DefaultOlapSet set = new DefaultOlapSet();

			for (int i = 0; i < tuples.size(); i++) {

				OlapTuple t = (OlapTuple) tuples.get(i);
				t = unwrapTuple(t);
				set.addTuple(t);

			}

			obj = set;

		} else if (obj instanceof OlapTuple) {

			OlapTuple tuple = (OlapTuple) obj;
			tuple = unwrapTuple(tuple);
			obj = tuple;

		} else if (obj instanceof OlapMember) {

			if (obj instanceof MergedTableMember) {

				MergedTableMember mem = (MergedTableMember) obj;
				obj = mem.getBaseMember();

			}

		}

		return obj;

	}

	/**
	 * Branches are tried top to bottom and the first matching instanceof wins; an unmatched type
	 * throws DataSourceException. Set branches recurse through resolveSetSelection with the same
	 * maps, so entries one subexpression puts into idToMember or where are seen by those resolved
	 * after it.
	 */
	private Object resolveSelection(OlapSelection selection, TableConnection connection, Map p, Map s, Map idToMember,
			Map where) throws DataSourceException {

		// Custom selections resolve themselves and receive none of the maps.
		if (selection instanceof CustomSelection) {

			return ((CustomSelection) selection).resolveSelection(connection);

		}

		// Drill-through runs its query and needs exactly one cell: none yields null, several
		// throw. The cell's tuple plus the filter tuple form the query for the tabular result.
		if (selection instanceof DrillThroughSelection) {

			QuerySelection selection2 = ((DrillThroughSelection) selection).getQuery();

			if (selection2 instanceof DefaultQuerySelection) {

				DefaultQuerySelection s2 = (DefaultQuerySelection) selection2;

				OlapCellSet set = s2.resolveCellSet(connection);

				int posCount = set.getValueCursor().getPositionCount();

				if (posCount == 0) {

					return null;

				} else if (posCount > 1) {

					throw new DataSourceException("drill through operation returned more than one cell.");

				}

				List members = new ArrayList();
				set.getValueCursor().next();

				List mems = set.getValueCursor().getCurrentTuple().getMembers();

				members.addAll(mems);

				if (set.getFilterCursor().next()) {

					List mems2 = set.getFilterCursor().getCurrentTuple().getMembers();
					members.addAll(mems2);

				}

				// Called so the measure member is removed from members; the measure actually used
				// is then read from the cell.
				TableMeasure measure = extractMeasure(members);

				measure = (TableMeasure) set.getValueCursor().getCurrentValue().getMeasure();

				TableQuery query = new TableQuery(new TableTuple(members));

				return dataSource.toTabularSet(query, measure);

			} else {

				throw new UnsupportedOperationException(
						"drill through with a query other than DefaultQuerySelection is not supported.");

			}

		} else if (selection instanceof DefaultAxisSelection) {

			DefaultAxisSelection selection2 = (DefaultAxisSelection) selection;
			SetSelection set = selection2.getSet();
			int ordinal = selection2.getAxisOrdinal();

			OlapSet set2 = resolveSetSelection(set, connection, p, s, idToMember, where);
			return toAxisSet(set2, null, ordinal);

		} else if (selection instanceof SelfTupleSelection) {

			SelfTupleSelection selection2 = (SelfTupleSelection) selection;
			return resolveTupleMembers(selection2.getTuple(), p);

		} else if (selection instanceof WhereSetSelection) {

			WhereSetSelection selection2 = (WhereSetSelection) selection;
			SetSelection selection5 = selection2.getSet();

			OlapTuple ptuple = (OlapTuple) resolveSelection(selection2.getWhere(), connection, p, s, idToMember,
					where);

			// now set it in where clause tuple to pass so it can be resolved
			// in set selection resolve

			if (where == null) {

				where = new HashMap();

			}

			// The where map is shared by reference. The combined slicer, with the new members
			// first and each member once, stays visible to later resolutions using the same map.
			OlapTuple existingwhereTuple = (OlapTuple) where.get(WHERE_KEY);

			if (existingwhereTuple == null) {

				where.put(WHERE_KEY, ptuple);

			} else {

				// Example: an existing slicer (A, B) combined with a new (C, A) becomes (C, A, B).
				DefaultOlapTuple tuple = new DefaultOlapTuple();
				tuple.addMembers(ptuple.getMembers());
				List existing = existingwhereTuple.getMembers();
				for (int i = 0; i < existing.size(); i++)
					if (!tuple.getMembers().contains(existing.get(i)))
						tuple.addMember((OlapMember) existing.get(i));
				where.put(WHERE_KEY, tuple);

			}

			return resolveSetSelection(selection5, connection, p, s, idToMember, where);

		} else if (selection instanceof NameStringSelection) {

			NameStringSelection selection2 = (NameStringSelection) selection;
			OlapMember member = resolveMemberSelection(selection2.getMember(), connection, p, idToMember, where);

			member = resolveCurrentMember(member, p);

			// The member goes through resolveCurrentMember again here, and only its name is
			// returned.
			return member.getName();

		} else if (selection instanceof IsMemberSelection) {

			IsMemberSelection ismember = (IsMemberSelection) selection;
			MemberSelection m1 = ismember.getMember1();
			MemberSelection m2 = ismember.getMember2();

			OlapMember member1 = resolveMemberSelection(m1, connection, p, idToMember, where);
			OlapMember member2 = resolveMemberSelection(m2, connection, p, idToMember, where);

			// A missing member on either side makes the test false instead of failing; members are
			// compared by ID.
			if (member1 == null || member2 == null) {

				return Boolean.FALSE;

			}

			if (member1.getID().equals(member2.getID())) {

				return Boolean.TRUE;

			} else {

				return Boolean.FALSE;

			}

		} else if (selection instanceof TupleSetSelection) {

			TupleSetSelection selection2 = (TupleSetSelection) selection;
			TupleSelection selection5 = selection2.getTuple();

			OlapTuple tuple = (OlapTuple) resolveSelection(selection5, connection, p, s, idToMember, where);

			return new DefaultOlapSet(tuple);

		} else if (selection instanceof UnionTupleSelection) {

			// Joins the members of each resolved tuple in order, e.g. (a) and (b, c) give (a, b,
			// c).
			UnionTupleSelection selection2 = (UnionTupleSelection) selection;

			List seq = selection2.getTuples();
			DefaultOlapTuple resulting = new DefaultOlapTuple();

			for (int i = 0; i < seq.size(); i++) {

				TupleSelection tselection = (TupleSelection) seq.get(i);

				OlapTuple tuple = (OlapTuple) resolveSelection(tselection, connection, p, s, idToMember, where);
				resulting.addMembers(tuple.getMembers());

			}

			return resulting;

		} else if (selection instanceof DefaultTupleSelection) {

			DefaultTupleSelection selection2 = (DefaultTupleSelection) selection;
			List members = selection2.getMembers();

			DefaultOlapTuple tuple = new DefaultOlapTuple();

			for (int i = 0; i < members.size(); i++) {

				OlapMember member = resolveMemberSelection((MemberSelection) members.get(i), connection, p, idToMember,
						where);

				// Members that resolve to null are left out, so the tuple may be shorter than the
				// selection.
				if (member != null) {

					tuple.addMember(member);

				}

			}

			return tuple;

		} else if (selection instanceof ItemMemberSelection) {

			ItemMemberSelection selection2 = (ItemMemberSelection) selection;

			int index = selection2.getIndex();
			TupleSelection tupleSelection = selection2.getTuple();

			OlapTuple tuple = (OlapTuple) resolveSelection(tupleSelection, connection, p, s, idToMember, where);

			OlapMember matchedMember = null;

			// An index past the end yields null instead of an exception.
			if (index < tuple.getMembers().size()) {

				matchedMember = (OlapMember) tuple.getMembers().get(index);

			}

			return matchedMember;

		} else if (selection instanceof ItemTupleSelection) {

			ItemTupleSelection selection2 = (ItemTupleSelection) selection;

			SetSelection line = selection2.getSet();
			int index = selection2.getIndex();

			OlapSet set = resolveSetSelection(line, connection, p, s, idToMember, where);

			OlapTuple tuple = null;

			// An index past the end yields an empty tuple.
			if (index < set.getTuples().size()) {

				tuple = (OlapTuple) set.getTuples().get(index);

			} else {

				tuple = new DefaultOlapTuple();

			}

			return tuple;

		} else if (selection instanceof CreateSetSelection) {

			// Defining fails if the name already exists on the connection; with the resolve flag
			// the new set is evaluated at once with a fresh idToMember, otherwise null is
			// returned.
			CreateSetSelection select = (CreateSetSelection) selection;

			String name = select.getName();

			NamedSet nset = namedSets.defineSet(name, select.getSet(), connection);

			if (select.getResolve()) {

				return nset.evaluate(connection, this, new HashMap(), where);

			} else {

				return null;

			}

		} else if (selection instanceof DropSetSelection) {

			// Dropping a name that is not defined on the connection throws.
			DropSetSelection select = (DropSetSelection) selection;

			namedSets.dropSet(select.getName(), connection);

			return null;

		} else if (selection instanceof StrToMemberSelection) {

			StrToMemberSelection s2 = (StrToMemberSelection) selection;
			String cc = s2.getExpression();

			return findMemberByPath(cc);

		} else if (selection instanceof FilterSetSelection) {

			FilterSetSelection selection2 = (FilterSetSelection) selection;
			LogicalSelection logical = selection2.getLogical();

			OlapSet beforeFilter = resolveSetSelection(selection2.getSet(), connection, p, s, idToMember, where);

			return filterByLogical(beforeFilter, logical, connection, idToMember, where);

		} else if (selection instanceof IsAncestorSelection) {

			IsAncestorSelection ancestorSelection = (IsAncestorSelection) selection;

			MemberSelection ms1 = ancestorSelection.getMember1();
			MemberSelection ms2 = ancestorSelection.getMember2();

			OlapMember om1 = resolveMemberSelection(ms1, connection, p, idToMember, where);
			OlapMember om2 = resolveMemberSelection(ms2, connection, p, idToMember, where);

			// Order matters: the first member is the one tested as ancestor of the second.
			return isAncestorMember(om1, om2) ? Boolean.TRUE : Boolean.FALSE;

		} else if (selection instanceof ExtractSetSelection) {

			ExtractSetSelection set = (ExtractSetSelection) selection;
			SetSelection set2 = set.getSet();
			HierarchyList hl = set.getHierarchies();

			OlapSet resolved = resolveSetSelection(set2, connection, p, s, idToMember, where);

			return filterTuplesByHierarchies(resolved, hl);

		} else if (selection instanceof NonEmptySetSelection) {

			NonEmptySetSelection set = (NonEmptySetSelection) selection;
			SetSelection main = set.getSet1();
			SetSelection onClause = set.getSet2();

			return resolveNonEmpty(main, onClause, connection, p, s, idToMember, where);

		} else if (selection instanceof NamedRefSetSelection) {

			NamedRefSetSelection set = (NamedRefSetSelection) selection;
			String name = set.getName();

			OlapSet set2 = null;

			// Query-local WITH sets shadow connection sets of the same name; the registry is
			// consulted only when s has no entry.
			if (s != null) {

				set2 = (OlapSet) s.get(name);

			}

			if (set2 == null) {

				set2 = namedSets.resolveNamed(connection, this, name, idToMember, where);

			}

			if (set2 == null) {

				throw new DataSourceException(name + " set not found.");

			}

			return set2;

		} else if (selection instanceof NamedSetSelection) {

			NamedSetSelection set = (NamedSetSelection) selection;
			String name = set.getName();

			SetSelection underlyingSelection = set.getSet();

			return resolveSetSelection(underlyingSelection, connection, p, s, idToMember, where);

		} else if (selection instanceof DefaultQuerySelection) {

			// perform query

			DefaultQuerySelection selection2 = (DefaultQuerySelection) selection;
			List setSelections = selection2.getAxisSetSelections();
			TupleSelection filterSelection = selection2.getWhereSelection();
			List namedSetSelections = selection2.getWithSet();

			OlapCube cube = selection2.getCube();

			return buildCellSet(setSelections, filterSelection, namedSetSelections, null, cube, connection);

		} else if (selection instanceof DistinctSetSelection) {

			return distinctTuples(resolveSetSelection(((DistinctSetSelection) selection).getSet(), connection, p, s,
					idToMember, where));

		} else if (selection instanceof AddCalculatedMembersSetSelection) {

			// do nothing additional for this selection

			return resolveSetSelection(((AddCalculatedMembersSetSelection) selection).getSet(), connection, p, s,
					idToMember, where);

		} else if (selection instanceof IntersectSetSelection) {

			IntersectSetSelection intersectSet = (IntersectSetSelection) selection;

			boolean all = intersectSet.getAll();
			SetSelection setSelection1 = intersectSet.getSet1();
			SetSelection setSelection2 = intersectSet.getSet2();

			OlapSet set1, set2;

			// Without ALL both operands are made distinct first, so each common tuple appears
			// once; with ALL, repeats in the first set are kept.
			if (all) {

				set1 = resolveSetSelection(setSelection1, connection, p, s, idToMember, where);

			} else {

				setSelection1 = new DistinctSetSelection(setSelection1);

				set1 = resolveSetSelection(setSelection1, connection, p, s, idToMember, where);

			}

			if (all) {

				set2 = resolveSetSelection(setSelection2, connection, p, s, idToMember, where);

			} else {

				setSelection2 = new DistinctSetSelection(setSelection2);
				set2 = resolveSetSelection(setSelection2, connection, p, s, idToMember, where);

			}

			return intersectTuples(set1, set2);

		} else if (selection instanceof MembersSetSelection) {

			MembersSetSelection members = (MembersSetSelection) selection;
			OlapSet rs;

			// A level takes precedence over a hierarchy; MembersSetSelection and
			// AllMembersSetSelection resolve the same way.
			if (members.getLevel() != null) {

				rs = resolveLevelMembers(members.getLevel(), connection, p, s, idToMember, where);

			} else if (members.getHierarchy() != null) {

				rs = resolveHierarchyMembers(members.getHierarchy(), connection, p, s, idToMember, where);

			} else {

				throw new DataSourceException("members selection failed: both level and hierarchy cannot be null!");

			}

			return rs;

		} else if (selection instanceof AllMembersSetSelection) {

			AllMembersSetSelection members = (AllMembersSetSelection) selection;
			OlapSet rs;

			if (members.getLevel() != null) {

				rs = resolveLevelMembers(members.getLevel(), connection, p, s, idToMember, where);

			} else if (members.getHierarchy() != null) {

				rs = resolveHierarchyMembers(members.getHierarchy(), connection, p, s, idToMember, where);

			} else {

				throw new DataSourceException("allmembers selection failed: both level and hierarchy cannot be null!");

			}

			return rs;

		} else if (selection instanceof HierarchizeSetSelection) {

			SetSelection set = ((HierarchizeSetSelection) selection).getSet();
			return hierarchizeMembers(

					resolveSetSelection(set, connection, p, s, idToMember, where));

		} else if (selection instanceof DescendantsSetSelection) {

			return resolveDescendants((DescendantsSetSelection) selection, connection, p, s, idToMember, where);

		} else if (selection instanceof BottomCountSetSelection) {

			return resolveBottomCount((BottomCountSetSelection) selection, connection, p, s, idToMember, where);

		} else if (selection instanceof TopCountSetSelection) {

			return resolveTopCount((TopCountSetSelection) selection, connection, p, s, idToMember, where);

		} else if (selection instanceof SelfMemberSelection) {

			// A fixed member is still checked for being a current-member placeholder.
			OlapMember member = ((SelfMemberSelection) selection).getMember();
			return resolveCurrentMember(member, p);

		} else if (selection instanceof CurrentMemberSelection) {

			OlapHierarchy hierarchy = ((CurrentMemberSelection) selection).getHierarchy();
			OlapMember currentMember = CurrentMemberSelection.getCurrentMember(hierarchy);

			return resolveCurrentMember(currentMember, p);

		} else if (selection instanceof SelfSetSelection) {

			// The set is already built; only its current-member placeholders are resolved against
			// p.
			SelfSetSelection pp = (SelfSetSelection) selection;

			OlapSet psel = pp.getSet();

			List tuples = psel.getTuples();

			List resulting = new ArrayList();

			for (int i = 0; i < tuples.size(); i++) {

				OlapTuple tuple = (OlapTuple) tuples.get(i);

				tuple = resolveTupleMembers(tuple, p);
				resulting.add(tuple);

			}

			DefaultOlapSet set = new DefaultOlapSet();

			set.addTuples(resulting);

			return set;

		} else if (selection instanceof SingleSetSelection) {

			SingleSetSelection selection2 = (SingleSetSelection) selection;
			MemberSelection mselection = selection2.getMember();
			OlapMember member = resolveMemberSelection(mselection, connection, p, idToMember, where);
			// The operator bits are decoded in resolveRelatives.
			int what = selection2.getOperators();

			return resolveRelatives(what, member, connection, idToMember);

		} else if (selection instanceof CrossSetSelection) {

			CrossSetSelection selection2 = (CrossSetSelection) selection;
			List sets = selection2.getSets();

			List resolved = new ArrayList();
			for (int i = 0; i < sets.size(); i++) {

				OlapSet set2 = resolveSetSelection((SetSelection) sets.get(i), connection, p, s, idToMember, where);
				resolved.add(set2);

			}

			return crossJoinAll(resolved);

		} else if (selection instanceof UnionSetSelection) {

			UnionSetSelection selection2 = (UnionSetSelection) selection;

			List sets = selection2.getSets();
			boolean all = selection2.getAll();

			List resolved = new ArrayList();

			for (int i = 0; i < sets.size(); i++) {

				OlapSet set2 = resolveSetSelection((SetSelection) sets.get(i), connection, p, s, idToMember, where);
				resolved.add(set2);

			}

			return unionSets(resolved, all);

		} else if (selection instanceof ParentMemberSelection) {

			OlapMember member = resolveMemberSelection(((ParentMemberSelection) selection).getMember(), connection, p,
					idToMember, where);

			return (resolveParentMember(member, connection, idToMember));

		} else if (selection instanceof ExceptSetSelection) {

			ExceptSetSelection except = (ExceptSetSelection) selection;

			OlapSet one = resolveSetSelection(except.getSet1(), connection, p, s, idToMember, where);
			OlapSet two = resolveSetSelection(except.getSet2(), connection, p, s, idToMember, where);

			// The result is set1 minus set2.
			return excludeTuples(one, two);

		} else if (selection instanceof OrderSetSelection) {

			OrderSetSelection orderSet = (OrderSetSelection) selection;

			OlapSet set2 = resolveSetSelection(orderSet.getSet(), connection, p, s, idToMember, where);
			int type = orderSet.getMode();

			OlapMeasure measure = orderSet.getMeasure();
			return orderTuples(set2, type, orderSet.getString(), measure, where);

		} else if (selection instanceof VisualTotalsSetSelection) {

			// Merged members from visual totals are copied into idToMember, which is shared with
			// the rest of this resolution, so ancestor, parent, descendant and relative lookups
			// resolved afterwards return the merged forms.
			OlapSet set = resolveSetSelection(((VisualTotalsSetSelection) selection).getSet(), connection, p, s,
					idToMember, where);
			Map mp = new HashMap();

			OlapSet set2 = applyVisualTotals(set, mp);

			idToMember.putAll(mp);

			return set2;

		} else if (selection instanceof GenerateSetSelection) {

			GenerateSetSelection generate = (GenerateSetSelection) selection;
			SetSelection driver = generate.getSet1();
			SetSelection perTuple = generate.getSet2();
			boolean all = generate.getAll();

			return resolvePerTuple(

					resolveSetSelection(driver, connection, p, s, idToMember, where), perTuple, all, connection, p, s,
					idToMember, where);

		} else if (selection instanceof NonEmptyCrossJoinSetSelection) {

			NonEmptyCrossJoinSetSelection crossJoin = (NonEmptyCrossJoinSetSelection) selection;
			SetSelection set1 = crossJoin.getSet1();
			SetSelection set2 = crossJoin.getSet2();

			return resolveCrossJoin(set1, set2, connection, p, s, idToMember, where);

		} else if (selection instanceof AncestorMemberSelection) {

			AncestorMemberSelection ancestor = (AncestorMemberSelection) selection;

			OlapMember member = resolveMemberSelection(ancestor.getMember(), connection, p, idToMember, where);

			return resolveAncestorMember(ancestor.getLevelDistance(), ancestor.getLevel(),

					member, connection, p, s, idToMember, where);

		} else if (selection instanceof EmptySetSelection) {

			return new DefaultOlapSet();

		}

		throw new DataSourceException("do not know how to resolve " + selection.getClass());

	}

	/**
	 * Package-level entry with fresh idToMember and where maps; unlike resolve, merged members in
	 * the result are not unwrapped.
	 */
	OlapSet resolveSet(SetSelection set, TableConnection connection) throws DataSourceException {

		return (OlapSet) resolveSelection(set, connection, null, null, new HashMap(), new HashMap());

	}

	private OlapSet resolveSetSelection(SetSelection set, TableConnection connection, Map p, Map s, Map idToMember,
			Map where) throws DataSourceException {

		return (OlapSet) resolveSelection(set, connection, p, s, idToMember, where);

	}

	/**
	 * The expression is split on '[', ']' and '.', with the first token naming the dimension, the
	 * second the hierarchy and the last the member; tokens in between are not used. Rows are
	 * searched breadth first, so the shallowest row whose member name matches wins, and null means
	 * no match.
	 */
	private OlapMember findMemberByPath(String expr) throws DataSourceException {

		String parts[] = StringUtils.tokenize(expr, "[].");

		String dimname = parts[0];
		String hname = parts[1];
		String memberName = parts[parts.length - 1];

		TreeTableModel hierarchyModel = dataSource.findModel(dimname, hname);

		TreeTableRow row = (TreeTableRow) hierarchyModel.getRoot();

		Enumeration enumer = row.breadthFirstEnumeration();

		if (enumer != null) {

			while (enumer.hasMoreElements()) {

				TreeTableRow r = (TreeTableRow) enumer.nextElement();

				OlapMember tm = (OlapMember) r.getAggregateValue(2);

				if (tm == null) {

					continue;

				}

				if (tm.getName().equals(memberName)) {

					return tm;

				}

			}

		}

		return null;

	}

	/**
	 * Static access to resolveSetSelection through a given resolver instance, used by
	 * NamedSet.evaluate.
	 */
	static OlapSet resolveSetOn(OlapSelectionResolver resolver, SetSelection selection, TableConnection connection,
			Map p, Map s, Map idToMember, Map where) throws DataSourceException {

		return resolver.resolveSetSelection(selection, connection, p, s, idToMember, where);

	}

	/**
	 * Keeps named sets per connection, each connection with its own list in which names are
	 * unique.
	 */
	private static class NamedSetRegistry {

		Map setsByConnection = new HashMap();

		public List getSets(TableConnection connection) {

			return (List) setsByConnection.get(connection);

		}

		/**
		 * Re-evaluates the named set on every lookup with the caller's idToMember and where maps;
		 * null means the name is not defined on this connection.
		 */
		public OlapSet resolveNamed(TableConnection connection, OlapSelectionResolver resolver, String name,
				Map idToMember, Map where) throws DataSourceException {

			List list = (List) setsByConnection.get(connection);

			if (list != null) {

				for (int i = 0; i < list.size(); i++) {

					NamedSet nset = (NamedSet) list.get(i);

					if (nset.getName().equals(name)) {

						return nset.evaluate(connection, resolver, idToMember, where);

					}

				}

			}

			return null;

		}

		/**
		 * Creates the connection's list on first use; a duplicate name throws and leaves the list
		 * unchanged.
		 */
		public NamedSet defineSet(String name, SetSelection set, TableConnection connection)
				throws DataSourceException {

			List list = (List) setsByConnection.get(connection);

			if (list == null) {

				list = new ArrayList();
				setsByConnection.put(connection, list);

			}

			for (int i = 0; i < list.size(); i++) {

				NamedSet existing = (NamedSet) list.get(i);

				if (existing.getName().equals(name)) {

					throw new DataSourceException("set with name " + name + " already exists.");

				}

			}

			NamedSet nset = new NamedSet(name, set);
			list.add(nset);

			return nset;

		}

		/**
		 * Removal goes through List.remove, which matches by NamedSet.equals, that is, by name
		 * only.
		 */
		public void dropSet(String name, TableConnection connection) throws DataSourceException {

			List list = (List) setsByConnection.get(connection);

			boolean dropped = false;

			if (list != null) {

				dropped = list.remove(new NamedSet(name, null));

			}

			if (!dropped) {

				throw new DataSourceException("no set with name " + name + " exists.");

			}

		}

		public void clearSets(TableConnection connection) {

			setsByConnection.remove(connection);

		}

	}

	private static class NamedSet {

		String name;
		SetSelection selection;

		OlapSet cachedSet;

		NamedSet(String name, SetSelection set) {

			this.name = name;
			this.selection = set;

		}

		public String getName() {

			return name;

		}

		/**
		 * cachedSet is cleared before the check, so the selection is resolved again on each call,
		 * with no bindings and no WITH sets.
		 */
		public OlapSet evaluate(TableConnection connection, OlapSelectionResolver resolver, Map idToMember, Map where)
				throws DataSourceException {

			cachedSet = null;

			if (cachedSet == null) {

				cachedSet = resolveSetOn(resolver, selection, connection, null, null, idToMember, where);

			}

			return cachedSet;

		}

		public SetSelection getSelection() {

			return selection;

		}

		/**
		 * Equality is by name alone, which dropSet relies on to find a set from its name.
		 */
		public boolean equals(Object obj) {

			NamedSet set = (NamedSet) obj;

			return name.equals(set.name);

		}

	}

	/**
	 * Pairs a tuple's member list with the value it is sorted by in orderTuples.
	 */
	private static class MemberValuePair {

		protected List members;
		protected Object value;

		public MemberValuePair(List members, Object value) {

			this.members = members;
			this.value = value;

		}

		public List getMembers() {

			return members;

		}

		public Object getValue() {

			return value;

		}

		public String toString() {

			String vtext = members.toString();
			return vtext + ":" + value;

		}

	}

	/**
	 * Orders pairs by numeric value with null lowest and never returns 0: a tie, including two
	 * nulls, returns 1, so a TreeSet keeps both entries and places the later one after the
	 * earlier. Values must be Number instances or null.
	 */
	private static class SetValueComparator implements Comparator {

		public int compare(Object o1, Object o2) {

			MemberValuePair p1 = (MemberValuePair) o1;
			MemberValuePair p2 = (MemberValuePair) o2;

			Number n1 = (Number) p1.getValue();
			Number n2 = (Number) p2.getValue();

			if (n1 == n2) {

				return 1;

			} else if (n1 == null) {

				return -1;

			} else if (n2 == null) {

				return 1;

			}

			// Example: 2.5 against 3 gives d = -0.5 and so -1; 3 against 3 gives 0, which becomes
			// 1.
			double d = n1.doubleValue() - n2.doubleValue();

			int result = d == 0 ? 0 : (d < 0 ? -1 : 1);

			if (result == 0) {

				result = 1;

			}

			return result;

		}

	}

}

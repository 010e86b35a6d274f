/*
 * Translates a tree of OLAP selection objects into MDX text and runs it through an executor that
 * subclasses supply, then turns the first result axis back into sets, tuples or members.
 * selectionToMDX is one long instanceof dispatch that calls convertToMDX on nested selections, so
 * nesting in the object tree becomes nesting in the text. The execute methods wrap the fragment in
 * a "select ... from [cube]" statement and hand it to executeMDX. The cube is the connection's
 * cube or, when that is null, the schema's first cube. executeMDX surrounds the abstract
 * executeMDXImpl with trace logging when the data source asks for it.
 */
package com.obsator.pivot.olap.mdx;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.util.StringList;
import com.obsator.util.TraceLog;
import com.obsator.pivot.olap.axis.AxisSelection;
import com.obsator.pivot.olap.axis.DefaultAxisSelection;
import com.obsator.pivot.olap.data.AxisOlapSet;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.CustomSelection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.DefaultAxisOlapSet;
import com.obsator.pivot.olap.data.DefaultOlapSet;
import com.obsator.pivot.olap.data.DefaultOlapTuple;
import com.obsator.pivot.olap.data.OlapCellSet;
import com.obsator.pivot.olap.data.OlapSelection;
import com.obsator.pivot.olap.data.OlapSet;
import com.obsator.pivot.olap.data.OlapTuple;
import com.obsator.pivot.olap.data.TabularSet;
import com.obsator.pivot.olap.data.TupleCursor;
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
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.metadata.OlapObject;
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
import com.obsator.pivot.olap.set.SetSelectionList;
import com.obsator.pivot.olap.set.SingleSetSelection;
import com.obsator.pivot.olap.set.TopCountSetSelection;
import com.obsator.pivot.olap.set.TupleSetSelection;
import com.obsator.pivot.olap.set.UnionSetSelection;
import com.obsator.pivot.olap.set.VisualTotalsSetSelection;
import com.obsator.pivot.olap.set.WhereSetSelection;
import com.obsator.pivot.olap.string.NameStringSelection;
import com.obsator.pivot.olap.string.StringSelection;
import com.obsator.pivot.olap.tab.DrillThroughSelection;
import com.obsator.pivot.olap.tab.TabularSelection;
import com.obsator.pivot.olap.tuple.DefaultTupleSelection;
import com.obsator.pivot.olap.tuple.ItemTupleSelection;
import com.obsator.pivot.olap.tuple.SelfTupleSelection;
import com.obsator.pivot.olap.tuple.TupleSelection;
import com.obsator.pivot.olap.tuple.TupleSelectionList;
import com.obsator.pivot.olap.tuple.UnionTupleSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete subclasses have to implement executeMDXImpl; they inherit the text building and result
 * unpacking here and may override the non-final execute and convert methods.
 */
public abstract class MDXResolver {
	public MDXResolver() {
		// Creating any resolver calls EvaluationVersion.startEvaluation, so this side effect
		// happens before the first query is built.
		EvaluationVersion.startEvaluation();
	}

	/**
	 * selectionToMDX passes every nested selection back through this public method rather than
	 * calling itself, so a subclass that overrides it sees each fragment of the tree, not just the
	 * root.
	 */
	public String convertToMDX(OlapSelection selection, Connection connection, MDXDataSource mdxDataSource) throws DataSourceException {
		return selectionToMDX(selection, connection, mdxDataSource);
	}

	public AxisOlapSet executeAxis(AxisSelection axisSelection, Connection connection, MDXDataSource mdxDataSource) throws DataSourceException {
		// An axis fragment from DefaultAxisSelection already ends in " on N", which is why no " on
		// 0" is appended here, unlike executeSet and executeTuple.
		String mdx = convertToMDX(axisSelection, connection, mdxDataSource);
		OlapCube olapCube = resolveCube(connection);
		// With axis fragment "{[A]} on 1" and cube "Sales" this gives "select\r\n{[A]} on
		// 1\r\nfrom [Sales]".
		mdx = "select\r\n"+mdx+"\r\n"+"from ["+olapCube.getName()+"]";
		OlapCellSet olapCellSet = executeMDX(mdx, axisSelection, connection, mdxDataSource);
		DefaultOlapSet defaultOlapSet = new DefaultOlapSet();
		// A result with no axes gives an empty set rather than null.
		if (olapCellSet.getAxisSets().size() > 0) {
			AxisOlapSet axisOlapSet = olapCellSet.getAxisSets().getAxis(0);
			TupleCursor tupleCursor = axisOlapSet.getTupleCursor();
			while (tupleCursor.next()) {
				OlapTuple olapTuple = tupleCursor.getCurrentTuple();
				defaultOlapSet.addTuple(olapTuple);
			}
		}
		// The returned set is always labelled axis 0, whatever ordinal the selection asked for.
		return new DefaultAxisOlapSet(0, defaultOlapSet);
	}

	/**
	 * Custom selections are resolved by the selection object against the connection; no MDX is
	 * built or run here.
	 */
	public Object executeCustom(CustomSelection customSelection, Connection connection, MDXDataSource mdxDataSource) throws DataSourceException {
		return customSelection.resolveSelection(connection);
	}

	/**
	 * Logical selections only appear inside other fragments, such as a Filter condition; executing
	 * one directly throws unless a subclass overrides this.
	 */
	public Boolean executeLogical(LogicalSelection logicalSelection, Connection connection, MDXDataSource mdxDataSource)
			throws DataSourceException {
		throw new DataSourceException("not supported");
	}

	/**
	 * Final, so logging always brackets the subclass executor, and getLogging is read before and
	 * after the call.
	 */
	public final OlapCellSet executeMDX(String mdx, OlapSelection olapSelection, Connection connection,
			MDXDataSource mdxDataSource) throws DataSourceException {
		if (mdxDataSource.getLogging())
			TraceLog.begin(this, mdx);
		OlapCellSet olapCellSet = executeMDXImpl(mdx, olapSelection, connection, mdxDataSource);
		if (mdxDataSource.getLogging())
			TraceLog.end(this);
		return olapCellSet;
	}

	/**
	 * The executor receives the finished statement text together with the selection it came from,
	 * so it can shape the result by selection type.
	 */
	public abstract OlapCellSet executeMDXImpl(String paramString, OlapSelection paramOlapSelection,
			Connection paramConnection, MDXDataSource paramMDXDataSource) throws DataSourceException;

	/**
	 * Returns the first member of the first tuple on axis 0, or null when there are no axes, the
	 * axis is empty, or that tuple has no members.
	 */
	public OlapMember executeMember(MemberSelection memberSelection, Connection connection, MDXDataSource mdxDataSource)
			throws DataSourceException {
		String mdx = convertToMDX(memberSelection, connection, mdxDataSource);
		OlapCube olapCube = resolveCube(connection);
		// A member fragment such as "[Time].[2001]" becomes "select\r\n[Time].[2001] on 0\r\nfrom
		// [Sales]", so the member is put on the columns axis.
		mdx = "select\r\n"+mdx + " on 0\r\n" + "from [" + olapCube.getName() + "]";
		OlapCellSet olapCellSet = executeMDX(mdx, memberSelection, connection, mdxDataSource);
		OlapMember olapMember = null;
		if (olapCellSet.getAxisSets().size() > 0) {
			AxisOlapSet axisOlapSet = olapCellSet.getAxisSets().getAxis(0);
			TupleCursor tupleCursor = axisOlapSet.getTupleCursor();
			if (tupleCursor.next()) {
				OlapTuple olapTuple = tupleCursor.getCurrentTuple();
				if (olapTuple.getDimensionality() > 0) {
					olapMember = olapTuple.getMembers().getMember(0);
				}
			}
		}
		return olapMember;
	}

	/**
	 * A query fragment is already a complete select statement built by buildQueryMDX, so it is run
	 * as it is, with no extra wrapping.
	 */
	public OlapCellSet executeQuery(QuerySelection querySelection, Connection connection, MDXDataSource mdxDataSource)
			throws DataSourceException {
		String mdx = convertToMDX(querySelection, connection, mdxDataSource);
		return executeMDX(mdx, querySelection, connection, mdxDataSource);
	}

	/**
	 * Copies every tuple of axis 0 into a new set; no axes gives an empty set.
	 */
	public OlapSet executeSet(SetSelection setSelection, Connection connection, MDXDataSource mdxDataSource)
			throws DataSourceException {
		String mdx = convertToMDX(setSelection, connection, mdxDataSource);
		OlapCube olapCube = resolveCube(connection);
		// convertToMDX on a WhereSetSelection yields only its inner set, so the where clause below
		// is the only place its slicer enters the statement.
		mdx = "select\r\n"+mdx + " on 0\r\n" + "from [" + olapCube.getName() + "]";
		// A where set is resolved under its slicer, which only the query's where clause can carry.
		if (setSelection instanceof WhereSetSelection)
			mdx = mdx + "\r\nwhere " + convertToMDX(((WhereSetSelection) setSelection).getWhere(), connection, mdxDataSource);
		OlapCellSet olapCellSet = executeMDX(mdx, setSelection, connection, mdxDataSource);
		DefaultOlapSet defaultOlapSet = new DefaultOlapSet();
		if (olapCellSet.getAxisSets().size() > 0) {
			AxisOlapSet axisOlapSet = olapCellSet.getAxisSets().getAxis(0);
			TupleCursor tupleCursor = axisOlapSet.getTupleCursor();
			while (tupleCursor.next()) {
				OlapTuple olapTuple = tupleCursor.getCurrentTuple();
				defaultOlapSet.addTuple(olapTuple);
			}
		}
		return defaultOlapSet;
	}

	/**
	 * Throws unless a subclass overrides it; a string selection can still be used as a fragment,
	 * for example as an Order key.
	 */
	public String executeString(StringSelection nameStringSelection, Connection connection, MDXDataSource mdxDataSource)
			throws DataSourceException {
		throw new DataSourceException("not supported");
	}

	/**
	 * Throws unless a subclass overrides it; drill-through text can still be produced by
	 * convertToMDX.
	 */
	public TabularSet executeTabular(TabularSelection drillThroughSelection, Connection connection,
			MDXDataSource mdxDataSource) throws DataSourceException {
		throw new DataSourceException("not supported");
	}

	/**
	 * Returns the first tuple of axis 0, or null when the result has no axes or the axis is empty.
	 */
	public OlapTuple executeTuple(TupleSelection tupleSelection, Connection connection, MDXDataSource mdxDataSource)
			throws DataSourceException {
		String mdx = convertToMDX(tupleSelection, connection, mdxDataSource);
		OlapCube olapCube = resolveCube(connection);
		mdx = "select\r\n"+mdx + " on 0\r\n" + "from [" + olapCube.getName() + "]";
		OlapCellSet olapCellSet = executeMDX(mdx, tupleSelection, connection, mdxDataSource);
		OlapTuple olapTuple = null;
		if (olapCellSet.getAxisSets().size() > 0) {
			AxisOlapSet axisOlapSet = olapCellSet.getAxisSets().getAxis(0);
			TupleCursor tupleCursor = axisOlapSet.getTupleCursor();
			if (tupleCursor.next())
				olapTuple = tupleCursor.getCurrentTuple();
		}
		return olapTuple;
	}

	private OlapMeasure findMeasure(OlapTuple olapTuple) {
		List members = olapTuple.getMembers();
		for (int i = 0; i < members.size(); i++) {
			OlapMember olapMember = (OlapMember) members.get(i);
			if (olapMember.getLevel().getHierarchy().getDimension().isMeasureDimension())
				return (OlapMeasure) olapMember;
		}
		return null;
	}

	/**
	 * Falls back to the first cube in the schema when the connection has none; an empty cube list
	 * makes get(0) throw IndexOutOfBoundsException.
	 */
	private OlapCube resolveCube(Connection connection) {
		OlapCube olapCube = connection.getCube();
		if (olapCube == null)
			olapCube = (OlapCube) connection.getSchema().getCubes().get(0);
		return olapCube;
	}

	/**
	 * Members are the only objects whose name depends on state: a member identical to its
	 * hierarchy's current member is written as a CurrentMember reference. Hierarchies, levels and
	 * dimensions use their IDs, and any other object kind throws.
	 */
	private String toMDXName(OlapObject olapObject) throws DataSourceException {
		String mdxName;
		if (olapObject instanceof OlapMember) {
			OlapMember olapMember = (OlapMember) olapObject;
			// This is an identity check against the member CurrentMemberSelection holds for the
			// member's own hierarchy; an equal but distinct object keeps its ID.
			boolean isCurrentMember = (olapMember == CurrentMemberSelection.getCurrentMember(olapMember.getLevel()
					.getHierarchy()));
			OlapHierarchy olapHierarchy = olapMember.getLevel().getHierarchy();
			OlapDimension olapDimension = olapHierarchy.getDimension();
			// For dimension "Time" and hierarchy "Calendar" the current member is written
			// "[Time].[Calendar].CurrentMember".
			String currentMemberPrefix = "[" + olapDimension.getName() + "].[" + olapHierarchy.getName() + "].";
			if (isCurrentMember) {
				mdxName = currentMemberPrefix + "CurrentMember";
			} else {
				mdxName = olapMember.getID();
			}
		} else if (olapObject instanceof OlapHierarchy) {
			mdxName = ((OlapHierarchy) olapObject).getID();
		} else if (olapObject instanceof OlapLevel) {
			mdxName = ((OlapLevel) olapObject).getID();
		} else if (olapObject instanceof OlapDimension) {
			mdxName = ((OlapDimension) olapObject).getID();
		} else {
			throw new DataSourceException("Critical error while resolving olap object. Please contact support.");
		}
		return mdxName;
	}

	/**
	 * The cast means any QuerySelection that is not a DefaultQuerySelection fails with
	 * ClassCastException before any text is built.
	 */
	private String buildQueryMDX(QuerySelection querySelection, Connection connection, MDXDataSource mdxDataSource)
			throws DataSourceException {
		DefaultQuerySelection defaultOlapQuery = (DefaultQuerySelection) querySelection;
		List axisSets = defaultOlapQuery.getAxisSetSelections();
		TupleSelection slicerTuple = defaultOlapQuery.getWhereSelection();
		SetSelectionList withSetList = defaultOlapQuery.getWithSet();
		List slicerAxis = null;
		OlapCube cube = defaultOlapQuery.getCube();
		OlapCube olapCube = resolveCube(connection);
		// A query that carries with-sets is rejected instead of being translated without them.
		if (withSetList != null)
			throw new DataSourceException("with sets not yet supported");
		if (slicerAxis != null)
			throw new DataSourceException("properties not yet supported");
		String asString = "";
		// Each axis fragment carries its own " on N", so two axes give "select\r\nA on 0,B on
		// 1\r\nfrom [Sales]".
		for (int i = 0; i < axisSets.size(); i++) {
			AxisSelection axisSelection = (AxisSelection) axisSets.get(i);
			asString = asString + selectionToMDX(axisSelection, connection, mdxDataSource);
			if (i != axisSets.size() - 1)
				asString = asString + ",";
		}
		// The cube name comes from the query selection itself, not from the connection.
		String mdx = "select\r\n" + asString + "\r\nfrom ["+cube.getName()+"]";
		// The slicer tuple is optional; when present it is translated like any other tuple and
		// appended as the where clause.
		if (slicerTuple != null) {
			mdx = mdx + "\r\nwhere " + selectionToMDX(slicerTuple, connection, mdxDataSource);
		}
		return mdx;
	}

	private OlapSet resolveCurrentMembers(OlapSet olapSet) {
		List tuples = olapSet.getTuples();
		List newTuples = new ArrayList(tuples.size());
		boolean changed = false;
		for (int i = 0; i < tuples.size(); i++) {
			OlapTuple olapTuple = (OlapTuple) tuples.get(i);
			OlapTuple newTuple = resolveTupleCurrentMembers(olapTuple);
			newTuples.add(newTuple);
			if (olapTuple != newTuple)
				changed = true;
		}
		if (changed) {
			DefaultOlapSet defaultOlapSet = new DefaultOlapSet();
			defaultOlapSet.addTuples(newTuples);
			return defaultOlapSet;
		}
		return olapSet;
	}

	private OlapTuple resolveTupleCurrentMembers(OlapTuple olapTuple) {
		List members = olapTuple.getMembers();
		List newMembers = new ArrayList(members.size());
		boolean changed = false;
		for (int i = 0; i < members.size(); i++) {
			OlapMember olapMember = (OlapMember) members.get(i);
			OlapMember newMember = replaceCurrentMember(olapMember);
			newMembers.add(newMember);
			if (newMember != olapMember)
				changed = true;
		}
		if (changed)
			return new DefaultOlapTuple(newMembers);
		return olapTuple;
	}

	private OlapMember replaceCurrentMember(OlapMember olapMember) {
		boolean isCurrentMember = (olapMember == CurrentMemberSelection.getCurrentMember(olapMember.getLevel()
				.getHierarchy()));
		if (isCurrentMember)
			olapMember = olapMember.getLevel().getHierarchy().getDefaultMember();
		return olapMember;
	}

	/**
	 * Braces wrap the tuples, joined with commas, so a set of "[A]" and "([B],[C])" gives
	 * "{[A],([B],[C])}", and an empty set gives "{}".
	 */
	private String setToMDX(OlapSet olapSet) throws DataSourceException {
		List tuples = olapSet.getTuples();
		String asString = "{";
		for (int i = 0; i < tuples.size(); i++) {
			OlapTuple olapTuple = (OlapTuple) tuples.get(i);
			asString = asString + tupleToMDX(olapTuple);
			if (i != tuples.size() - 1)
				asString = asString + ",";
		}
		asString = asString + "}";
		return asString;
	}

	/**
	 * Members are joined with commas. A tuple of two or more members is wrapped in parentheses, so
	 * it comes out as "([A],[B])"; a single member stays bare, as "[A]".
	 */
	private String tupleToMDX(OlapTuple olapTuple) throws DataSourceException {
		List members = olapTuple.getMembers();
		// A tuple with no members yields the empty string.
		boolean useParans = members.size() > 1;
		String asString = useParans ? "(" : "";
		for (int i = 0; i < members.size(); i++) {
			OlapMember olapMember = (OlapMember) members.get(i);
			asString = asString + memberToMDX(olapMember);
			if (i != members.size() - 1)
				asString = asString + ",";
		}
		if (useParans)
			asString = asString + ")";
		return asString;
	}

	/**
	 * All member naming goes through toMDXName, so the CurrentMember substitution applies wherever
	 * a concrete member is written.
	 */
	private String memberToMDX(OlapMember olapMember) throws DataSourceException {
		return toMDXName(olapMember);
	}

	/**
	 * The first matching instanceof branch wins. If one selection class extends another,
	 * reordering the branches changes which fragment is produced. A type that matches no branch
	 * reaches the final throw.
	 */
	private String selectionToMDX(OlapSelection olapSelection, Connection connection, MDXDataSource mdxDataSource)
			throws DataSourceException {
		if (olapSelection instanceof CustomSelection) {
			// The custom selection is resolved against the connection while the text is being
			// built, and only an OlapSet result can be inlined, as a literal set.
			Object selection = ((CustomSelection) olapSelection).resolveSelection(connection);
			String resolvedSelection = "";
			if (selection instanceof OlapSet) {
				OlapSet olapSet = (OlapSet) selection;
				resolvedSelection += setToMDX(olapSet);
			} else
				throw new DataSourceException("custom selection cannot be handled.");
			return resolvedSelection;
		}

		// Hand-written MDX is returned exactly as given and nested into the surrounding text
		// without any checks.
		if (olapSelection instanceof MDXSelection) {
			MDXSelection selection = (MDXSelection) olapSelection;
			return selection.getMDX();
		}

		if (olapSelection instanceof AddCalculatedMembersSetSelection) {
			AddCalculatedMembersSetSelection selection = (AddCalculatedMembersSetSelection) olapSelection;
			SetSelection nestedSet = selection.getSet();
			// Wraps the nested set's text, for example
			// "AddCalculatedMembers([Time].[Year].Members)".
			String asString = "AddCalculatedMembers("
					+ convertToMDX(nestedSet, connection, mdxDataSource);
			asString = asString + ")";
			return asString;
		}

		if (olapSelection instanceof AllMembersSetSelection) {
			AllMembersSetSelection allMembersSetSelection = (AllMembersSetSelection) olapSelection;
			OlapHierarchy olapHierarchy = allMembersSetSelection.getHierarchy();
			OlapLevel olapLevel = allMembersSetSelection.getLevel();
			String mdx;
			// When both are set the level wins, so "<level>.AllMembers" is produced and the
			// hierarchy is ignored.
			if (olapLevel != null) {
				mdx = toMDXName(olapLevel) + ".AllMembers";
			} else if (olapHierarchy != null) {
				mdx = toMDXName(olapHierarchy) + ".AllMembers";
			} else
				throw new DataSourceException(
						"allmembers selection failed: both level and hierarchy cannot be null!");
			return mdx;
		}

		if (olapSelection instanceof DrillThroughSelection) {
			DrillThroughSelection drillthrough = (DrillThroughSelection) olapSelection;
			QuerySelection querySelection = drillthrough.getQuery();
			// Only a DefaultQuerySelection can be drilled through; its full select statement gets
			// the "DRILLTHROUGH " prefix.
			if (querySelection instanceof DefaultQuerySelection) {
				DefaultQuerySelection defaultQuerySelection = (DefaultQuerySelection) querySelection;
				String mdx = buildQueryMDX(defaultQuerySelection, connection, mdxDataSource);
				mdx = "DRILLTHROUGH " + mdx;
				return mdx;
			}
			// This is an unchecked exception, unlike the DataSourceException used elsewhere, so
			// callers catching only DataSourceException will not see it.
			throw new UnsupportedOperationException(
					"drill through with a query other than DefaultQuerySelection is not supported.");
		}

		if (olapSelection instanceof DropSetSelection) {
			DropSetSelection setSelection = (DropSetSelection) olapSelection;
			// The set name is written without brackets, unlike CREATE SET, which brackets it.
			return "DROP SET " + setSelection.getName();
		}

		if (olapSelection instanceof ExtractSetSelection) {
			ExtractSetSelection selection = (ExtractSetSelection) olapSelection;
			SetSelection set = selection.getSet();
			List hierarchies = selection.getHierarchies();
			String mdx = "Extract(";
			String str = convertToMDX(set, connection, mdxDataSource);
			mdx = mdx + str;
			OlapHierarchy hierarchy = null;
			// Each hierarchy becomes one more argument: a set S and hierarchies H1, H2 give
			// "Extract(S,H1,H2)", and an empty list gives "Extract(S)".
			for (int i = 0; i < hierarchies.size(); i++) {
				hierarchy = (OlapHierarchy) hierarchies.get(i);
				str = toMDXName(hierarchy);
				mdx = mdx + ("," + str);
			}
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof WhereSetSelection) {
			WhereSetSelection where = (WhereSetSelection) olapSelection;
			SetSelection inner = where.getSet();
			where.getWhere();
			// Only the inner set is produced here; executeSet adds the slicer as the query's where
			// clause.
			return convertToMDX(inner, connection, mdxDataSource);
		}

		if (olapSelection instanceof CurrentMemberSelection) {
			CurrentMemberSelection currentMemberSelection = (CurrentMemberSelection) olapSelection;
			OlapHierarchy olapHierarchy = currentMemberSelection.getHierarchy();
			// The hierarchy's current member is written through memberToMDX, which turns it into
			// the CurrentMember form when that member's own hierarchy is this one.
			return memberToMDX(CurrentMemberSelection.getCurrentMember(olapHierarchy));
		}

		if (olapSelection instanceof ParentMemberSelection) {
			ParentMemberSelection parentMemberSelection = (ParentMemberSelection) olapSelection;
			MemberSelection memberSelection = parentMemberSelection.getMember();
			String resolved = convertToMDX(memberSelection, connection, mdxDataSource);
			// The navigation is appended to the member text, giving "<member>.parent".
			return resolved + ".parent";
		}

		if (olapSelection instanceof NamedSetSelection) {
			NamedSetSelection namedSetSelection = (NamedSetSelection) olapSelection;
			String setname = namedSetSelection.getName();
			SetSelection set = namedSetSelection.getSet();
			// The body is the nested set's text enclosed in single quotes, in a "set [...].[name]
			// as '...'" definition.
			return "set [" + resolveCube(connection) + "].[" + setname + "] as '"
					+ convertToMDX(set, connection, mdxDataSource) + "'";
		}

		if (olapSelection instanceof StrToMemberSelection) {
			StrToMemberSelection strToMemberSelection = (StrToMemberSelection) olapSelection;
			String expression = strToMemberSelection.getExpression();
			// The expression is placed between double quotes as given, for the server to parse as
			// a member name.
			String mdx = "StrToMember(\"" + expression + "\")";
			return mdx;
		}

		if (olapSelection instanceof DistinctSetSelection) {
			DistinctSetSelection selection = (DistinctSetSelection) olapSelection;
			SetSelection set = selection.getSet();
			// Produces "Distinct(<set>)".
			String mdx = "Distinct(" + convertToMDX(set, connection, mdxDataSource);
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof UnionSetSelection) {
			UnionSetSelection union = (UnionSetSelection) olapSelection;
			List sets = union.getSets();
			boolean all = union.getAll();
			String mdx = "Union(";
			for (int i = 0; i < sets.size(); i++) {
				SetSelection set = (SetSelection) sets.get(i);
				mdx = mdx + convertToMDX(set, connection, mdxDataSource);
				if (i != sets.size() - 1)
					mdx = mdx + ",";
			}
			// The optional flag goes after the last set, for example "Union({[A]},{[B]}, ALL)";
			// with it off, duplicates follow the server's default for Union.
			if (all)
				mdx = mdx + ", ALL";
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof MembersSetSelection) {
			MembersSetSelection membersSetSelection = (MembersSetSelection) olapSelection;
			OlapHierarchy olapHierarchy = membersSetSelection.getHierarchy();
			OlapLevel olapLevel = membersSetSelection.getLevel();
			String mdx;
			// As with AllMembers, the level wins over the hierarchy, and both being null throws.
			if (olapLevel != null) {
				mdx = toMDXName(olapLevel) + ".Members";
			} else if (olapHierarchy != null) {
				mdx = toMDXName(olapHierarchy) + ".Members";
			} else
				throw new DataSourceException(
						"members selection failed: both level and hierarchy cannot be null!");
			return mdx;
		}

		if (olapSelection instanceof DefaultTupleSelection) {
			DefaultTupleSelection tupleSelection = (DefaultTupleSelection) olapSelection;
			List members = tupleSelection.getMembers();
			String mdx = "";
			// Members are joined with commas and parenthesised only when there are two or more, so
			// "[A]" stays bare, "[A],[B]" becomes "([A],[B])", and no members yields "".
			for (int i = 0; i < members.size(); i++) {
				MemberSelection memberSelection = (MemberSelection) members.get(i);
				mdx = mdx + convertToMDX(memberSelection, connection, mdxDataSource);
				if (i != members.size() - 1)
					mdx = mdx + ",";
			}
			return members.size() > 1 ? "(" + mdx + ")" : mdx;
		}

		if (olapSelection instanceof TupleSetSelection) {
			TupleSetSelection tupleSetSelection = (TupleSetSelection) olapSelection;
			TupleSelection tupleSelection = tupleSetSelection.getTuple();
			String resolved = convertToMDX(tupleSelection, connection, mdxDataSource);
			// Braces turn the tuple into a one-tuple set, for example "([A],[B])" becomes
			// "{([A],[B])}".
			String mdx = "{" + resolved + "}";
			return mdx;
		}

		if (olapSelection instanceof UnionTupleSelection) {
			UnionTupleSelection unionTupleSelection = (UnionTupleSelection) olapSelection;
			TupleSelectionList tuples = unionTupleSelection.getTuples();
			String mdx = "(";
			// Flattens several tuples into one. One outer parenthesis pair is stripped from each
			// part and the parts are rewrapped, so "([A],[B])" and "[C]" give "([A],[B],[C])". A
			// single bare tuple "[C]" still becomes "([C])".
			for (int i = 0; i < tuples.size(); i++) {
				TupleSelection tupleSelection = tuples.getTuple(i);
				String resolved = convertToMDX(tupleSelection, connection, mdxDataSource);
				if (resolved.startsWith("(")) {
					resolved = resolved.substring(1);
					if (resolved.endsWith(")"))
						resolved = resolved.substring(0, resolved.length() - 1);
				}
				mdx = mdx + resolved;
				if (i != tuples.size() - 1)
					mdx = mdx + ",";
			}
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof ItemMemberSelection) {
			ItemMemberSelection memberSelection = (ItemMemberSelection) olapSelection;
			int index = memberSelection.getIndex();
			TupleSelection tupleSelection = memberSelection.getTuple();
			String resolved = convertToMDX(tupleSelection, connection, mdxDataSource);
			// The index is written as a decimal literal, giving "<tuple>.Item(2)" for index 2.
			String mdx = resolved + ".Item(" + index + ")";
			return mdx;
		}

		if (olapSelection instanceof ItemTupleSelection) {
			ItemTupleSelection itemTupleSelection = (ItemTupleSelection) olapSelection;
			SetSelection setSelection = itemTupleSelection.getSet();
			int index = itemTupleSelection.getIndex();
			String resolved = convertToMDX(setSelection, connection, mdxDataSource);
			// Same shape as the member form, but applied to a set, so it selects a tuple:
			// "<set>.Item(index)".
			return resolved + ".Item(" + index + ")";
		}

		if (olapSelection instanceof IntersectSetSelection) {
			IntersectSetSelection intersect = (IntersectSetSelection) olapSelection;
			boolean all = intersect.getAll();
			SetSelection set1 = intersect.getSet1();
			SetSelection set2 = intersect.getSet2();
			String mdx = "Intersect(" + convertToMDX(set1, connection, mdxDataSource);
			mdx = mdx + "," + convertToMDX(set2, connection, mdxDataSource);
			// Produces "Intersect(S1,S2)", or "Intersect(S1,S2, ALL)" when the flag is set.
			if (all)
				mdx = mdx + ", ALL";
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof ExceptSetSelection) {
			ExceptSetSelection except = (ExceptSetSelection) olapSelection;
			SetSelection set1 = except.getSet1();
			SetSelection set2 = except.getSet2();
			// Argument order matters: members of the second set are removed from the first.
			String mdx = "Except(" + convertToMDX(set1, connection, mdxDataSource);
			mdx = mdx + "," + convertToMDX(set2, connection, mdxDataSource);
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof DescendantsSetSelection) {
			DescendantsSetSelection descendantsSetSelection = (DescendantsSetSelection) olapSelection;
			int flag = descendantsSetSelection.getFlag();
			OlapLevel olapLevel = descendantsSetSelection.getLevel();
			int levelDistance = descendantsSetSelection.getLevelDistance();
			SetSelection setSelection = descendantsSetSelection.getSet();
			String mdx = "Descendants(" + convertToMDX(setSelection, connection, mdxDataSource);
			// A null level means the numeric distance is used instead, so "Descendants(S,2,SELF)"
			// and "Descendants(S,<level>,SELF)" are the two shapes.
			if (olapLevel == null)
				mdx = mdx + "," + levelDistance;
			else {
				mdx = mdx + "," + toMDXName(olapLevel);
			}
			String flagSelection = null;
			// The flag must be one of the eight constants; any other value throws rather than
			// omitting the third argument.
			switch (flag) {
			case DescendantsSetSelection.SELF:
				flagSelection = "SELF";
				break;
			case DescendantsSetSelection.AFTER:
				flagSelection = "AFTER";
				break;
			case DescendantsSetSelection.BEFORE:
				flagSelection = "BEFORE";
				break;
			case DescendantsSetSelection.BEFORE_AND_AFTER:
				flagSelection = "BEFORE_AND_AFTER";
				break;
			case DescendantsSetSelection.SELF_AND_AFTER:
				flagSelection = "SELF_AND_AFTER";
				break;
			case DescendantsSetSelection.SELF_AND_BEFORE:
				flagSelection = "SELF_AND_BEFORE";
				break;
			case DescendantsSetSelection.SELF_BEFORE_AFTER:
				flagSelection = "SELF_BEFORE_AFTER";
				break;
			case DescendantsSetSelection.LEAVES:
				flagSelection = "LEAVES";
				break;
			default:
				throw new DataSourceException(
						"unknown desc flag in descendants function.");
			}
			mdx = mdx + "," + flagSelection;
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof VisualTotalsSetSelection) {
			VisualTotalsSetSelection visualTotalsSetSelection = (VisualTotalsSetSelection) olapSelection;
			SetSelection setSelection = visualTotalsSetSelection.getSet();
			// Produces "VisualTotals(<set>)".
			String mdx = "VisualTotals(" + convertToMDX(setSelection, connection, mdxDataSource);
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof IsAncestorSelection) {
			IsAncestorSelection isAncestorSelection = (IsAncestorSelection) olapSelection;
			MemberSelection member1 = isAncestorSelection.getMember1();
			MemberSelection member2 = isAncestorSelection.getMember2();

			String s1 = convertToMDX(member1, connection, mdxDataSource);
			String s2 = convertToMDX(member2, connection, mdxDataSource);

			String mdx;
			// Root members short-circuit to a literal: a first member ending in "[root]" always
			// gives "true", even when the second is also root. Only a root second member gives
			// "false".
			if (s1.endsWith("[root]"))
				mdx = "true";
			else if (s2.endsWith("[root]")) {
				mdx = "false";
			} else {
				mdx = "IsAncestor(" + s1;
				mdx = mdx + "," + s2;
				mdx = mdx + ")";
			}
			return mdx;
		}

		if (olapSelection instanceof IsMemberSelection) {
			IsMemberSelection isMemberSelection = (IsMemberSelection) olapSelection;
			MemberSelection member1 = isMemberSelection.getMember1();
			MemberSelection member2 = isMemberSelection.getMember2();

			String s1 = convertToMDX(member1, connection, mdxDataSource);
			String s2 = convertToMDX(member2, connection, mdxDataSource);

			// Produces an infix identity test, for example "[A] is [B]", meant for use inside a
			// Filter condition.
			return s1 + " is " + s2;
		}

		if (olapSelection instanceof NamedRefSetSelection) {
			NamedRefSetSelection namedRefSet = (NamedRefSetSelection) olapSelection;
			String name = namedRefSet.getName();
			// Refers to a previously defined set by its bracketed name, for example
			// "[TopProducts]".
			String mdx = "[" + name + "]";
			return mdx;
		}

		if (olapSelection instanceof FilterSetSelection) {
			FilterSetSelection filterSetSelection = (FilterSetSelection) olapSelection;
			LogicalSelection filter = filterSetSelection.getLogical();
			SetSelection set = filterSetSelection.getSet();
			String mdx = "Filter(" + convertToMDX(set, connection, mdxDataSource);
			// The condition is the fragment of the logical selection, so "Filter(S,[A] is [B])" is
			// a typical result.
			mdx = mdx + "," + convertToMDX(filter, connection, mdxDataSource);
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof TopCountSetSelection) {
			TopCountSetSelection topCountSetSelection = (TopCountSetSelection) olapSelection;
			int count = topCountSetSelection.getCount();
			SetSelection set = topCountSetSelection.getSet();
			OlapMeasure measure = topCountSetSelection.getMeasure();
			// The measure argument is optional: "TopCount(S,10)" without a measure,
			// "TopCount(S,10,M)" with one.
			String mdx = "TopCount(" + convertToMDX(set, connection, mdxDataSource);
			mdx = mdx + "," + count;
			if (measure != null) {
				mdx = mdx + "," + memberToMDX(measure);
			}
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof BottomCountSetSelection) {
			BottomCountSetSelection bottomCountSetSelection = (BottomCountSetSelection) olapSelection;
			int count = bottomCountSetSelection.getCount();
			SetSelection set = bottomCountSetSelection.getSet();
			OlapMeasure measure = bottomCountSetSelection.getMeasure();
			// Same shape as TopCount: "BottomCount(S,5,M)", with the measure optional.
			String mdx = "BottomCount(" + convertToMDX(set, connection, mdxDataSource);
			mdx = mdx + "," + count;
			if (measure != null) {
				mdx = mdx + "," + memberToMDX(measure);
			}
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof HierarchizeSetSelection) {
			HierarchizeSetSelection hierarchize = (HierarchizeSetSelection) olapSelection;
			SetSelection set = hierarchize.getSet();
			// Produces "Hierarchize(<set>)".
			String mdx = "Hierarchize(" + convertToMDX(set, connection, mdxDataSource);
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof GenerateSetSelection) {
			GenerateSetSelection generateSetSelection = (GenerateSetSelection) olapSelection;
			SetSelection set1 = generateSetSelection.getSet1();
			SetSelection set2 = generateSetSelection.getSet2();
			boolean all = generateSetSelection.getAll();
			String mdx = "Generate(" + convertToMDX(set1, connection, mdxDataSource);
			mdx = mdx + "," + convertToMDX(set2, connection, mdxDataSource);
			// The second set is evaluated for each tuple of the first; the flag appends ", all",
			// for example "Generate(S1,S2, all)".
			if (all)
				mdx = mdx + ", all";
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof CreateSetSelection) {
			CreateSetSelection createSetSelection = (CreateSetSelection) olapSelection;
			// The set body is the nested set's text inside single quotes after a bracketed name,
			// for example "CREATE SET [Top] AS '{[A]}'".
			return "CREATE SET [" + createSetSelection.getName() + "] AS '"
					+ convertToMDX(createSetSelection.getSet(), connection, mdxDataSource) + "'";
		}

		if (olapSelection instanceof SelfTupleSelection) {
			SelfTupleSelection tupleSelection = (SelfTupleSelection) olapSelection;
			// A concrete tuple is written directly, with tupleToMDX's parenthesis rule.
			return tupleToMDX(tupleSelection.getTuple());
		}

		if (olapSelection instanceof NameStringSelection) {
			NameStringSelection nameStringSelection = (NameStringSelection) olapSelection;
			String inResolved = convertToMDX(nameStringSelection.getMember(), connection,
					mdxDataSource);
			// Produces "<member>.name", used for example as an Order key.
			inResolved = inResolved + ".name";
			return inResolved;
		}

		if (olapSelection instanceof OrderSetSelection) {
			OrderSetSelection order = (OrderSetSelection) olapSelection;
			String mdx = "Order(";
			int sortOrder = order.getMode();
			SetSelection setSelection = order.getSet();
			OlapMeasure measure = order.getMeasure();
			StringSelection nameStringSelection = order.getString();
			mdx = mdx + convertToMDX(setSelection, connection, mdxDataSource);
			// The measure is preferred; the string key is used only when no measure is set, and
			// one of the two must be present.
			if (measure != null) {
				mdx = mdx + "," + memberToMDX(measure);
			} else if (nameStringSelection != null) {
				mdx = mdx + "," + convertToMDX(nameStringSelection, connection, mdxDataSource);
			} else
				throw new DataSourceException("order must have measure or string selection.");
			// Any mode other than the four constants throws, so a set S with measure M and mode
			// BDESC gives "Order(S,M, BDESC)".
			if (sortOrder == OrderSetSelection.ASC)
				mdx = mdx + ", ASC";
			else if (sortOrder == OrderSetSelection.DESC)
				mdx = mdx + ", DESC";
			else if (sortOrder == OrderSetSelection.BASC) {
				mdx = mdx + ", BASC";
			} else if (sortOrder == OrderSetSelection.BDESC) {
				mdx = mdx + ", BDESC";
			} else {
				throw new DataSourceException("order only accepts ASC or DESC.");
			}
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof SelfMemberSelection) {
			SelfMemberSelection memberSelection = (SelfMemberSelection) olapSelection;
			// A concrete member is written by name, including the CurrentMember substitution.
			return memberToMDX(memberSelection.getMember());
		}

		if (olapSelection instanceof SelfSetSelection) {
			SelfSetSelection setSelection = (SelfSetSelection) olapSelection;
			// A concrete set is written as a literal brace list through setToMDX.
			return setToMDX(setSelection.getSet());
		}

		if (olapSelection instanceof CrossSetSelection) {
			CrossSetSelection crossJoin = (CrossSetSelection) olapSelection;
			List sets = crossJoin.getSets();
			boolean useBinaryCrossJoins = true;

			// Nest the remaining sets into a right-hand crossjoin so that Crossjoin gets two arguments
			if ((useBinaryCrossJoins) && (sets.size() > 2)) {
				SetSelection ss = null;
				// The list is copied so that removing the first set does not change the list that
				// getSets returned.
				sets = new ArrayList(sets);
				ss = (SetSelection) sets.remove(0);
				crossJoin = new CrossSetSelection(ss, new CrossSetSelection(sets));
				sets = crossJoin.getSets();
			}

			String mdx = "Crossjoin(";
			// One or two sets go straight into a single call; a single set gives "Crossjoin(A)".
			for (int i = 0; i < sets.size(); i++) {
				SetSelection ss = (SetSelection) sets.get(i);
				String str = convertToMDX(ss, connection, mdxDataSource);

				mdx = mdx + str;
				if (i != sets.size() - 1)
					mdx = mdx + ",";
			}
			mdx = mdx + ")";
			return mdx;
		}

		if (olapSelection instanceof NonEmptyCrossJoinSetSelection) {
			NonEmptyCrossJoinSetSelection nonEmptyCrossJoin = (NonEmptyCrossJoinSetSelection) olapSelection;
			SetSelection set1 = nonEmptyCrossJoin.getSet1();
			SetSelection set2 = nonEmptyCrossJoin.getSet2();
			String mdx1 = convertToMDX(set1, connection, mdxDataSource);
			String mdx2 = convertToMDX(set2, connection, mdxDataSource);
			// Produces "NonEmptyCrossJoin(S1,S2)".
			return "NonEmptyCrossJoin(" + mdx1 + "," + mdx2 + ")";
		}

		if (olapSelection instanceof NonEmptySetSelection) {
			NonEmptySetSelection nonEmpty = (NonEmptySetSelection) olapSelection;
			SetSelection set1 = nonEmpty.getSet1();
			SetSelection set2 = nonEmpty.getSet2();

			String mdx1 = convertToMDX(set1, connection, mdxDataSource);
			String mdx2 = convertToMDX(set2, connection, mdxDataSource);
			boolean useExists = false;
			String newStr;
			if (useExists) {
				newStr = "Exists(" + mdx1 + "," + mdx2 + ")";
			} else {
				newStr = "nonempty(" + mdx1;
				// The second argument is left out when its fragment is null, giving
				// "nonempty(S1)".
				if (mdx2 != null) {
					newStr = newStr + "," + mdx2;
				}
				newStr = newStr + ")";
			}
			return newStr;
		}

		if (olapSelection instanceof SingleSetSelection) {
			SingleSetSelection singleSetSelection = (SingleSetSelection) olapSelection;
			MemberSelection member = singleSetSelection.getMember();
			int ops = singleSetSelection.getOperators();

			if ((false) && ((member instanceof SelfMemberSelection))) {
				return null;
			}

			// Each bit picks one navigation: 0x1 self, 0x2 children, 0x4 siblings, 0x8 parent,
			// 0x10 descendants, 0x20 ascendants, 0x40 leaves. Other bits are ignored.
			boolean useAscendants = (ops & 0x20) == 32;
			boolean useChildren = (ops & 0x2) == 2;
			boolean useDescendants = (ops & 0x10) == 16;
			boolean useParent = (ops & 0x8) == 8;
			boolean useSelfMember = (ops & 0x1) == 1;
			boolean useSiblings = (ops & 0x4) == 4;
			boolean useLeaves = (ops & 0x40) == 64;

			String searchBy = convertToMDX(member, connection, mdxDataSource);

			// Navigation from the root member is refused before any part is built.
			if (searchBy.endsWith("[root]")) {
				throw new DataSourceException("SingleSetSelection not allowed with root member");
			}

			StringList list = new StringList();

			// Parts are always added in this fixed order, whatever the bit order: ascendants,
			// children, descendants, parent, self, siblings, leaves.
			if (useAscendants) {
				String str = "Ascendants(" + searchBy + ")";
				list.add(str);
			}

			if (useChildren) {
				String str = searchBy + ".children";
				list.add(str);
			}
			if (useDescendants) {
				String str = "Descendants(" + searchBy + ", , AFTER)";
				list.add(str);
			}
			if (useParent) {
				String str = searchBy + ".parent";
				list.add(str);
			}
			if (useSelfMember) {
				String str = searchBy;
				list.add(str);
			}
			if (useSiblings) {
				String str = searchBy + ".siblings";
				list.add(str);
			}
			if (useLeaves) {
				String str = "Descendants(" + searchBy + ", , LEAVES)";
				list.add(str);
			}

			// Reached when no known bit is set, for example when the operators value is 0 or only
			// 0x80.
			if (list.size() == 0) {
				throw new DataSourceException(
						"SingleSetSelection does not contain a known operand.");
			}

			String unionMDX;
			// One part becomes a braced set, "{[M].children}". Several parts go into one Union, so
			// 0x3 gives "Union([M].children,[M])".
			if (list.size() == 1) {
				String innerValue = list.get(0);
				unionMDX = "{" + innerValue + "}";
			} else {
				unionMDX = "Union(";
				for (int i = 0; i < list.size(); i++) {
					unionMDX = unionMDX + list.get(i);
					if (i != list.size() - 1)
						unionMDX = unionMDX + ",";
				}
				unionMDX = unionMDX + ")";
			}
			return unionMDX;
		}

		if (olapSelection instanceof DefaultQuerySelection) {
			DefaultQuerySelection defaultQuerySelection = (DefaultQuerySelection) olapSelection;
			// The query selection becomes a full select statement, which executeQuery runs
			// unchanged.
			return buildQueryMDX(defaultQuerySelection, connection, mdxDataSource);
		}

		if (olapSelection instanceof DefaultAxisSelection) {
			DefaultAxisSelection axisSelection = (DefaultAxisSelection) olapSelection;
			List memberProperties = null;
			int axisOrdinal = axisSelection.getAxisOrdinal();

			String axis = convertToMDX(axisSelection.getSet(), connection, mdxDataSource);

			// The axis ordinal is written in decimal, giving for example "{[A],[B]} on 1".
			String str = axis + " on " + String.valueOf(axisOrdinal);

			return str;
		}

		if (olapSelection instanceof EmptySetSelection) {
			// The empty set selection always becomes the literal "{}".
			String emptySet2 = "{}";
			return emptySet2;
		}

		if (olapSelection instanceof AncestorMemberSelection) {
			AncestorMemberSelection memberSelection = (AncestorMemberSelection) olapSelection;
			MemberSelection member = memberSelection.getMember();
			OlapLevel level = memberSelection.getLevel();
			int levelDistance = memberSelection.getLevelDistance();
			String mdx = "Ancestor(" + convertToMDX(member, connection, mdxDataSource);
			// As with Descendants, the level is used when present, otherwise the numeric distance:
			// "Ancestor(M,<level>)" or "Ancestor(M,1)".
			if (level == null)
				mdx = mdx + "," + levelDistance;
			else {
				mdx = mdx + "," + toMDXName(level);
			}
			mdx = mdx + ")";
			return mdx;
		}

		// Any selection type without a branch above ends here, with its class in the message.
		throw new DataSourceException("do not how to resolve "
				+ olapSelection.getClass());
	}
}

package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.DefaultOlapSet;
import com.obsator.pivot.olap.data.OlapTuple;
import com.obsator.pivot.olap.logical.IsAncestorSelection;
import com.obsator.pivot.olap.logical.IsMemberSelection;
import com.obsator.pivot.olap.member.AncestorMemberSelection;
import com.obsator.pivot.olap.member.CurrentMemberSelection;
import com.obsator.pivot.olap.member.ParentMemberSelection;
import com.obsator.pivot.olap.member.SelfMemberSelection;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.set.AbstractSetSelection;
import com.obsator.pivot.olap.set.AllMembersSetSelection;
import com.obsator.pivot.olap.set.BottomCountSetSelection;
import com.obsator.pivot.olap.set.CreateSetSelection;
import com.obsator.pivot.olap.set.CrossSetSelection;
import com.obsator.pivot.olap.set.DescendantsSetSelection;
import com.obsator.pivot.olap.set.EmptySetSelection;
import com.obsator.pivot.olap.set.ExceptSetSelection;
import com.obsator.pivot.olap.set.ExtractSetSelection;
import com.obsator.pivot.olap.set.FilterSetSelection;
import com.obsator.pivot.olap.set.GenerateSetSelection;
import com.obsator.pivot.olap.set.HierarchizeSetSelection;
import com.obsator.pivot.olap.set.IntersectSetSelection;
import com.obsator.pivot.olap.set.NamedRefSetSelection;
import com.obsator.pivot.olap.set.OrderSetSelection;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.pivot.olap.set.SingleSetSelection;
import com.obsator.pivot.olap.set.TopCountSetSelection;
import com.obsator.pivot.olap.set.TupleSetSelection;
import com.obsator.pivot.olap.set.UnionSetSelection;
import com.obsator.pivot.olap.set.VisualTotalsSetSelection;
import com.obsator.pivot.olap.string.NameStringSelection;
import com.obsator.pivot.olap.tuple.TupleSelection;
import com.obsator.pivot.olap.tuple.UnionTupleSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the OLAP set selections for the levels of a hierarchy, applying
 * the member filter, the sorts and the top-bottom counts set per level.
 */
class OlapSelectionManager implements OlapSetSelectionResolver {
	
	// sorts by level
	private Map sortsByLevel;
	
	// top-bottom counts by level
	private Map topBottomByLevel;
	private OlapFilter filter;
	
	private LevelMemberCache memberCache;
	
	/**
	 * Level ID to that level's selection. A level whose selection came out null is stored as
	 * NULL_SELECTION so it is not rebuilt. Filter and top-bottom changes clear it. Sort changes
	 * leave it alone, because sorts are applied after a selection is read from here.
	 */
	private Map selectionCache;
	private DefaultOlapProvider provider;
	/**
	 * Maps a NamedSelectionKey to the name of a set already created on the connection. clearCache
	 * and setFilter leave it intact, so an equal selection built later reuses that set name.
	 */
	private Map namedRefs;
	
	/**
	 * Shared by every manager, so set names stay distinct across instances.
	 */
	private static int nameCounter = 0;
	
	// a non-null, empty selection
	static private SetSelection EMPTY_SELECTION = EmptySetSelection.instance();
	// null selection; used for caching null selections
	static private SetSelection NULL_SELECTION = new AbstractSetSelection(){};

	/**
	 * Creates a selection manager for the specified provider.
	 * @param provider
	 */
	public OlapSelectionManager(DefaultOlapProvider provider) {
		EvaluationVersion.startEvaluation();
		this.sortsByLevel = new HashMap();
		this.topBottomByLevel = new HashMap();
		this.memberCache = new LevelMemberCache();
		this.selectionCache = new HashMap();
		this.namedRefs = new HashMap();
		this.provider = provider;
	}
	
	/**
	 * Gets an OLAP selection set for the specified level.
	 * @param level
	 * @return
	 */
	private SetSelection getLevelSelection(OlapLevel level, boolean applyVisualTotals) {
	    // A level with a visual-totals request recurses into the next level down first, so the
	    // bottom level is always resolved before the levels above it.
	    List levels = level.getHierarchy().getLevels();
	    int levelCount = levels.size();
	    int levelOrdinal = levels.indexOf(level);
	    OlapTopBottom topBottom = getTopBottom(level);
	    if (topBottom != null) {
	        // A top-bottom entry with mode NO_TOP_BOTTOM is treated as no count at all.
	        if (topBottom.getMode() == OlapTopBottom.NO_TOP_BOTTOM)
	            topBottom = null;
	    }
	    
	    SetSelection augmented = null;
	    if (applyVisualTotals) {
		    // if not the bottom-most level, then need to add its
		    // child members (children to the members at this level)
		    if (levelOrdinal != levelCount - 1) {
				OlapLevel nextLevel = (OlapLevel)levels.get(levelOrdinal + 1);
				// With visual totals, a level that is not the bottom one is built over the next
				// level's cached selection. The bottom level leaves this null.
				augmented = getCachedLevelSelection(nextLevel, applyVisualTotals);
				
			}
	    }
	    
	    SetSelection levelSelection;
	    if (augmented == null) {
	        if (topBottom == null) {
				// Null when the filter excluded nothing at this level. The caller then falls back
				// to the model's own children.
				levelSelection = memberCache.buildSelection(level);
	        } else {
	            OlapMeasure sortMeasure;
	            
	            // On the top level the count is taken once over the whole level. Without a filter
	            // the whole level is used.
	            if (levelOrdinal == 0) {
	    			SetSelection selection;
	        		selection = memberCache.buildSelection(level);
	        		if (selection == null) {
	        			selection = new AllMembersSetSelection(level);
	        		}
	                sortMeasure = topBottom.getMeasure();
	                // Mode TOP is a top count; any other mode but NO_TOP_BOTTOM is a bottom count.
	                if (topBottom.getMode() == OlapTopBottom.TOP)
	                    selection = new TopCountSetSelection(
	                            selection, 
	                            topBottom.getCount(), 
	                            sortMeasure);
	                else
	                    selection = new BottomCountSetSelection(
	                            selection, 
	                            topBottom.getCount(), 
	                            sortMeasure);
	                
	                levelSelection = selection;
	            } else {                
	                // get members of this level for the current parent
	                // then apply top-bottom count
	                OlapMember currentParent;
	                AbstractSetSelection selection;
					// Below the top level the count is taken per parent: the current member's
					// children, filtered, then counted. Generating that over every member of the
					// parent level gives up to count members under each parent, e.g. count 3 over
					// 4 parents yields at most 12.
					currentParent = CurrentMemberSelection.getCurrentMember(level.getHierarchy());
					selection = new SingleSetSelection(currentParent, 2);
	                SetSelection levelSet;
	                levelSet = memberCache.buildSelection(level);
	                if (levelSet != null) {
	                    // Intersected only when the filter excluded members of this level.
	                    selection = new IntersectSetSelection(levelSet, selection);
	                }
	                    
	                sortMeasure = topBottom.getMeasure();
	                // apply top-bottom count
	                if (topBottom.getMode() == OlapTopBottom.TOP)
	                    selection = new TopCountSetSelection(
	                            selection, 
	                            topBottom.getCount(), 
	                            sortMeasure);
	                else
	                    selection = new BottomCountSetSelection(
	                            selection, 
	                            topBottom.getCount(), 
	                            sortMeasure);
	                
	                // generate this selection with all members of the parent level
				    OlapLevel topLevel = (OlapLevel)levels.get(levelOrdinal - 1);
				    AllMembersSetSelection allTopMembers = new AllMembersSetSelection(topLevel);
				    selection = new GenerateSetSelection(allTopMembers, selection);
	                
	                levelSelection = selection;
	            }
	        }
	    } else {
            // Visual totals: the current member is generated over the next level's selection and
            // totalled, then reduced to the descendants at this level.
            OlapMember currentOlapMember;
	        AbstractSetSelection selection;
	        // selection on the current member, generated over the next level's selection
			currentOlapMember = CurrentMemberSelection.getCurrentMember(level.getHierarchy());
			selection = new SingleSetSelection(currentOlapMember, 9);
			GenerateSetSelection descendants = new GenerateSetSelection(augmented, selection);
		    SetSelection vt = new VisualTotalsSetSelection(descendants);
    		SetSelection visualTotals = new DescendantsSetSelection(vt, level);
	                
	        OlapMeasure sortMeasure;
	        AbstractSetSelection whereCurrent = null;
	        if (topBottom == null) {
	            SetSelection set;
				set = memberCache.buildSelection(level);
	            // The filter narrows the totalled set only when it excluded members here.
	            levelSelection = (set != null) ? 
	                    new IntersectSetSelection(visualTotals, set) :
	                    visualTotals;
	        } else {
				OlapMember currentMember = CurrentMemberSelection.getCurrentMember(level.getHierarchy());
		        selection = new SingleSetSelection(currentMember, 2);
	            
	            SetSelection set;
				set = memberCache.buildSelection(level);
	            if (set != null) {
	                selection = new IntersectSetSelection(selection, set);
	            }
	                
	            sortMeasure = topBottom.getMeasure();
	            if (topBottom.getMode() == OlapTopBottom.TOP)
	                selection = new TopCountSetSelection(
	                        selection, 
	                        topBottom.getCount(), 
	                        sortMeasure);
	            else
	                selection = new BottomCountSetSelection(
	                        selection, 
	                        topBottom.getCount(), 
	                        sortMeasure);
	            
	            // generate the top-bottom selection over the visual totals set
				currentMember = CurrentMemberSelection.getCurrentMember(level.getHierarchy());
		        // The per-parent count is generated over each member of the visual totals set, so
		        // the count applies within every totalled parent.
		        whereCurrent = new SingleSetSelection(currentMember, 8);
	            SetSelection generated = new GenerateSetSelection(visualTotals, whereCurrent);
	            selection = new GenerateSetSelection(generated, selection);
	            levelSelection = selection;            
	        }
	    }
	    
	    return levelSelection;
	}
	
	/**
	 * If a measure member occurs in the specified list, it is removed and
	 * returned. Returns null if no measure reference exists.
	 * @param list
	 * @return
	 */
	 private OlapMeasure removeMeasureMember(List list) {
        // Removes only the first measure member found, changing the list. It returns null when the
        // list has none.
        for (int i = 0; i < list.size(); i++) {
            OlapMember m = (OlapMember)list.get(i);
            if (!m.getLevel().getHierarchy().getDimension().isMeasureDimension())
                continue;
            OlapMeasure measure = (OlapMeasure)m;
            list.remove(i);
            return measure;
        }
        return null;
    }

	/**
	 * Rejected children are recorded as excluded and their subtrees are not visited. An accepted
	 * child is descended into only when the filter reports filtered descendants below it.
	 */
	private void applyFilterToChildren(OlapTableModel model, Object node) {
		int childCount = model.getChildCount(node);
		for (int i = 0; i < childCount; i++) {
			Object child = model.getChild(node, i);
			OlapMember member = model.getOlapMember(child);
			if (filter.accept(model, node, child)) {
				memberCache.addIncluded(member);
				if (filter.hasFilterDescendants(model, child)) {
					applyFilterToChildren(model, child);
				}
			}
			else {
				memberCache.addExcluded(member);
			}
		}
	}
	
	/**
	 * Fills the member cache from the filter first; the level selections built next depend on it.
	 */
	public SetSelection resolveSelection2(OlapSelectionProvider model,
                                          Object parent,
                                          TupleSelection tuples) {
		boolean applyVisualTotals = provider.getUseVisualTotals();

		// first set all filters on the table model component cache.
		applyFilterToModel(model);
		
		// get the child level of the parent
	    OlapMember element = model.getOlapMember(parent);
	    OlapHierarchy hierarchy = model.getOlapHierarchy();
	    List levels = hierarchy.getLevels();
	    boolean rootMember = OlapRootMember.isRootMember(element);
	    // A root parent's children are on the top level. Any other parent's children are on the
	    // level just below its own.
	    int childLevel = 
	        (rootMember) ? 
	                0 :
	                1 + levels.indexOf(element.getLevel());
	    
	    // A parent on the bottom level has no children, so a non-null empty selection is returned.
	    if (childLevel >= levels.size())
	        return EMPTY_SELECTION;

	    SetSelection levelSelection;
		OlapLevel level;
	    level = (OlapLevel)levels.get(childLevel);
	    
	    levelSelection = getCachedLevelSelection(level, applyVisualTotals);
	    
	    if (levelSelection == null) { 
	        // No filter or count affects this level, so the model supplies the children itself;
	        // the sort below still applies.
	        levelSelection = model.resetChildren(parent);
	    } else if (rootMember) {
	        // the level selection is used as is for the root member
	    } else {
	        // children of the current member
	        // no need to differentiate between current member
	        // used in the row or column.
	        IsMemberSelection selection;
	        ParentMemberSelection current;
			// Keeps only those level members whose parent is the given element.
			current = new ParentMemberSelection(
			        CurrentMemberSelection.getCurrentMember(hierarchy));
	        
			selection = new IsMemberSelection(
			        current, 
					new SelfMemberSelection(element));
			levelSelection = new FilterSetSelection(levelSelection, selection);
	    }
		    
		// The sort is applied outside the selection cache, so a sort change takes effect without
		// clearing it.
		return applySort(hierarchy, level, tuples, levelSelection);
	}
	
	/**
	 * Gets the selection of the levels below the parent used for visual totals,
	 * or null if visual totals are not used.
	 */
	public SetSelection resolveComplement(OlapSelectionProvider model,
	    	Object parent,
	    	TupleSelection context) {		
		// Without visual totals there are no levels below the parent to add, so null is returned.
		boolean applyVisualTotals = provider.getUseVisualTotals();
			
		if (!applyVisualTotals)
			return null;
		
	    applyFilterToModel(model);
	    OlapMember element = model.getOlapMember(parent);
	    List levels = model.getOlapHierarchy().getLevels();
	    boolean rootMember = OlapRootMember.isRootMember(element);
	    int childLevel = 
	        (rootMember) ? 
	            0 :
	            1 + levels.indexOf(element.getLevel());
	    if (childLevel >= levels.size())
	        return null;

        OlapLevel level = (OlapLevel)levels.get(childLevel);
        SetSelection levelSelection = getCachedLevelSelection(level, applyVisualTotals);
        if (levelSelection == null)
            return null;

		SetSelection selection;
	    List selections = new ArrayList();
	    selections.add(levelSelection);
	    // Collects the deeper levels, stopping at the first one with no selection. A union is
	    // built only when more than one level is collected.
	    for (int i = childLevel + 1; i < levels.size(); i++) {
	    	SetSelection nextSelection = getCachedLevelSelection((OlapLevel)levels.get(i), applyVisualTotals);
	        if (nextSelection == null)
	        	break;
	        
		    selections.add(nextSelection);
	    }
	    
	    if (selections.size() == 1)
	    	selection = levelSelection;
	    else
			selection = new UnionSetSelection(selections);
	   
	    if (rootMember)
	        return selection;

	    if (false) {
		    selection = new FilterSetSelection(
	                selection,
	                new IsAncestorSelection(element, 
	    	            CurrentMemberSelection.getCurrentMember(level.getHierarchy())));
	    }
	    else {
		    // members whose ancestor at the element's level is the element
		    AncestorMemberSelection current;
			// Keeps only members whose ancestor at the element's level is the element itself.
			current = new AncestorMemberSelection(
			        CurrentMemberSelection.getCurrentMember(level.getHierarchy()), element.getLevel());
		    selection = new FilterSetSelection(
		            selection,
		            new IsMemberSelection(current, new SelfMemberSelection(element)));
	    }
	    
		return selection;
	}

	/**
	 * Gets an OLAP selection set for the specified level. If an existing
	 * selection set is found, it is reused.
	 * @param level
	 * @return
	 */
	private SetSelection getCachedLevelSelection(OlapLevel level, boolean applyVisualTotals) {
		// The cache may hold NULL_SELECTION. It is turned back into null before returning.
		SetSelection levelSelection = (SetSelection)selectionCache.get(level.getID());
		if (levelSelection == null) {
		    levelSelection = getLevelSelection(level, applyVisualTotals);
		    if (levelSelection == null) {
				// Stored so that a level with no selection is not rebuilt on every call.
				selectionCache.put(level.getID(), NULL_SELECTION);
		    } else {
			    // now, find an existing named set of this level
		    	NamedSelectionKey key = new NamedSelectionKey(levelSelection, level);
			    String setName = (String)namedRefs.get(key);
			    boolean enableCreate = true;
			    if (setName == null) {
			    	setName = generateSetName(level);
			        CreateSetSelection aliasSet = new CreateSetSelection(levelSelection, setName);
			        try {
			            // The selection is created as a named set on the connection, and later
			            // queries refer to it by name.
			            provider.getConnection().execute(aliasSet);
			        }
			        catch (DataSourceException ex) {
			        	// On failure the raw selection is cached and no name is recorded. Creation
			        	// is tried again only after the cache is cleared.
			        	enableCreate = false;
			        	System.err.println(ex);
			        }
			            
	                if (enableCreate) {
	    		        levelSelection = new NamedRefSetSelection(setName);
	    		        namedRefs.put(key, setName);
	                }
			    } else {
			    	levelSelection = new NamedRefSetSelection(setName);
			    }
	    	    selectionCache.put(level.getID(), levelSelection);
		    }
		}
		
		if (levelSelection == NULL_SELECTION)
			levelSelection = null;
		
		return levelSelection;
	}
	
	/**
	 * Generate a unique set name for the specified level
	 * @param level
	 * @return
	 */
	private synchronized static String generateSetName(OlapLevel level) {
		// Level name plus a counter that never resets, e.g. level "Year" gives "Year0", then
		// "Year1".
		String name = level.getName();
		return name + (nameCounter++);
	}
	
    /**
     * Gets the sort set for the specified level.
     * @param level
     * @return
     */
    public OlapSort getSort(OlapLevel level) {
        return (OlapSort)sortsByLevel.get(level.getID());
    }
    
    /**
     * Applies the sort of the level to the selection. Without a sort, a level
     * with a top-bottom count is hierarchized.
     */
    private SetSelection applySort(OlapHierarchy hierarchy, OlapLevel level, TupleSelection olapSet, SetSelection selection) {
	    // Only sort modes 1 and 2 order the selection. Mode 1 becomes order ASC and mode 2 becomes
	    // order DESC.
	    OlapSort sortBy = getSort(level);
	    int sortOrder = sortBy == null ? 
	            0 :
	            sortBy.getMode();
	    if (sortOrder == 1 || sortOrder == 2) {
	        OlapMeasure measure = sortBy.getMeasure();
	        if (sortOrder == 1) {
	            sortOrder = OrderSetSelection.ASC;
	        }
	        else {
	            sortOrder = OrderSetSelection.DESC;
	        }
	        if (measure != null) {
				TupleSelection result;
				// The caller's tuples are merged with the sort's own tuples. When both are null
				// the order uses the measure alone.
				result = mergeTuples(olapSet, sortBy.getTupleSelection());
				if (result == null) {
					selection = new OrderSetSelection(selection, sortOrder, measure);
				}
				else {
					// use post-ordering as we need the current member context
					switch (sortOrder) {
					// With tuples present, orders ASC and DESC become BASC and BDESC. The set is crossed with
					// the tuples, ordered, and then this hierarchy is extracted again.
					case OrderSetSelection.ASC:
						sortOrder = OrderSetSelection.BASC;
						break;
					case OrderSetSelection.DESC:
						sortOrder = OrderSetSelection.BDESC;
						break;
					}
					
					CrossSetSelection cross = new CrossSetSelection(
                            selection,  
							new TupleSetSelection(result));

		            // order the crossed set by the measure, then extract this hierarchy
		            selection = new OrderSetSelection(cross, sortOrder, measure);
		            selection = new ExtractSetSelection(selection, hierarchy);
				}
	        }
	        else {
				// Without a measure, members are ordered by name.
				NameStringSelection nameSelection;
				nameSelection = new NameStringSelection(
				        CurrentMemberSelection.getCurrentMember(hierarchy));
	            selection = new OrderSetSelection(selection, sortOrder, nameSelection);
	        }
	    }
	    else if (sortOrder == 0 && getTopBottom(level) != null) {
	        // With no sort, any top-bottom entry restores hierarchy order after the count.
	        selection = new HierarchizeSetSelection(selection);
	    }
	    
	    return selection;
    }
    
    public OlapTopBottom getTopBottom(OlapLevel level) {
        return (OlapTopBottom)topBottomByLevel.get(level.getID());
    }
    
    /**
     * Return a TupleSelection by joining the 2 TupleSelection argument
     * TupleSelection2 is extended by TupleSelection1 (append top)
     * @param tupleSelection1
     * @param tupleSelection2
     * @return
     */
    private TupleSelection mergeTuples(TupleSelection tupleSelection1, TupleSelection tupleSelection2) {
    	// Null only when both are null. In a union, tupleSelection2 comes first.
    	TupleSelection result = null;
    	
		if (tupleSelection1 == null) {
			if (tupleSelection2 != null) {
				result = tupleSelection2;
			}
		} else if (tupleSelection2 == null) {
			result = tupleSelection1;
		} else {
			result = new UnionTupleSelection(tupleSelection2, tupleSelection1);
		}
		return result;
    }
    
    /**
     * Walks the filter once per filter. The cache is disabled afterwards, so later models do not
     * add to the member lists until setFilter enables it again.
     */
    private void applyFilterToModel(OlapTableModel model) {
    	// next, supply the cache
		if (filter != null && memberCache.isEnabled()) {
			OlapTableModel m = model;
			Object root = m.getRoot();
	        if (filter.hasFilterDescendants(m, root))
				applyFilterToChildren(m, root);
			memberCache.setEnabled(false);
		}
    }
    
    /**
     * The selection cache is cleared only when an entry was actually removed.
     */
    private boolean removeTopBottom(OlapLevel level) {
        boolean changed = 
            topBottomByLevel.remove(level.getID()) != null;
        if (changed) {
        	selectionCache.clear();
        }
        
        return changed;
    }
    
    /**
     * Empties the member lists and re-enables them, so the next resolve walks the new filter.
     * Cached selections built from the old filter are dropped.
     */
    public void setFilter(OlapFilter filter) {
		this.filter = filter;
		// clear the state of the member cache
		memberCache.clear();
		memberCache.setEnabled(true);
		selectionCache.clear();
	}
    
    /**
     * A sort order of 0 removes the level's sort. Any other order replaces it and always reports a
     * change.
     */
    public boolean setSort(
            OlapLevel level,
            int sortOrder,
            OlapMeasure measure,
            OlapTuple tuple,
            TupleSelection tupleSelection) {
        boolean changed = false;
        if (sortOrder == 0) {
        	changed = sortsByLevel.remove(level.getID()) != null;
        }
        else {
            OlapSort info = getSort(level);
            if (info == null) {
                info = new OlapSort(sortOrder, measure, tuple, tupleSelection);
                sortsByLevel.put(level.getID(), info);
                changed = true;
            }
            else {
                info = new OlapSort(sortOrder, measure, tuple, tupleSelection);
                sortsByLevel.put(level.getID(), info);
                changed = true;
            }
        }
        
    	if (debugEnabled) {
            OlapSort info = getSort(level);
            String str = "";
            try {
            	// The empty catch also covers a sort that has just been removed.
            	str = info.getTupleSelection().resolveSelection(provider.getConnection()).toString();
			} catch (Exception e) {
			}
            System.out.println("added sort:" + level.getName() + ":" + getSort(level) + ":" + str);
    	}
        
        return changed;
    }
    
    public void clearCache() {
    	selectionCache.clear();
    }
    
    public boolean setTopBottom(OlapLevel level, int count, OlapMeasure measure, int mode) {
        // Mode NO_TOP_BOTTOM removes the entry. Otherwise the entry is replaced, the cache cleared,
        // and true returned.
        if (mode == OlapTopBottom.NO_TOP_BOTTOM)
            return removeTopBottom(level);
        
        boolean changed = false;
	    OlapTopBottom info = getTopBottom(level);
	    if (info == null) {
	        info = new OlapTopBottom(count, mode, measure);
            topBottomByLevel.put(level.getID(), info);
            changed = true;
            selectionCache.clear();
        }
        else {
            info = new OlapTopBottom(count, mode, measure);
            topBottomByLevel.put(level.getID(), info);
            changed = true;
            selectionCache.clear();
        }
        
        return changed;
    }
    
    public OlapFilter getFilter() {
    	return filter;
    }
    
    /**
     * Hashes by level but compares only selections, so two keys match only when their selections
     * are equal and their levels hash alike.
     */
    static private class NamedSelectionKey {
    	SetSelection selection;
    	OlapLevel level;
    	
    	NamedSelectionKey(SetSelection selection, OlapLevel level) {
    		this.selection = selection;
    		this.level = level;
    	}
    	
    	public boolean equals(Object o) {
    		NamedSelectionKey key = (NamedSelectionKey)o;
    		return selection.equals(key.selection);
    	}
    	
    	public int hashCode() {
    		return level.hashCode();
    	}
    }
    
    /**
     * Maintains included members in a level
     */
    static private class LevelMemberCache {
        /**
         * mapping key and value of level ID and LevelMemberLists object, 
         * respectively
         * levelID, LevelMemberLists
         */
		private Map levelLists;
		/**
		 * Starts enabled so that the first resolve fills the lists.
		 */
		private boolean enabled = true;
		
		LevelMemberCache() {
			levelLists = new HashMap();
		}
		
		public void setEnabled(boolean flag) {
			enabled = flag;
		}

		public boolean isEnabled() {
			return enabled;
		}
		
		
		public void addIncluded(OlapMember member) {
			LevelMemberLists levelLists = (LevelMemberLists)this.levelLists.get(member.getLevel().getID());
			if (levelLists == null) {
				levelLists = new LevelMemberLists();
				this.levelLists.put(member.getLevel().getID(), levelLists);
			}
			
			levelLists.include(member);
		}

		public void addExcluded(OlapMember member) {
			LevelMemberLists levelLists = (LevelMemberLists)this.levelLists.get(member.getLevel().getID());
			if (levelLists == null) {
				levelLists = new LevelMemberLists();
				this.levelLists.put(member.getLevel().getID(), levelLists);
			}
			
			levelLists.exclude(member);
		}

		public void clear() {
			levelLists.clear();
		}

		public void printState() {
			if (!isDebugEnabled()) {
				return;
			}
			for (Iterator i = levelLists.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry e = (Map.Entry)i.next();
				System.out.println(e.getKey());
				System.out.println(e.getValue());
				System.out.println("============");
			}
			
		}

		/**
		 * Build included set for the specified level based on selection
		 * filter in this model
		 * @param level
		 * @return
		 */
		public SetSelection buildSelection(OlapLevel level) {
            // Returns null, meaning no restriction, when nothing at this level was excluded.
            LevelMemberLists levelLists = (LevelMemberLists)this.levelLists.get(level.getID());
            if (levelLists == null || levelLists.excluded.size() == 0) {
                return null;
            }

            // On the top level every member is visited; if all were excluded, the level is empty.
            if (levelLists.included.size() == 0
                    && level.getHierarchy().getLevels().indexOf(level) == 0) {
                return getEmptySelection();
            }

            // should optimize, i.e.
            /**             
             * 1 if all members included, should i.e. select all members
             * rather than building exceptset(allmembers, excluded)
             * 2.  if selection cell is only 1 (i.e. not group set), use (selection_cell)
             * rather than exceptset(allmembers, excluded)
             */
            AllMembersSetSelection selection = new AllMembersSetSelection(level);
            DefaultOlapSet excluded = new DefaultOlapSet();
			excluded.addMembers(levelLists.excluded);
            // except(level.all_members, excluded)
            return new ExceptSetSelection(selection, excluded);
        }

		static private class LevelMemberLists {
			List included;
			List excluded;
            
            LevelMemberLists() {
				included = new ArrayList();
				excluded = new ArrayList();
            }

			/**
			 * Duplicates are kept; each filter walk appends to the lists.
			 */
			void include(OlapMember member) {
				included.add(member);
			}

			void exclude(OlapMember member) {
				excluded.add(member);
			}
            
            public String toString() {
                String s = "incl:" + included;
                s+= ("\r\n" + "excl:" + excluded);
                
                return s;
            }
		}
    }

	static boolean isDebugEnabled() {
		return debugEnabled;
	}
	
	static SetSelection getEmptySelection() {
		return EMPTY_SELECTION;
	}
	
	static private boolean debugEnabled = false;
}

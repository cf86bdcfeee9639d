/*
 * Implements one node of a B-tree whose stored form is a "1" or "0" leaf flag, a "%", and a
 * serialized SortedKeyValues. Leaves hold keys and data. Internal nodes map a child's high key to
 * that child's node key and may also hold a default child, used when no entry matches. Children
 * are loaded on demand through tree.getNode, and in-memory parent links must be kept right by hand
 * during splits, borrows and merges. Insertion descends to a leaf and splits upward; removal
 * descends, then borrows from or merges with a sibling under the same parent and recurses upward
 * through mergeFrom. Changes only set the modified or deleted flags.
 */
package com.evdavo.storage.btree2;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.KeyNormalizer;
import com.evdavo.storage.btree.KeyValueEntry;
import com.evdavo.storage.kvstorage.StoreOptions;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BTreeNode {
	
	private BTree tree=null;
	
	/**
	 * Null only for the root; isRoot, depth and the rebalancing code rely on this.
	 */
	public BTreeNode parent=null;
	
	/**
	 * Storage key of this node, which is also the value its parent stores to reference it.
	 */
	public String key=null;
	
	public boolean isLeaf=false;
	
	private Flag keys=null; 
	
	/**
	 * For an internal node, the entries map a separator key to a child node key, and the default
	 * value is the child used when no entry fits.
	 */
	public SortedKeyValues values=null;
	
	public boolean isNew=false;
	
	/**
	 * Set by markModified and markDeleted; nothing in this class clears them.
	 */
	public boolean modified=false;
	
	public boolean deleted=false;
	
	public BTreeNode(BTree tree, BTreeNode parent) {
		this.tree=tree;
		this.parent=parent;
		keys=new Flag();
		values=new SortedKeyValues();
		// The id must exist before cacheNode registers the node under it.
		key=ConcernProcessor.generateId();
		isNew=true;
		this.tree.cacheNode(key, this);
	}
	
	public BTreeNode(StoreOptions options, BTree tree, BTreeNode parent, String key) {
		this.tree=tree;
		this.parent=parent;
		this.key=key;
	    this.loadKeys(options);	
	    this.tree.cacheNode(key, this);
	}
	
	private void loadKeys(StoreOptions options) {
		String treeLine=tree.readValue(options,key);
		// For example, "1%abc" gives mark 1, so "1" goes to Flag and "abc" to the values. With no
		// "%", mark is -1, a default Flag is used, and the whole line is parsed as values.
		int mark=treeLine.indexOf("%");
		if (mark>0)
		    keys=new Flag(treeLine.substring(0, mark));
		else
			keys=new Flag();
		// Reads back the leaf flag that serialize writes before the "%".
		isLeaf=keys.isEnabled();
		this.setValues(treeLine.substring(mark+1));
	}
	
	private void setValues(String rep) {
		values=new SortedKeyValues(rep);
	}
	
	public boolean isRoot() {
		if (parent==null)
			return true;
		else
		    return false;
	}
	
	public boolean isNotFull() {
		// With branching factor 100, a node is full at 100 entries, underflows below 50 (integer
		// division) and can lend only when it holds at least 51.
		if (values.size()<tree.getBranchingFactor())
			return true;
		else
			return false;
	}
	
	public boolean isUnderflow() {
		if (values.size()<tree.getBranchingFactor()/2)
			return true;
		else
		    return false;
	}
	
	
	public boolean canLend() {
		if ((values.size()-1)>=tree.getBranchingFactor()/2)
			return true;
		else
		    return false;
	}
	
	
	public void setLeaf(boolean isLeaf) {
		this.isLeaf=isLeaf;
	}
	
	public void setParent(BTreeNode parent) {
		this.parent=parent;
	}
	
	public void markModified() {
		modified=true;
	}
	
	public void markDeleted() {
		deleted=true;
	}
	
	public int depth() {
		if (parent==null)
			return 0;
		else
		    return 1+parent.depth();
	}
	
	/**
	 * The parent's reference is rewritten so it still points at this node under its new key.
	 */
	public void renameKey(String newKey) {
		String oldKey=key;
		key=newKey;
		if (parent!=null)
           parent.values.replaceByValue(oldKey, newKey);
	}
	
    public String serialize() {
    	return (isLeaf?"1":"0")+"%"+values.joinAll();
	}
	
	
	////////////////////
	// Insert within a single transaction
	////////////////////
	
	public void insert(StoreOptions options, String key, String value) {
		this.insertInto(options,key, value, false);
	}
	
	public void insertInto(StoreOptions options, String key, String value, boolean appendUpdate) {
		
		if (!isLeaf) {
			// Find node to override or insert
			String subNodeKey=values.getValueOrDefault(key);
			tree.getNode(options, subNodeKey, this)
			    .insertInto(options, key, value, appendUpdate);
		} else {
			// Insert or split current node if needed
			if (!this.isNotFull() && !values.containsKey(key))
	        	 splitAndInsert(options, key, value, false, appendUpdate);
	        else {
	        	values.putMerged(key, value, appendUpdate);
	        	this.markModified();
	        }
		}
	}
	
	
	private void splitAndInsert(StoreOptions options, String key, String value, boolean propagate, boolean appendUpdate) {

		BTreeNode sibling=null;
		// The entry is inserted before splitting, so the node briefly holds one more than the
		// branching factor and the new key lands in whichever half it belongs to.
		values.putMerged(key, value, appendUpdate);
		this.markModified();
		String valuesStr1=values.firstHalf(); 
	    String valuesStr2=values.secondHalf();
		// The new sibling takes the first half and a fresh key, while this node keeps the second
		// half and its key, so the parent's existing reference stays valid.
		sibling=new BTreeNode(tree, parent);
		sibling.setValues(valuesStr1);
		sibling.isLeaf=isLeaf;
		this.setValues(valuesStr2);
		if (parent==null) {
			// Auto generate parent node
			BTreeNode newRoot=new BTreeNode(tree, null);
			newRoot.isLeaf=false;
			// The old root becomes the new root's default child; the sibling is added as a keyed
			// entry just below.
			newRoot.values.setDefaultValue(this.key);
			this.parent=newRoot;
			sibling.parent=newRoot;
			tree.setRoot(newRoot);
		}
		// Reads the sibling's last key before the propagate branch removes it, so that key moves
		// up into the parent.
		parent.insertIfRoom(options, this, sibling.values.lastKey(), sibling.key);
		if (propagate) {
			// In an internal split, the sibling's last child becomes its default and that entry is
			// dropped, so its separator now lives only in the parent.
			sibling.values.setDefaultValue(sibling.values.lastValue());
			sibling.values.removeLast();
			String[] siblingVals=sibling.values.valuesArray();
			// Children now listed in the sibling get it as their parent; a null from getNode is
			// skipped.
			for(String bzv:siblingVals) {
				BTreeNode son=tree.getNode(options, bzv, (BTreeNode)null, true);
				if (son!=null)
				    son.setParent(sibling);
			}

		}
	}
	
	
	private void insertIfRoom(StoreOptions options, BTreeNode candidate, String key, String value) {
		// A full parent splits in turn with propagate set, which can cascade up and create a new
		// root.
		if (this.isNotFull()) {
			// Insert without parent split
			values.put(key, value);
			this.markModified();
		} else {
			// Split
			this.splitAndInsert(options, key, value, true, false);
		}
	}

	////////////////////
	// View data within a single transaction
	////////////////////
	
	public Map.Entry firstEntry(StoreOptions options) {
		
		if (!isLeaf) {
			// Follows the default child, or the last entry when there is no default, down to a
			// leaf, and returns that leaf's last key and value.
			String subNodeKey=values.getDefaultValue();
			if (subNodeKey==null && values.lastValue()!=null)
				subNodeKey=values.lastValue();
	    	return tree.getNode(options, subNodeKey, this).firstEntry(options);
	    } else {
	    	return new KeyValueEntry(values.lastKey(), values.lastValue());
	    }
		
		
	}
	
	public List listAll(StoreOptions options) {

		if (!isLeaf) {
			String subNodeKey=values.firstValue();
			if (subNodeKey==null && values.getDefaultValue()!=null)
				subNodeKey=values.getDefaultValue();
	    	return tree.getNode(options, subNodeKey, this).listAll(options);
	    } else {
	    	// Collect all values in this leaf and in its siblings
	    	List coll=new ArrayList();
	    	BTreeNode currentNode=this;
	    	BTreeNode lastNode=null;
	    	boolean exitOn=false;
	    	while (!exitOn) {
	    		currentNode.values.collectFirst(Integer.MAX_VALUE,coll);
	    		lastNode=currentNode;
	    		currentNode=currentNode.leftSibling(options);
	    		// Stops when there is no further leaf; the same-node check also ends the loop if a
	    		// lookup yields the current node.
	    		if (currentNode==null || currentNode==lastNode) exitOn=true;
	    	}
	    	return coll;
	    }
		
	}
	
	public List listKeysFull(StoreOptions options, String startKey, int count, boolean siblingExplore, boolean reverse) {
    	
    	if (!isLeaf) {
    		String subNodeKey=null;
    		if (startKey==null || "".equals(startKey)) {
    			if (!reverse) {
    				subNodeKey=values.firstValue();
        			if (subNodeKey==null && values.getDefaultValue()!=null)
        				subNodeKey=values.getDefaultValue();
        		} else {
        			subNodeKey=values.getDefaultValue();
        			if (subNodeKey==null && values.lastValue()!=null)
        				subNodeKey=values.lastValue();	
        		}
    		} else
    		    subNodeKey=values.getValueOrDefaultCopy(startKey);
    		
    		return tree.getNode(options, subNodeKey,this).listKeysFull(options, startKey, count, siblingExplore,reverse);
    		
    	} else {
    		// Complete list with next in lexi order requires sibling to explore
    		List coll=new ArrayList();
    		boolean fromNode=false;
        	if (startKey==null || "".equals(startKey)) {
        		if (!reverse)
        		    fromNode=values.collectFirst(count, coll);
        		else
        		    fromNode=values.collectLast(count, coll);
        	} else {
        		if (reverse) {
        	    	fromNode=values.collectBefore(startKey, count, coll);
        	    	
        	    	if (!fromNode) {
        	    		// Returns null, not an empty list, when the leaf reports nothing collected
        	    		// from the start key and sibling exploration is off.
        	    		if (!siblingExplore) return null;
        	    		String neighbourKey=values.previousKey(startKey);
        	    		// Retries from the neighbouring key; its result is not checked, because
        	    		// the sibling loop below fills whatever is still missing.
        	    		if (neighbourKey!=null)
        	    			values.collectBefore(neighbourKey, count, coll);
        	    	}
        		} else {
        	    	fromNode=values.collectAfter(startKey, count, coll);
        	    	
        	    	if (!fromNode) {
        	    		if (!siblingExplore) return null;
        	    		String neighbourKey=values.nextKey(startKey);
        	    		if (neighbourKey!=null)
        	    			values.collectAfter(neighbourKey, count, coll);
        	    	}
        		}
    	    }	
    		
    		BTreeNode currentNode=this;
    		boolean exitOn=false;
    		// For example, with count 10 and 4 already collected, the next leaf is asked for 6;
    		// the loop ends once 10 are held or no leaf remains.
    		while (!exitOn && coll.size()<count) {
    			int remainer=count-coll.size();
    			BTreeNode nextNode=null;
    			// Reverse walks rightSibling with collectLast; forward walks leftSibling with
    			// collectFirst, the same direction listAll uses.
    			if (reverse)
    			    nextNode=currentNode.rightSibling(options);
    			else
    		    	nextNode=currentNode.leftSibling(options);
    			if (nextNode!=null) {
    				if (!reverse)
    		    	    nextNode.values.collectFirst(remainer, coll);
    				else
    					nextNode.values.collectLast(remainer, coll);
    				currentNode=nextNode;
    			} else 
    				exitOn=true;
    		}
    		return coll;
    	}

	}
	
	public BTreeNode leftSibling(StoreOptions options) {
		// Get left sibling node
		
		BTreeNode previousNode=null;
		// Only leaves look up siblings here; an internal node or a root leaf gets null.
		if (isLeaf && parent!=null)
		    previousNode=parent.findLeft(options, this);
		return previousNode;
		
	}
	
	public BTreeNode rightSibling(StoreOptions options) {
		// Get right sibling node
		
		BTreeNode nextNode=null;
		if (isLeaf && parent!=null)
		    nextNode=parent.findRight(options, this);
		return nextNode;
		
	}
	
	
	public BTreeNode findLeft(StoreOptions options, BTreeNode node) {
		// Find left sibling of the received child
		
		// Find left entry of the received node
		String previousKey=values.valueAfter(node.key);
		if (previousKey!=null)
			return tree.getNode(options, previousKey,this).leftmostLeaf(options);
		else if (this.parent!=null)
			// No more sibling, go deeper up
			return this.parent.findLeft(options, this);
		else
			return null;
	}
	
	public BTreeNode findRight(StoreOptions options, BTreeNode node) {
		// Find right sibling of the received child
		
		// Find right entry of the received node
		String nextKey=values.valueBefore(node.key);
		if (nextKey!=null)
			return tree.getNode(options, nextKey,this).rightmostLeaf(options);
		else if (this.parent!=null)
			// No more sibling, go deeper up
			return this.parent.findRight(options,  this);
		else
			return null;
	}
	
	public BTreeNode leftmostLeaf(StoreOptions options) {
		if (isLeaf)
			return this;
		else {
			// Follows only firstValue, with no fallback to the default child.
			return tree.getNode(options, values.firstValue(), this).leftmostLeaf(options);
		}
	}
	
	public BTreeNode rightmostLeaf(StoreOptions options) {
		if (isLeaf)
			return this;
		else {
			String lastValue=values.lastValue();
			// Prefers the last entry over the default child, the reverse of getPageKey's order.
			if (lastValue==null && values.getDefaultValue()!=null)
				lastValue=values.getDefaultValue();
			if (lastValue!=null)
			    return tree.getNode(options, lastValue,this).rightmostLeaf(options);
			else
				return null;
		}
	}
	

	
	////////////////////
	// Delete within a single transaction
	////////////////////
	
	
	public void remove(StoreOptions options, String key) {
		removeValue(options, key, null);
	}
	
	public void removeValue(StoreOptions options, String key, String value) {
		
		if (isLeaf) {
			// Try to remove the received key and value
		    boolean removed=values.removeValue(key, value);
			// Nothing removed means no modification and no rebalancing.
			if (!removed) return ;
			
			// Rebalance this node
			this.markModified();
			rebalance(options);
			
		} else {
			// Go deeper to find leaf
			String nextKey=values.getValueOrDefaultCopy(key);
			tree.getNode(options, nextKey, this)
			    .removeValue(options, key, value);
		}
		
	}
	
	public void rebalance(StoreOptions options) {
		
		BTreeNode leftSibling=null;
		BTreeNode rightSibling=null;
		// The root may fall below half; it never borrows or merges.
		if (isRoot()) {
			
			return;
			
		} else if (isUnderflow()) {

			// Siblings are looked up only under the same parent.
			leftSibling=this.loadLeftSibling(options);
			// With branching factor 100, a node at 49 entries borrows only from a sibling holding
			// at least 51, which keeps that sibling at 50 or more.
			if (leftSibling!=null && leftSibling.canLend()) {
				// Copied from the lender, since siblings sit at the same level.
				this.isLeaf=leftSibling.isLeaf;
				if (leftSibling.values.getDefaultValue()!=null) {
					// Transfer default value as new key in current node
					String defaultVal=leftSibling.values.getDefaultValue();
					BTreeNode defaultChild=tree.getNode(options, defaultVal, this);
					// The moved child needs a separator in this node, so its high key is computed
					// with getPageKey.
					values.put(defaultChild.getPageKey(options), defaultVal);
					if (!isLeaf)
						this.attachChild(options, defaultVal, this);
					// Remove last key value of left sibling and set it as its new default value
					String newd=leftSibling.values.lastValue();
					leftSibling.values.removeLast();
					leftSibling.values.setDefaultValue(newd);
				} else {
					String transKey=leftSibling.values.lastKey();
					String transRef=leftSibling.values.lastValue();
					leftSibling.values.removeLast();
					values.put(transKey, transRef);
					if (!isLeaf)
						this.attachChild(options, transRef, this);
				}
				this.markModified();
				leftSibling.markModified();
				// The left sibling lost its high end, so replaceChild refreshes its separator in
				// the parent from its new page key; only the first node argument is used.
				this.replaceChild(options, leftSibling, this);
				
			} else {
				rightSibling=this.loadRightSibling(options);
				if (rightSibling!=null && rightSibling.canLend()) {
					this.isLeaf=rightSibling.isLeaf;
					String transKey=rightSibling.values.firstKey();
					String transRef=rightSibling.values.firstValue();
					rightSibling.values.removeFirst();
					if (values.getDefaultValue()!=null) {
						// Current default child becomes a keyed entry, transferred child becomes the default value
						String defaultVal=values.getDefaultValue();
						BTreeNode defaultChild=tree.getNode(options, defaultVal, this);
						values.put(defaultChild.getPageKey(options), defaultVal);
						values.setDefaultValue(transRef);
					} else 
						values.put(transKey, transRef);
					if (!isLeaf)
						this.attachChild(options, transRef, this);
					this.markModified();
					rightSibling.markModified();
					// Here this node gained entries, so its own separator in the parent is
					// refreshed.
					this.replaceChild(options, this, rightSibling);
				}
			}
	
		}
		
		// Still underflowing when no sibling lent or when a lend left it below half.
		if (isUnderflow()){
	    	
			// This node can't borrow / Merge with a single sibling
	    	if (leftSibling!=null) {
				// A left sibling that could not lend is preferred for merging even when the right
				// one was loaded.
				leftSibling.values.putAll(values);
				if (leftSibling.values.getDefaultValue()!=null) {
				    String defaultVal=leftSibling.values.getDefaultValue();
					BTreeNode defaultChild=tree.getNode(options, defaultVal, leftSibling);
					// The left sibling's default slot is about to take this node's default, so its
					// old default child is kept as a keyed entry.
					leftSibling.values.put(defaultChild.getPageKey(options), defaultVal);
				}
				leftSibling.values.setDefaultValue(values.getDefaultValue());
				leftSibling.markModified();
				// The left sibling's high end changed, so its separator is refreshed.
				this.replaceChild(options, leftSibling, this);
				// Children brought over from this node must point at the left sibling as their
				// parent.
				if (!isLeaf) {
	        	    String[] siblingVals=leftSibling.values.valuesArray();
	        	    for(String bzv:siblingVals) {
	        		    attachChild(options, bzv, leftSibling);
	        	    }
				}
	    	} else if (rightSibling!=null) {
	    		// The right sibling keeps its own default, so this node's default child becomes a
	    		// keyed entry there and is re-parented.
	    		rightSibling.values.putAll(values);
	    		if (values.getDefaultValue()!=null) {
				    String defaultVal=values.getDefaultValue();
					BTreeNode defaultChild=tree.getNode(options, defaultVal, this);
					rightSibling.values.put(defaultChild.getPageKey(options), defaultVal);
					values.setDefaultValue(null);
					this.attachChild(options, defaultVal, rightSibling);
				}
	    		rightSibling.markModified();
	    		if (!isLeaf) {
	        	    String[] siblingVals=values.valuesArray();
	        	    for(String bzv:siblingVals) {
	        		    attachChild(options, bzv, rightSibling);
	        	    }
	    		}
	    	} else {
	    		System.out.println("["+this.key+"] NO brothers mergure...");
	    		// A leaf without a sibling keeps its data and stays in the parent
	    		if (isLeaf)
	    			return;
	    		// No sibling: hand the default child over to the parent
	    		if (!isLeaf && values.getDefaultValue()!=null) {
	    			parent.values.setDefaultValue(values.getDefaultValue());
	    			attachChild(options, values.getDefaultValue(), parent);
	    			values.setDefaultValue(null);
	    		}
	    	}
	    	// The parent drops its reference to this node, which may make the parent underflow and
	    	// rebalance in turn.
	    	parent.mergeFrom(options, this);
	    }
	    
	}
	
	public void attachChild(StoreOptions options, String childKey, BTreeNode newParent) {
		// Retrieve node
		BTreeNode child=tree.getNode(options,childKey, (BTreeNode)null, true);
		// Update parent
		if (child!=null)
			child.setParent(newParent);
	}
	
	
	public void mergeFrom(StoreOptions options, BTreeNode obsolete) {
		// Remove 
		boolean removed=this.values.removeByValue(obsolete.key);
		// If the parent holds no reference to the obsolete node, nothing changes.
		if (!removed) return ;
		obsolete.markDeleted();
		this.markModified();
	
		// Rebalance (automatic since recursive on parent)
		this.rebalance(options);
		
		if (this.isRoot()) {
			// A root left with one child hands root status to that child, which reduces the tree
			// height by one.
			if (values.count()==1) {
				String onlyKey=values.valuesArray()[0];
				BTreeNode onlyChild=tree.getNode(options, onlyKey,(BTreeNode)null);
				onlyChild.parent=null;
				tree.setRoot(onlyChild);
			}
		}
		
	}
	
	public void replaceChild(StoreOptions options, BTreeNode oldChild, BTreeNode newChild) {
		
		// Refreshes the separator that oldChild's parent holds for oldChild; newChild is not read.
		oldChild.parent.renameChildKey(options, oldChild, oldChild.getPageKey(options));
		
	}
	
	public void renameChildKey(StoreOptions options, BTreeNode oldChild, String newKey) {
		
		String safeNewKey=KeyNormalizer.normalize(newKey);
		String safeOldKey=KeyNormalizer.normalize(oldChild.key);
		// Returns when the separator already matches, ignoring case, which also ends the upward
		// recursion.
		if (safeNewKey.equalsIgnoreCase(values.keyForValue(oldChild.key)))
			return;
		
		// Rename in parent too when the renamed child is the rightmost one
		boolean parentRename=false;
		if (values.getDefaultValue()!=null && values.getDefaultValue().equalsIgnoreCase(oldChild.key))
			parentRename=true;
		else if (values.getDefaultValue()==null && values.lastValue().equalsIgnoreCase(oldChild.key))
			parentRename=true;
		values.renameKeyOfValue(oldChild.key, safeNewKey);
		this.markModified();
		// This node's page key followed its rightmost child, so the grandparent's separator is
		// refreshed in turn, stopping at the root or at a separator that is already current.
		if (parentRename && parent!=null) {
		    parent.renameChildKey(options, this, this.getPageKey(options));
		}
	}
	

	/**
	 * For example, an internal node whose default child is a leaf with last key "m" has page key
	 * "m"; a node with no child at all yields null.
	 */
	public String getPageKey(StoreOptions options) {
		
		// Returns the high key of the current node
		if (isLeaf) {
			// Return current node high key
			return values.lastKey();
		} else {
			// Returns default high key of the children on the rightest side
			String nextKey=values.getDefaultValue();
			if (nextKey==null) nextKey=values.lastValue();
			if (nextKey!=null)
			    return tree.getNode(options, nextKey,this).getPageKey(options);
			else 
				return null;
		}
		
	}
	
	
	public BTreeNode loadLeftSibling(StoreOptions options) {
		if (parent==null)
			return null;
		// Unlike leftSibling, this stays under the same parent and returns null at its edge.
		String leftKey=parent.values.valueBefore(key);
		if (leftKey==null) return null;
		return tree.getNode(options, leftKey, parent);
	}

	public BTreeNode loadRightSibling(StoreOptions options) {
		if (parent==null)
			return null;
		String leftKey=parent.values.valueAfter(key);
		if (leftKey==null) return null;
		return tree.getNode(options, leftKey, parent);
	}
	
	
	/////////
	// Dump tools
	/////////
	
	public void dumpNode(StoreOptions options, int depth, PrintStream out) {
		
		// Indents two spaces per level.
		String tab="";
		for(int i=0;i<depth;i++)
			tab=tab+"  ";
		
		out.println(tab+"["+key+"]"+", isRoot="+this.isRoot()+", isDataNode="+isLeaf+", parent="+(parent==null?"null":parent.key));
		List keyList=values.getEntries();
		out.print(tab+"|");
		for(String bzk:(List<String>)keyList) {
			out.print(" "+bzk+" |");
		}
		// The default child is printed after the keyed entries.
		if (values.getDefaultValue()!=null)
			out.print(" "+values.getDefaultValue()+" |");
		out.println("\n");
		// Recurses only into the children returned by valuesArray.
		if (!isLeaf) {
		    String[] refkeys=values.valuesArray();
		    for(String refkey:refkeys) {
			    BTreeNode node=tree.getNode(options, refkey, this);
			    if (node!=null)
		       		node.dumpNode(options, depth+1, out);
		    }
		}
		
	}
	
}

/*
 * Base class for list rows that sit both in a parent's child list and in the manager's flat list.
 * Selection changes always run in the same order: set the flag, rebind this row through the
 * manager, then ask the parent to recompute its own flag, which climbs up to the root. IndexedList
 * writes the two index fields. The manager's list runs in reverse mode and fills reverseIndex, so
 * that field is the flat position, while a parent's children list fills listIndex.
 */
package com.renverio.app.musicplayer.list;

import android.view.View;

import com.renverio.app.musicplayer.songlist.Iterations;

public abstract class AbstractItem implements Item {
    protected ItemManager manager;
    protected ParentItem parent = null;
    protected boolean selected = false;
    /**
     * One more than the parent's depth, set in setParent; an item never given a parent keeps 0.
     */
    private int depth = 0;
    private int listIndex = 0;
    private int reverseIndex = 0;

    public AbstractItem(ItemManager manager) {
        this.manager = manager;
    }

    protected void propagateToParent() {
        if(parent != null)
            parent.updateSelection();
    }

    public void removeFromParent() {
        if(parent != null) {
            parent.removeChild(this);
        }
    }

    public void toggleSelected() {
        selected = !selected;
        notifyChanged();
        propagateToParent();
    }

    @Override
    public int getIndexInParent() {
        if(parent != null) {
            return parent.indexOfChild(this);
        }
        else
            return -1;
    }

    @Override
    public void release() {
        // After this, getIndexInManager returns -1 and notifyChanged does nothing, because both
        // check for a null manager.
        manager = null;
        parent = null;
    }

    @Override
    public int getIndexInManager() {
        return manager != null ? manager.indexOfItem(this) : -1;
    }

    @Override
    public ItemManager getManager() {
        return this.manager;
    }

    @Override
    public void setParent(ParentItem parent) {
        this.parent = parent;
        // The parent must not be null here, since its depth is read; ParentItem re-runs this on
        // every child so depths follow the whole subtree.
        this.depth = parent.getDepth() + 1;
    }

    public ParentItem getParent() {
        return this.parent;
    }

    public int getDepth() {
        return this.depth;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        notifyChanged();
        propagateToParent();
    }

    // 만약 전파/역전파 제거하려면 propagation 약간 변경 필요함
    public void setSelectedAndNotify(boolean selected, int propagate) {
        this.selected = selected;
        notifyChanged();
        // Only 0 reaches the parent. ParentItem passes 1 when it pushes a state down to its
        // children, so the children do not each make the parent recount.
        if(propagate == 0)
            propagateToParent();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public boolean isSelectable() {
        // 선택가능한 아이템이 여기서 디폴트임, 선택 예외 시킬때 오버라이드 필요
        return true;
    }


    public void setIndex(int pos) {
        listIndex = pos;
    }

    public int getIndex() {
        return listIndex;
    }

    public void onClick() {
        ParentItem parent = getParent();
        if (parent != null)
            parent.onChildClick(this);
    }

    public void setReverseIndex(int pos) {
        reverseIndex = pos;
    }
    public int getReverseIndex() {
        return reverseIndex;
    }

    public void dispatchClick(int position, View view){
        ParentItem parent = getParent();
        if(parent != null)
            parent.onChildItemClick(this, position, view);
    }

    public void notifyChanged() {
        if (manager != null)
            manager.notifyItemChangedAt(getIndexInManager());
    }

    public boolean isExpandable() {
        return false;
    }

    @Override
    public boolean isSameAs(Item otherItem)  {
        return false;
    }

    public void forEachSelected(Iterations.ItemVisitor visitor) {
        // Hands the visitor to the parent's forEachChild, so it reaches this item's siblings
        // whatever their flag; with no parent nothing is visited.
        if(parent == null) return;
        parent.forEachChild(visitor);
    }

    public Item findFirstSelected() {
        return null;
    }

    protected final ItemStateHelper itemStateHelper = new ItemStateHelper();

    /**
     * expand scrolls to the opened row and rebinds it; refresh rebinds the row at a flat position.
     */
    protected class ItemStateHelper {
        public void expand(Item item) {
            // Needs an attached manager, since unlike notifyChanged there is no null check here;
            // it scrolls first, then rebinds the row at its current flat position.
            manager.scrollToItem(item);
            manager.notifyItemChangedAt(item.getIndexInManager());
        }

        public void refresh(int index) {
            manager.notifyItemChangedAt(index);
        }
    }

}

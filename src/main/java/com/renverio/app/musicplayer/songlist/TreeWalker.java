/*
 * Walks an Item tree depth-first, children from last to first, letting the visitor's return value
 * decide per node whether to descend.
 */
package com.renverio.app.musicplayer.songlist;

import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ParentItem;

import java.util.ArrayList;

public class TreeWalker {
    public static void forEachNode(Item root, NodeVisitor nodeVisitor) {
        // A ParentItem root is never passed to visit itself, only its children; a leaf root is
        // visited once.
        if (root instanceof ParentItem) {
            ArrayList<Item> children = ((ParentItem)root).getChildren();
            int size = children.size();
            for (int i = size - 1; i >= 0; i--) {
                Item child = children.get(i);
                boolean shouldVisitChildren = nodeVisitor.visit(child);
                // A false result skips that child's subtree; a null child is still passed to visit
                // but never descended into.
                if (child != null && shouldVisitChildren) {
                    // Recursing into a leaf child ends in the else branch, so a leaf for which
                    // visit returned true is visited a second time.
                    forEachNode(child, nodeVisitor);
                }
            }
        }
        else {
            nodeVisitor.visit(root);
        }
    }

    public interface NodeVisitor {
        boolean visit(Item item);
    }
}

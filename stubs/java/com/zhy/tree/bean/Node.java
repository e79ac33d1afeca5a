/*
 * Stand-in for the com.zhy.tree.bean tree-list library, which no registry serves: one item of a
 * tree, with its parent and children. Collapsing a node collapses everything below it.
 */
package com.zhy.tree.bean;

import java.util.ArrayList;
import java.util.List;

public class Node {
    private final int id;
    private final int pId;
    private final String name;
    private boolean expand;
    private Node parent;
    private final List<Node> children = new ArrayList<Node>();

    public Node(int id, int pId, String name) {
        this.id = id;
        this.pId = pId;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public Node getParent() {
        return parent;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
        if (!expand) {
            for (Node child : children) {
                child.setExpand(false);
            }
        }
    }

    int getpId() {
        return pId;
    }

    void setParent(Node parent) {
        this.parent = parent;
        parent.children.add(this);
    }

    List<Node> getChildren() {
        return children;
    }
}

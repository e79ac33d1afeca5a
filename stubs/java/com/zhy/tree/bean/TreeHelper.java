/*
 * Stand-in for the com.zhy.tree.bean tree-list library, which no registry serves: builds nodes
 * from the caller's data, whose fields carry @TreeNodeId, @TreeNodePid and @TreeNodeLabel.
 */
package com.zhy.tree.bean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TreeHelper {

    /**
     * The nodes in tree order (each followed by its children); those above defaultExpandLevel
     * start expanded.
     */
    public static <T> List<Node> getSortedNodes(List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        List<Node> nodes = convertDatas2Nodes(datas);
        List<Node> result = new ArrayList<Node>();
        for (Node node : nodes) {
            if (node.isRoot()) {
                addNode(result, node, defaultExpandLevel);
            }
        }
        return result;
    }

    /**
     * The nodes whose ancestors are all expanded.
     */
    public static List<Node> filterVisibleNode(List<Node> nodes) {
        List<Node> result = new ArrayList<Node>();
        for (Node node : nodes) {
            if (isVisible(node)) {
                result.add(node);
            }
        }
        return result;
    }

    private static boolean isVisible(Node node) {
        return node.isRoot() || (node.getParent().isExpand() && isVisible(node.getParent()));
    }

    private static void addNode(List<Node> result, Node node, int defaultExpandLevel) {
        result.add(node);
        if (node.getLevel() < defaultExpandLevel) {
            node.setExpand(true);
        }
        for (Node child : node.getChildren()) {
            addNode(result, child, defaultExpandLevel);
        }
    }

    private static <T> List<Node> convertDatas2Nodes(List<T> datas) throws IllegalAccessException {
        List<Node> nodes = new ArrayList<Node>();
        for (T t : datas) {
            int id = -1;
            int pId = -1;
            String label = null;
            for (Field field : t.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(TreeNodeId.class)) {
                    id = field.getInt(t);
                } else if (field.isAnnotationPresent(TreeNodePid.class)) {
                    pId = field.getInt(t);
                } else if (field.isAnnotationPresent(TreeNodeLabel.class)) {
                    label = String.valueOf(field.get(t));
                }
            }
            nodes.add(new Node(id, pId, label));
        }
        for (Node child : nodes) {
            for (Node parent : nodes) {
                if (parent != child && parent.getId() == child.getpId()) {
                    child.setParent(parent);
                    break;
                }
            }
        }
        return nodes;
    }
}

package com.belnenia.dirxml.repomanager.views;

import java.util.Arrays;
import java.util.Comparator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListSorter {

	/**
	 * The nodes in the order of the given attribute's value; a node without it sorts as "".
	 * Nodes with the same value keep their order.
	 */
	public static Node[] sort(NodeList nodes, final String attribute) {
		Node[] sorted = new Node[nodes.getLength()];
		for (int i = 0; i < sorted.length; i++)
			sorted[i] = nodes.item(i);
		Arrays.sort(sorted, Comparator.comparing((Node node) -> valueOf(node, attribute)));
		return sorted;
	}

	private static String valueOf(Node node, String attribute) {
		Node value = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(attribute);
		return value == null ? "" : value.getNodeValue();
	}
}

/*
 * Parses a URL expression of bracketed groups joined by "and"/"or" into a binary tree, in one pass
 * during construction. The Tokenizer yields one token per call, and buildAST hands each token to a
 * handler that rewires a shared node stack. A GROUP node marks an open bracket, and an operator
 * node waits on the stack for its right operand. A closing bracket passes the finished subtree to
 * whatever sits below its marker. Operators have no precedence and bind left to right, so "a or b
 * and c" becomes AND(OR(a,b),c), and getRoot returns the tree only when the stack reduced to one
 * well-formed node.
 */
package com.velberia.support.stat.logic;

import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.Utils;

import java.util.Stack;

/**
 * url表达式解析器
 * 
 * 目前支持简单的url表达式的解析：括号 + 与操作符 + 或操作符
 * e.g. (https://a.example or https://b.example or https://c.example) and https://d.example
 *
 */
public class URLExpressionParser {
	/**
	 * The tokenizer keeps its read position across calls, so tokens must be read strictly in order
	 * and only once.
	 */
	private Tokenizer tokenizer;

	// 解析成功的语法树根节点
	private Node root = null;
	/**
	 * Working stack of partial subtrees and GROUP markers; a complete parse leaves exactly one
	 * node here.
	 */
	private Stack<Node> nodeStack = new Stack<Node>();

	public URLExpressionParser(String expression) {
		this.tokenizer = new Tokenizer(expression);
		buildAST();
	}

	/**
	 * Closes a group by popping its subtree and its GROUP marker. The subtree becomes the right
	 * operand of a waiting operator, or stays on the stack if the marker was at the bottom or
	 * above another GROUP. Trace "(a or b) and d": at ")" the stack is [GROUP, OR(a,b)], so
	 * OR(a,b) is left alone on the stack, ready to become AND's left operand. An unmatched ")"
	 * pops an empty stack and throws, which buildAST catches.
	 */
	private void onGroupEnd() {
		Node right = nodeStack.pop();
		nodeStack.pop();
		Node parent = null;
		if (!nodeStack.isEmpty()) {
			parent = nodeStack.pop();
		}
		if (parent != null) {
			if (parent.getOperation() == OPERATION.GROUP) {
				nodeStack.push(parent);
			} else {
				parent.setRight(right);
				nodeStack.push(parent);
				return;
			}
		}
		nodeStack.push(right);
	}

	private void onGroupStart() {
		// 跳过'('，直接进入该方法
		Node node = new Node();
		node.setOperation(OPERATION.GROUP);
		nodeStack.push(node);
	}

	/**
	 * The current top becomes the left operand, which is how operators chain left to right: "a or
	 * b or c" gives OR(OR(a,b),c). Directly after an open bracket, the GROUP marker is put back
	 * and the operator gets no left operand.
	 */
	private void onOperation(OPERATION operation) {
		Node node = new Node();
		node.setOperation(operation);
		Node left = nodeStack.pop();
		if (left.getOperation() != OPERATION.GROUP) {
			node.setLeft(left);
		} else {
			nodeStack.push(left);
		}
		nodeStack.push(node);
	}

	/**
	 * A text token completes a waiting operator as its right operand. If the stack is empty or an
	 * open GROUP is on top, the token starts a new leaf on the stack instead.
	 */
	private void onText(String text) {
		Node node = new Node();
		node.setOperation(OPERATION.NONE);
		node.setText(text);

		if (!nodeStack.isEmpty()) {
			Node operation = nodeStack.pop();
			if (operation.getOperation() != OPERATION.GROUP) {
				operation.setRight(node);
				nodeStack.push(operation);
				return;
			} else {
				nodeStack.push(operation);
			}
		}
		nodeStack.push(node);
	}

	/**
	 * Reads tokens until the tokenizer returns an empty string. Any exception from malformed
	 * input, such as popping an empty stack, is logged and ends parsing with whatever is on the
	 * stack. Root is set only if exactly one node remains.
	 */
	public void buildAST() {
		try {
			while (true) {
				String st = tokenizer.getTokens();
				if (st.isEmpty())
					break;
				if (st.equals("(")) {
					onGroupStart();
					continue;
				}
				if (st.equals(")")) {
					onGroupEnd();
					continue;
				}
				OPERATION operation = null;
				if (st.equals("or"))
					operation = OPERATION.OR;
				else if (st.equals("and"))
					operation = OPERATION.AND;
				if (operation != null) {
					onOperation(operation);
					continue;
				} else {
					onText(st);
				}
			}
		} catch (Exception e) {
			LogUtil.e("url expression format err : " + e.getMessage());
		}
		
		if (!nodeStack.isEmpty() && nodeStack.size() == 1) {
			root = nodeStack.pop();
		}
	}

	// 解析失败，返回null
	public Node getRoot() {
		// Accepts the root only if it is an AND/OR with both children or a plain text leaf; a
		// leftover GROUP marker or an operator missing an operand yields null. Only the root is
		// checked, not its subtrees.
		if (root != null 
				&& (((root.getOperation() == OPERATION.AND || root.getOperation() == OPERATION.OR) && root.getLeft() != null && root.getRight() != null) ||
				 (root.getOperation() == OPERATION.NONE && root.getLeft() == null && root.getRight() == null))) {
			return root;
		} else {
			return null;
		}
	}

	enum OPERATION {
		AND, OR, GROUP, NONE
	};

	public class Node {
		private Node left;
		private Node right;
		private OPERATION operation;
		private String text;

		public Node getLeft() {
			return left;
		}

		public OPERATION getOperation() {
			return operation;
		}

		public Node getRight() {
			return right;
		}

		public String getText() {
			return text;
		}

		public void setLeft(Node left) {
			this.left = left;
		}

		public void setOperation(OPERATION operation) {
			this.operation = operation;
		}

		public void setRight(Node right) {
			this.right = right;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	public static class Tokenizer {
		private int index = 0;
		private String content;

		public Tokenizer(String content) {
			this.content = content;
		}

		/**
		 * Returns the next token, or an empty string at the end. A bracket is a token of its own.
		 * "or" and "and" count as operators only when surrounded by spaces and not at position 0,
		 * so "orange" stays text, and a trailing "or" with nothing after it is text too.
		 * Whitespace is dropped rather than ending a token, so text runs until a bracket, an
		 * operator or the end of input. When one of those is met with text already gathered, the
		 * loop stops without advancing, and the next call returns it.
		 */
		public String getTokens() {
			StringBuffer token = new StringBuffer();
			while (!Utils.isEmpty(content) && index < content.length()) {
				if (content.charAt(index) == '(' || content.charAt(index) == ')') {
					if (token.length() == 0) {
						token.append(content.charAt(index));
						index++;
						break;
					} else {
						break;
					}
				}
				if (index + 2 < content.length() && index > 0 && content.charAt(index) == 'o'
						&& content.charAt(index + 1) == 'r'
						&& (content.charAt(index - 1) == ' ' || content.charAt(index - 1) == ' ')
						&& (content.charAt(index + 2) == ' ' || content.charAt(index + 2) == ' ')) {
					if (token.length() == 0) {
						index += 2;
						token.append("or");
						break;
					} else {
						break;
					}
				}

				if (index + 3 < content.length() && index > 0 && content.charAt(index) == 'a'
						&& content.charAt(index + 1) == 'n' && content.charAt(index + 2) == 'd'
						&& (content.charAt(index - 1) == ' ' || content.charAt(index - 1) == ' ')
						&& (content.charAt(index + 3) == ' ' || content.charAt(index + 3) == ' ')) {
					if (token.length() == 0) {
						index += 3;
						token.append("and");
						break;
					} else {
						break;
					}
				}

				if (content.charAt(index) != ' ' && content.charAt(index) != '\t'
						&& content.charAt(index) != '\r' && content.charAt(index) != '\n') {
					token.append(content.charAt(index));
				}
				index++;
			}

			return token.toString();
		}
	}

}

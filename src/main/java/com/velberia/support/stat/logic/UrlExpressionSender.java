/*
 * Sends one batch of data to the servers named by a URL expression that is parsed once at
 * construction. send stores the payload and the gzip choice in fields, then walks the tree. AND
 * sends to both sides and succeeds only if both do, OR tries the right side only when the left
 * fails, and a leaf posts to its URL through ApiManager.
 */
package com.velberia.support.stat.logic;

import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.logic.URLExpressionParser.Node;
import com.velberia.support.stat.logic.URLExpressionParser.OPERATION;
import com.velberia.support.stat.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 数据发送器，支持简单的url表达式的解析及发送：括号 + 与操作符 + 或操作符
 * e.g. (https://a.example or https://b.example or https://c.example) and https://d.example
 *
 */
public class UrlExpressionSender {
	
	private Node root;
	private String mData;
	private boolean sendGzip;

	public UrlExpressionSender(String expression) {
		
		// An empty expression falls back to the default server in brackets. A parse failure leaves
		// root null, and every send then returns false.
		if(Utils.isEmpty(expression)) {
			expression = "(" + FrequentAgent.getDefaultServer() + ")";
		}
		
		URLExpressionParser parser = new URLExpressionParser(expression);
		root = parser.getRoot();
	}
	
	private String changeRequestPath(String url, int size) {
		try {
			String urls = "";
			if (FrequentAgent.mSendUrl != null && !Utils.isEmpty(FrequentAgent.mSendUrl.urls)) {
				urls = FrequentAgent.mSendUrl.urls;
			}
			StringBuffer stringBuffer = new StringBuffer();
			URL murl = new URL(url);
			if (urls.contains(murl.getHost())) {
				stringBuffer.append(murl.getProtocol()).append("://").append(murl.getHost());
				if (murl.getPort() != -1) {
					stringBuffer.append(":").append(murl.getPort());
				}
				stringBuffer.append("/").append(FrequentAgent.mConf.getAppKey()).append("-").append(size);
				return stringBuffer.toString();
			} else {
				return url;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return url;
		}
	}
	
	/**
	 * Gzip is used when no transport control is configured or the batch size reaches gzipSize;
	 * with gzipSize 50, a 30-item batch goes uncompressed.
	 */
	private boolean compressSend(int size){
		if (FrequentAgent.mTransportControl == null) {
			return true;
		}else{
			if (size < FrequentAgent.mTransportControl.gzipSize) {
				return false;
			}else{
				return true;
			}
		}
	}

	/**
	 * Both sides are visited before the results are combined, so the right side is sent even when
	 * the left failed.
	 */
	private boolean doAndOperate(Node node, int size, String version) {
		Node left = node.getLeft();
		Node right = node.getRight();
		boolean leftResult = visitNode(left, size, version);
		boolean rightResult = visitNode(right, size, version);

		return leftResult && rightResult;
	}

	private boolean doOrOperate(Node node, int size, String version) {
		Node left = node.getLeft();
		Node right = node.getRight();
		boolean leftResult = visitNode(left, size, version);
		if (leftResult) {
			return true;
		} else {
			boolean rightResult = visitNode(right, size, version);
			if (rightResult) {
				return true;
			} else {
				return false;
			}
		}
	}

	private boolean doSend(String path, int size, String version) {
		String url = changeRequestPath(path, size);
		boolean success = ApiManager.sendEventData(url, mData, sendGzip, version);
		return success;
	}

	/**
	 * Any operation other than NONE or AND is handled as OR.
	 */
	private boolean visitNode(Node node, int size, String version) {
		if (node.getOperation() == OPERATION.NONE) {
			return doSend(node.getText(), size, version);
		} else if (node.getOperation() == OPERATION.AND) {
			return doAndOperate(node, size, version);
		} else {
			return doOrOperate(node, size, version);
		}
	}

	/**
	 * 按url表达式发送数据
	 * 
	 * @param size 当前批次数据的条数
	 */
	public boolean send(String data, int size, String version) {
		// These fields are set before the tree is walked because every leaf send reads them, and
		// each call overwrites the previous batch.
		this.mData = data;
		this.sendGzip = compressSend(size);
		boolean result = false;
		if (root != null) {
			if (root.getOperation() == OPERATION.AND) {
				result = doAndOperate(root, size, version);
			} else if (root.getOperation() == OPERATION.OR) {
				result = doOrOperate(root, size, version);
			} else {
				result = doSend(root.getText(), size, version);
			}
		} else {
			result = false;
		}
		return result;
	}

}

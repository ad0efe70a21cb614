/*
 * Singleton that sends report bundles over TCP, one connection per bundle. sendBundles posts the
 * list to MainHandler.handler as a BundleSendTask, which calls sendBundle for each element on the
 * handler's thread. Each send writes an encoded length followed by the bundle flattened into
 * key=value pairs joined by &, then reads a 2-byte reply.
 */
package unnamed;

import android.os.Bundle;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

/**
 * 发送上报
 */
public final class ReportSender {

	/**
	 * 实例
	 */
	private static ReportSender instance;

	/**
	 * 构造函数，由于产品不会有第二个实例
	 */
	private ReportSender() {

	}

	/**
	 * 产生单例
	 */
	public static synchronized ReportSender getInstance() {
		if (instance == null) {
			instance = new ReportSender();
		}
		return instance;
	}

	/**
	 * 发送一条上报
	 * @param bundle 上报内容
	 */
	public final void sendBundle(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		Socket socket = null;
		try {
			socket = new Socket("stats.example", 8192);
			// 设置15秒超时
			socket.setSoTimeout(15000);
			// 发送数据  
			OutputStream out = socket.getOutputStream();  
			// 接收数据  
			InputStream in = socket.getInputStream();  

			// 上报数据
			String query = buildQuery(bundle);
			// The buffer holds the query bytes plus two bytes for this encoded length, which is
			// written first.
			byte[] length = PacketEncoder.encodeLength((short)query.length());
			ByteBuffer buffer = ByteBuffer.allocate(query.getBytes().length + 2);
			buffer.put(length);
			buffer.put(query.getBytes());
			byte[] ret = buffer.array();
			DataOutputStream output = new DataOutputStream(out);
			output.write(ret);
			output.flush();

			// 读取回包
			byte[] recv = new byte[2];
			// The reply bytes are not used; the read only waits for the server, up to the
			// 15-second timeout, before the socket is closed.
			in.read(recv);

			// 关闭连接  
			output.close();  
			out.close();  
			socket.close();  
		} catch (UnknownHostException e) {
			Logger.error("ReportManager", e.getMessage(), e);
		} catch (IOException e) {
			Logger.error("ReportManager", e.getMessage(), e);
		} finally {
			// 出错时也关闭连接
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 发送多条上报
	 * @param bundles 上报内容列表
	 */
	public final void sendBundles(List bundles) {
		// 异步执行上发请求
		MainHandler.handler.post(new BundleSendTask(this, bundles));
	}

	/**
	 * 将参数bundle连接成url的query字符串
	 * @param bundle 参数列表
	 * @return a=xxx&b=xxx
	 */
	private static String buildQuery(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		if (null != bundle) {
			// Pairs follow the Bundle's key order; for keys a=1 and b=2 the result is a=1&b=2, and
			// an empty or null bundle gives an empty string.
			Set<String> keys = bundle.keySet();
			for (String key : keys) {
				String ret = key + "=" + bundle.get(key);
				if (sb.length() == 0) {
					sb.append(ret);
				} else {
					sb.append("&" + ret);
				}
			}
		}
		return sb.toString();
	}
}

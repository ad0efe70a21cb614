/*
 * Drives periodic reporting: start posts a ReportTask after the configured interval, and
 * sendReport turns one ProbeTarget into a parameter Bundle handed to ReportSender. The started
 * flag allows only one pending ReportTask at a time; ReportTask clears it before calling start
 * again, which keeps the cycle going.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 定时上报
 */
public final class ReportScheduler {

	static AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * 开始上报
	 */
	public static void start() {
		// 开启一次新的上报
		if (started.compareAndSet(false, true)) {
			scheduleNext();
		}
	}

	/**
	 * 调度下次上报
	 */
	static void scheduleNext() {
		long nextRun = ReportConfig.getInstance().getReportInterval();
		MainHandler.handler.postDelayed(new ReportTask(), nextRun);
	}

	/**
	 * 发送测速结果上报
	 */
	public static void sendReport(final ProbeTarget target) {
		Bundle params = new Bundle();
		params.putInt("typeid", 1000184);
		params.putString("sdkv", "1.1.2");
		params.putLong("dip", IpUtils.ipToLong(target.address));
		params.putInt("dport", target.port);
		params.putInt("dtype", target.type);
		params.putInt("nt", target.nt);
		params.putInt("sp", target.sp);
		params.putInt("os", 1);
		params.putString("osv", Build.VERSION.RELEASE);
		// 统计请求数
		params.putInt("cnt", target.count);
		// 出错次数
		params.putInt("ec", target.errorCount);
		params.putInt("proto", target.proto);
		// 序列号
		params.putInt("seq", SequenceGenerator.getInstance().next());

		// 上报数据放在列表中
		List list = new ArrayList();
		// A one-element list, because ReportSender only queues lists for asynchronous sending.
		list.add(params);
		// 发送上报
		ReportSender.getInstance().sendBundles(list);
	}
}

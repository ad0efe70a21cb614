/*
 * One reporting round: clears the scheduler flag, reports every stored ProbeTarget, then calls
 * start again so the next round is scheduled.
 */
package unnamed;

import com.tencent.cloudsdk.tsocket.GlobalContext;

import java.util.List;

/**
 * 上报任务
 */
final class ReportTask implements Runnable {
	@Override
	public final void run() {
		// 重置状态
		ReportScheduler.started.set(false);
		// 读取历史测速记录
		TargetStore store = TargetStore.getInstance(GlobalContext.getContext());
		// 逐条进行上报
		List<ProbeTarget> result = store.getTargets();
		for (ProbeTarget target : result) {
			// 产生上报
			ReportScheduler.sendReport(target);
		}
		// 启动下次上报
		ReportScheduler.start();
	}
}
